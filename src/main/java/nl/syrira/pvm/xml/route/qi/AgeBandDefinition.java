/*
 * Maps ages onto whole-number bands such as "11-18", "<11" and ">=80". It reuses the base class's
 * band search and changes only how the bounds are printed, and the int casts drop any fraction.
 * setAgeClasses swaps the default boundaries for a sorted double copy of the given ints.
 */
package nl.syrira.pvm.xml.route.qi;

import java.util.Arrays;

/**
 * Populate age groups; They may vary between QI's!
 * 
 * 
 */
public class AgeBandDefinition extends BandDefinitionDouble {
	
  /**
   * Default values
   */
  public AgeBandDefinition() {
    setClassBoundaries(new double[] { 11, 18, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80 });
  }

  /**
   * Override {@link #format(double, double)} to show ages
   */
  @Override
  protected String format(double lowerInclusive, double upperExclusive) {
    // For boundaries 25 and 30 this yields "25-30", where the base format would give "25.0-30.0".
    return (int) lowerInclusive + "-" + (int) upperExclusive;
  }

  @Override
  protected String formatGreatest(String greaterOrEqual, double d) {
    return greaterOrEqual + (int) d;
  }

  @Override
  protected String formatLeast(String lessThan, double d) {
    return lessThan + (int) d;
  }

  public void setAgeClasses(int[] ageClasses) {
    if (ageClasses == null) {
      throw new NullPointerException();
    }
    // An empty array is refused because the band search always reads the first boundary.
    if (ageClasses.length < 1) {
      throw new IllegalArgumentException("Need at least one age.");
    }
    double[] boundaries = new double[ageClasses.length];
    int index = 0;
    for (int age : ageClasses) {
      boundaries[index++] = age;
    }
    // Sorting is required because the band search assumes ascending boundaries; duplicates are
    // kept as given.
    Arrays.sort(boundaries);
    super.setClassBoundaries(boundaries);
  }

}
