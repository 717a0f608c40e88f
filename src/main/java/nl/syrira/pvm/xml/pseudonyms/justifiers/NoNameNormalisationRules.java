/*
 * Name normalisation rules that return the input name unchanged and ignore the second argument,
 * writing a debug message the first time an instance is used.
 */
package nl.syrira.pvm.xml.pseudonyms.justifiers;

import nl.dorvolio.syrira.pvm.service.formulas.impl.NameNormalisationRules;

import org.apache.log4j.Logger;

/**
 *         No name normalization: leaves names as they are, but logs that once.
 *
 */
public class NoNameNormalisationRules implements NameNormalisationRules {

    private static final Logger LOGGER = Logger.getLogger(NoNameNormalisationRules.class);

    /**
     * The flag belongs to each instance, so every instance logs once.
     */
    private boolean loggedPresence = false;

    protected void logPresenceOnce() {
        if (!loggedPresence) {
            loggedPresence = true;
            LOGGER.debug("Using NoNormalisationRules which leaves input names as-is.");
        }
    }

    @Override
    public String applyNormalisationRules(String inputString, String cgeslacht) {
        logPresenceOnce();
        return inputString;
    }
}
