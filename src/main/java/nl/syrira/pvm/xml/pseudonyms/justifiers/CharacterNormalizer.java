/*
 * Normalizes a string by encoding it to ISO-8859-1 bytes through Formulas, normalizing those bytes
 * and decoding them back. The constructor installs a default character normalizer on its own
 * Formulas instance. Normalization uses Formulas.universalNameChars unless a CharacterNormalizer
 * has been set through the setter.
 */
package nl.syrira.pvm.xml.pseudonyms.justifiers;

import nl.dorvolio.syrira.pvm.service.formulas.Formulas;
import nl.dorvolio.syrira.pvm.service.formulas.impl.DefaultCharacterNormalizerImpl;
import nl.dorvolio.syrira.pvm.xml.pseudonyms.justifiers.Justifier;

/**
 * Normalizer which normalizes using configured Characternormalizer, or with default
 *
 * @see nl.dorvolio.syrira.pvm.service.formulas.impl.CharacterNormalizer
 */

public class CharacterNormalizer implements Justifier {

    public CharacterNormalizer() {
        // The field initializer for formulas runs before this body, so formulas is already
        // non-null here; a later setFormulas call replaces this instance along with the default
        // set here.
        formulas.setCharacterNormalizer(new DefaultCharacterNormalizerImpl());
    }

    private Formulas formulas = new Formulas();

    private nl.dorvolio.syrira.pvm.service.formulas.impl.CharacterNormalizer characterNormalizer;

    public String justify(String value) {
        return decode(normalize(encode(value)));
    }

    /**
     * Returns the same array it was given, so the chosen normalizer must change the bytes in place
     * for justify to see any effect.
     */
    protected byte[] normalize(byte[] in) {
        if (null == characterNormalizer) {
            formulas.universalNameChars(in);
        } else {
            characterNormalizer.normalize(in);
        }
        return in;
    }

    protected String decode(byte[] bytes) {
        return formulas.decodeFrom8859_1(bytes);
    }

    protected byte[] encode(String s) {
        return formulas.encodeTo8859_1(s);
    }

    /**
     * Sets CharacterNormalizer to be used.
     *
     * @param characterNormalizer - The CharacterNormalizer
     */
    public void setCharacterNormalizer(
            nl.dorvolio.syrira.pvm.service.formulas.impl.CharacterNormalizer characterNormalizer) {
        this.characterNormalizer = characterNormalizer;
    }

    /**
     * Sets the Formulas Implementation to be used.
     *
     * @param formulas - The Formulas implementation
     */
    public void setFormulas(Formulas formulas) {
        this.formulas = formulas;
    }
}
