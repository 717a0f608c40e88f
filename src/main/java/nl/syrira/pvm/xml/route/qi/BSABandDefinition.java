/*
 * Supplies default body-surface boundaries in m2 from 1.5 to 2.3. The inherited setter name is
 * reused to replace them with a sorted copy.
 */
package nl.syrira.pvm.xml.route.qi;

import java.util.Arrays;

/**
 * Populate BSA class bounds
 * 
 *
 */
public class BSABandDefinition extends BandDefinitionDouble {

	/**
	 * Default values, in m2
	 */
	public BSABandDefinition() {
		setClassBoundaries(new double[] { 1.5, 1.7, 1.9, 2.1, 2.3 });
	}

	/**
	 * Set the boundaries
	 */
	@Override
	public void setBMIClasses(double[] BMIClasses) {
		if (BMIClasses == null) {
			throw new NullPointerException();
		}
		if (BMIClasses.length < 1) {
			throw new IllegalArgumentException("Need at least one age.");
		}
		double[] boundaries = new double[BMIClasses.length];
		// A copy is sorted, so the caller's array stays untouched and is not shared with the band
		// search.
		System.arraycopy(BMIClasses, 0, boundaries, 0, BMIClasses.length);
		Arrays.sort(boundaries);
		super.setClassBoundaries(boundaries);
	}

}
