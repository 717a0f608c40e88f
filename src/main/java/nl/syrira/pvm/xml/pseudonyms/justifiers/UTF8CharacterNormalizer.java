package nl.syrira.pvm.xml.pseudonyms.justifiers;

import nl.dorvolio.syrira.pvm.xml.pseudonyms.justifiers.Justifier;

/**
 * Placeholder justifier; currently always returns null.
 */
public class UTF8CharacterNormalizer implements Justifier {

    @Override
    public String justify(String value) {
        // Returns null for every input.
        return null;
    }

}
