/*
 * Rewrites the date attribute of maskedDateTime elements. computeNewAttributes reads date, ignore,
 * pattern, timestamp and seed from the element, with defaults for ignore, pattern and seed, and
 * passes them to the pluggable MaskingOption. The default option, DateOffset, moves a parsed date
 * forward by a number of days taken from a hash of the seed, so the same seed always gives the
 * same shift. SimpleTimeRemoval instead cuts off the time part. An ignore value of true leaves the
 * attributes untouched.
 */
package nl.syrira.pvm.xml.route.qi;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.syrira.pvm.service.formulas.Formulas;
import nl.dorvolio.syrira.pvm.xml.route.AbstractAttributeReplacer;

import org.apache.commons.lang3.StringUtils;

public class MaskDateTime extends AbstractAttributeReplacer {

  public static final String UNSPECIFIED_PATTERN_DEFAULT = "yyyy-MM-dd HH:mm";

  /**
   * Field initializers run before this body, so the timestamp and seed names are already set when
   * they are added to the inherited drop collection.
   */
  public MaskDateTime() {
    setElementSelector("maskedDateTime");
    drop.add(timestampAttribute);
    drop.add(seedAttribute);
  }

  private String defaultPattern = UNSPECIFIED_PATTERN_DEFAULT;

  private String defaultSeed = "qoIbXgnw_GvQEYTt901sjeV_81c";

  private QName dateAttribute = new QName("date");
  private QName timestampAttribute = new QName("timestamp");
  private QName patternAttribute = new QName("pattern");
  private QName seedAttribute = new QName("seed");
  private QName sequenceAttribute = new QName("sequence");
  private QName ignoreAttribute = new QName("ignore");

  private MaskingOption maskingImplementation = new DateOffset();

  /**
   * Keeps every incoming attribute in its original order and swaps only the date value. If there
   * is no date attribute, nothing is swapped, but the sequence attribute is still added.
   */
  public Collection<Attribute> computeNewAttributes(Collection<Attribute> in) {
    MaskedDateTime masked = mask(attributeValue(in, dateAttribute),
      attributeValue(in, ignoreAttribute, "false"),
      attributeValue(in, patternAttribute, defaultPattern),
      attributeValue(in, timestampAttribute),
      attributeValue(in, seedAttribute, defaultSeed));
    Collection<Attribute> out = new ArrayList<>(5);
    if (masked != null) {
      for (Attribute attribute : in) {
        if (attribute.getName().equals(dateAttribute)) {
          out.add(createAttribute(dateAttribute, masked.getDate()));
        }
        else {
          out.add(attribute);
        }
      }
      // Both shown options use the one-argument constructor, whose sequence is the empty string
      // rather than null, so a sequence attribute with an empty value is added.
      if (masked.getSequence() != null) {
        out.add(createAttribute(sequenceAttribute, masked.getSequence()));
      }
    }
    else {
      // In the ignored case the same collection that came in is returned.
      out = in;
    }
    return out;
  }

  public MaskedDateTime mask(String date,
                             String ignore,
                             String pattern,
                             String time,
                             String seed) {
    if (ignoreThisElement(ignore)) {
      return null;
    }
    return maskingImplementation.mask(date, pattern, time, seed);
  }

  private String attributeValue(Collection<Attribute> attributes, QName name) {
    return attributeValue(attributes, name, null);
  }

  /**
   * Returns the value of the first attribute with that name, or the default when none matches.
   */
  private String attributeValue(Collection<Attribute> attributes, QName name, String defaultValue) {
    for (Attribute attribute : attributes){
      if (attribute.getName().equals(name)) {
        return attribute.getValue();
      }
    }
    return defaultValue;
  }

  private boolean ignoreThisElement(String ignore) {
    // Boolean.valueOf is true only for "true" in any letter case; null and any other text count as
    // false.
    return Boolean.valueOf(ignore);
  }

  public static interface MaskingOption {
    public MaskedDateTime mask(String date, String pattern, String time, String seed);
  }

  /**
   * Strips the time part from the date value.
   */
  public static class SimpleTimeRemoval implements MaskingOption {
    @Override
    public MaskedDateTime mask(String input, String pattern, String time, String seed) {
      String date = input;
      if (date.length() >= 8) {
        // Removes the first run of digits followed by a colon, an optional space before it, and
        // everything after it, so a trailing " 12:30" goes away. Values shorter than eight
        // characters are returned unchanged.
        date = date.replaceFirst(" ?\\d+:.*", "");
      }
      return new MaskedDateTime(date);
    }
  }

  /**
   * If the date cannot be parsed, it is not altered.
   */
  public static class DateOffset implements MaskingOption {

    private int offsetMin = 10;
    private int offsetMax = 25;
    private String salt = "oxoX";
    private boolean lenient = false;
    private Formulas formulas = new Formulas();

    public DateOffset() {
    }

    public DateOffset(int min, int max) {
      this();
      setOffsetMax(max);
      setOffsetMin(min);
    }

    /**
     * The SHA-3 hash of the salt, the seed and the reversed salt is read as a signed number, so
     * its remainder can be negative. With the defaults 10 and 25 the divisor is 15, the remainder
     * lies between -14 and 14, abs maps it into 0 to 14, and the offset ends up between 10 and 24.
     * Equal min and max make the divisor zero and throw ArithmeticException.
     */
    int computeOffset(String seed) {
      try {
        byte[] hash = formulas.sha3((salt + seed + StringUtils.reverse(salt)).getBytes("UTF-16"));
        BigInteger base = new BigInteger(hash);
        BigInteger mod = base.divideAndRemainder(BigInteger.valueOf(offsetMax - offsetMin))[1];
        return offsetMin + Math.abs(mod.intValue());
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public MaskedDateTime mask(String input, String pattern, String time, String seed) {
      String date = input;
      try {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern);
        fmt.setLenient(lenient);
        // Because lenient is false, text that does not match the pattern exactly throws here.
        Date parsed = fmt.parse(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(parsed);
        // Adding to DAY_OF_MONTH rolls over into later months and years as needed.
        cal.add(Calendar.DAY_OF_MONTH, computeOffset(seed));
        // Formatting with the same pattern keeps the output in the input's layout and drops any
        // detail the pattern does not hold.
        date = fmt.format(cal.getTime());
      }
      catch (Exception e) {
      }
      // Any failure lands in the empty catch and returns the input unchanged. This covers a null
      // date, an invalid pattern and an ArithmeticException from computeOffset.
      return new MaskedDateTime(date);
    }

    public void setLenient(boolean lenient) {
      this.lenient = lenient;
    }

    public void setOffsetMax(int offsetMax) {
      this.offsetMax = offsetMax;
    }

    public void setOffsetMin(int offsetMin) {
      this.offsetMin = offsetMin;
    }

    public void setSalt(String salt) {
      this.salt = salt;
    }
  }

  public void setDefaultPattern(String defaultPattern) {
    this.defaultPattern = defaultPattern;
  }

  public void setDefaultSeed(String defaultSeed) {
    this.defaultSeed = defaultSeed;
  }

  public static class MaskedDateTime {
    private String date = "";
    private String sequence = "";

    public MaskedDateTime(String date) {
      this.date = date;
    }

    public MaskedDateTime(String date, String sequence) {
      this.date = date;
      this.sequence = sequence;
    }

    public String getDate() {
      return date;
    }

    public String getSequence() {
      return sequence;
    }
  }

  public void setMaskingImplementation(MaskingOption maskingImplementation) {
    this.maskingImplementation = maskingImplementation;
  }
}
