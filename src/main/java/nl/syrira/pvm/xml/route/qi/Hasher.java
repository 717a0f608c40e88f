/*
 * Turns text into hex digests with MD5, SHA-3 or SHA-256 through an injected Formulas instance,
 * after appending the optional salt. Blank input comes back as it is unless hashEmptyString is
 * set. setFormulas must be called before any hashing.
 */
package nl.syrira.pvm.xml.route.qi;

import java.io.UnsupportedEncodingException;

import nl.dorvolio.syrira.pvm.service.formulas.Formulas;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

/**
 * Hash plain text inside tags and attributes.
 *
 * An optional salt is appended to the input before hashing.
 *
 */

public class Hasher {

  private Formulas formulas;
  private String salt = null;
  private String charsetName = "ISO-8859-1";
  private boolean hashEmptyString = false;

  /**
   * The salted string goes to formulas.md5 directly, so charsetName plays no part here, unlike in
   * sha3 and sha2.
   */
  public String md5(String inputString) {
    return blankResult(inputString)
      ? inputString
      : formulas.md5(optionallySalted(inputString));
  }

  /**
   * Null stays null even when a salt is set; with salt "x", the input "abc" becomes "abcx".
   */
  private String optionallySalted(String inputString) {
    String input = inputString;
    if (salt != null && inputString != null) {
      input = inputString + salt;
    }
    return input;
  }

  public String sha3(String inputString) {
    if (blankResult(inputString)) {
      return inputString;
    }
    // The bytes come from charsetName, which is ISO-8859-1 unless set, and Hex encoding gives two
    // lowercase characters per byte.
    byte[] digest = formulas.sha3(convertToBytes(optionallySalted(inputString)));
    return Hex.encodeHexString(digest);
  }

  public String sha2(String inputString) {
    if (blankResult(inputString)) {
      return inputString;
    }
    byte[] digest = formulas.sha256(convertToBytes(optionallySalted(inputString)));
    return Hex.encodeHexString(digest);
  }

  private boolean blankResult(String input) {
    // When hashEmptyString is true, null passes through unsalted and convertToBytes hashes it as
    // the empty string.
    if (hashEmptyString == false && StringUtils.isBlank(input)) {
      return true;
    }
    return false;
  }

  protected byte[] convertToBytes(String inputString) {
    try {
      return StringUtils.defaultString(inputString).getBytes(charsetName);
    }
    catch (UnsupportedEncodingException e) {
      // An unknown charsetName is only detected here, at hashing time, not in setCharsetName.
      throw new RuntimeException(e);
    }
  }

  public void setFormulas(Formulas formulas) {
    this.formulas = formulas;
  }

  public void setSalt(String salt) {
    this.salt = salt;
  }

  public void setCharsetName(String charsetName) {
    this.charsetName = charsetName;
  }

  public void setHashEmptyString(boolean hashEmptyString) {
    this.hashEmptyString = hashEmptyString;
  }
}
