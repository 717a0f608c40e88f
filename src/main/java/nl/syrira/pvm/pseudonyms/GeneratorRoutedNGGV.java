/*
 * Generator whose basis is computed from labels chosen by configuration rather than the fixed
 * built-in ones. The setters fill a map from built-in label to record label. getBasis wraps each
 * record context in a ReroutedRecordContext with that map before handing it to the inherited basis
 * logic.
 */
package nl.syrira.pvm.pseudonyms;

import java.util.HashMap;
import java.util.Map;

import nl.dorvolio.syrira.pvm.service.formulas.impl.CharacterNormalizer;
import nl.dorvolio.syrira.pvm.service.formulas.impl.NameNormalisationRules;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.pseudonyms.BaseGeneratorNGGV;

public class GeneratorRoutedNGGV extends BaseGeneratorNGGV {

    // configuration of label rerouting
    private Map<String,String> routing = new HashMap<String,String>();

    public void setNameLabel(String nameLabel) {
        routing.put("built-in:name",nameLabel);
    }
    
    public void setInitialsLabel(String initialsLabel) {
        routing.put("built-in:initials",initialsLabel);
    }
    
    public void setFirstnameLabel(String firstnameLabel) {
        routing.put("built-in:firstName",firstnameLabel);
    }
    
    public void setGenderLabel(String genderLabel) {
        routing.put("built-in:gender",genderLabel);
    }
    
    /**
     * Copies the entries into the own map, so later changes to the caller's map have no effect;
     * clearing first drops labels set earlier through the single-label setters.
     */
    public void setRouting(Map<String,String> m) {
        this.routing.clear();
        this.routing.putAll(m);
    }
    
    public void setNameNormalisationRules(NameNormalisationRules alternateNameNormalisationRules) {
        this.formulas.setNameNormalisationRules(alternateNameNormalisationRules);
    }

    public void setCharacterNormalizer(CharacterNormalizer alternateCharacterNormalizer) {
        this.formulas.setCharacterNormalizer(alternateCharacterNormalizer);
    }
    
    
    @Override
    protected String getBasis(PseudonimizationRecordContext pc) {
        // With no routing configured the original context is used directly and no wrapper is
        // created.
        if (routing.isEmpty()) return super.getBasis(pc);
        
        // The mapping is checked only here, per record: a map that reroutes
        // "built-in:dateOfBirth", or that chains one rerouted label into another, throws
        // IllegalArgumentException during generation rather than when it is configured.
        ReroutedRecordContext ctx = new ReroutedRecordContext(pc);
        ctx.setMapping(this.routing);
        
        return super.getBasis(ctx);
    }

    
}
