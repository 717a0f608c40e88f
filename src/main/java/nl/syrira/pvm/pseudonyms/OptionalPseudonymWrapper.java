/*
 * Keeps a leading bracketed label intact while the inherited moderation is applied only to the
 * pseudonym that follows it.
 */
package nl.syrira.pvm.pseudonyms;

import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;

public class OptionalPseudonymWrapper extends nl.dorvolio.syrira.pvm.xml.pseudonyms.OptionalPseudonymWrapper {

    @Override
    protected String moderate(String originalResult, PseudonimizationRecordContext pc) {
        if (originalResult == null || !originalResult.contains("]")) return super.moderate(originalResult, pc);

        // determine current label (optional)
        int closingBracketIndex = originalResult.indexOf("]");
        String label = originalResult.substring(0,closingBracketIndex+1);
        String pseudonymWithoutLabel = originalResult.substring(closingBracketIndex+1);
        
        String moderated = super.moderate(pseudonymWithoutLabel, pc);
        // A null result drops the label too, so the whole pseudonym is left out.
        if (moderated == null) return null;
        return label+moderated;
    }
    
    
    
}
