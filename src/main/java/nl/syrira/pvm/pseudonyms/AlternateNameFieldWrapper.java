/*
 * Makes a generator built on BaseGeneratorNGGV read the name from another label of the record.
 * Each generate call wraps the incoming context in a NameRerouter, so every lookup of
 * "built-in:name" goes to the configured label and other labels pass through unchanged. Set both
 * the delegate and the alternate label before generate; a null label makes the rerouter's map call
 * throw NullArgumentException.
 */
package nl.syrira.pvm.pseudonyms;

import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonymGenerator;
import nl.dorvolio.syrira.pvm.xml.pseudonyms.BaseGeneratorNGGV;

public class AlternateNameFieldWrapper implements PseudonymGenerator {


    
    // ONLY use this in case the NAME is not in "built-in:name" but in another label
    private BaseGeneratorNGGV delegate;
    private String alternateLabel;
    
    
    /**
     * A new rerouting wrapper is built on every call, so nothing about one record carries over to
     * the next.
     */
    public String generate(PseudonimizationRecordContext pc) {
        return delegate.generate(wrapContext(pc,alternateLabel));
    }
    
    
    /**
     * Subclasses can override this to supply a context with different or extra label mappings.
     */
    protected PseudonimizationRecordContext wrapContext(PseudonimizationRecordContext pc, String labelForName) {
        return new NameRerouter(pc,labelForName);
    }
    
    
    
    public void setDelegate(BaseGeneratorNGGV delegate) {
        this.delegate = delegate;
    }
    
    
    public void setAlternateLabel(String alternateNameLabel) {
        this.alternateLabel = alternateNameLabel;
    }



    private class NameRerouter extends ReroutedRecordContext {

        public NameRerouter(PseudonimizationRecordContext pc, String labelForName) {
            super(pc);
            map("built-in:name",labelForName);
        }
        
    }

}
