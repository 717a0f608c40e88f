/*
 * Presets the inherited mapping so that male and female each get their own code list, while four
 * spellings of unknown share one list. Blank or unmatched values fall back to the separate unkown
 * list, and a random entry of the chosen list is returned.
 */
package nl.syrira.pvm.xml.route.qi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GenderObfuscator extends Obfuscator {

  public GenderObfuscator() {
    mapping = new HashMap<>();
    List<String> unkownMapping = Arrays.asList("38", "11");
    mapping.put("male", Arrays.asList("27", "51", "72"));
    mapping.put("female", Arrays.asList("33", "19", "47", "71"));
    mapping.put("inconnu", unkownMapping);
    mapping.put("9", unkownMapping);
    mapping.put("unknown", unkownMapping);
    mapping.put("UNDIFFERENTIATED", unkownMapping);
    unkown = Arrays.asList("40", "13");
  }
}
