package nl.syrira.pvm.xml.pseudonyms.justifiers;

import nl.dorvolio.syrira.pvm.service.formulas.Formulas;
import nl.dorvolio.syrira.pvm.service.formulas.impl.DefaultCharacterNormalizerImpl;
import nl.dorvolio.syrira.pvm.service.formulas.impl.NameNormalisationRules;
import nl.dorvolio.syrira.pvm.service.formulas.impl.NameNormalisationRulesImpl;
import nl.dorvolio.syrira.pvm.xml.pseudonyms.justifiers.Justifier;

/**
 * Normalizer which normalizes using configured NameNormalisationRules, or with default
 *
 * @see nl.dorvolio.syrira.pvm.service.formulas.impl.DefaultCharacterNormalizerImpl
 */
public class NameNormalizer implements Justifier {

    /**
     * Default rules hold a reference to this Formulas instance. Replacing formulas later does not
     * update them.
     */
    public NameNormalizer() {
        NameNormalisationRulesImpl defaultRules = new NameNormalisationRulesImpl();
        defaultRules.setMaxIterationCount(25);
        defaultRules.setFormulas(formulas);
        formulas.setNameNormalisationRules(defaultRules);
        formulas.setCharacterNormalizer(new DefaultCharacterNormalizerImpl());
    }

    private Formulas formulas = new Formulas();
    private NameNormalisationRules rules;

    /**
     * With rules set, formulas is bypassed entirely; otherwise formulas and its configured default
     * rules decide.
     */
    public String justify(String value) {
        if (null == rules) {
            return formulas.normalizeName(value, getDefaultGender());
        }
        return rules.applyNormalisationRules(value, getDefaultGender());
    }

    protected String getDefaultGender() {
        // Every name is normalized with "9" as gender; subclasses can override.
        return "9";
    }

    /**
     * Sets the Formulas Implementation to be used.
     *
     * @param formulas - The Formulas implementation
     */
    public void setFormulas(Formulas formulas) {
        // The replacement lacks the rules and character normalizer configured in the constructor
        // unless set up separately.
        this.formulas = formulas;
    }

    /**
     * Sets Normalisations rules to be used.
     *
     * @param rules the rules to apply
     */
    public void setRules(NameNormalisationRules rules) {
        this.rules = rules;
    }
}
