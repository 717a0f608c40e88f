/*
 * Record context that wraps another one and renames labels on the way through. Every labelled
 * accessor, including the BSN, initials, gender, name and first name shortcuts, resolves its label
 * through the mapping and then calls the wrapped context. Birthdate and source and line
 * bookkeeping go straight to the wrapped context. The mapping must be filled through map or
 * setMapping before the context is read.
 */
package nl.syrira.pvm.pseudonyms;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationScope;

import org.apache.commons.lang.NullArgumentException;

public class ReroutedRecordContext implements PseudonimizationRecordContext {

    private PseudonimizationRecordContext ctx;

    /**
     * Keys are the labels callers ask for and values are the labels actually read from the wrapped
     * context; labels without an entry are used as they are.
     */
    private Map<String,String> mappedLabels = new HashMap<String,String>();
    public ReroutedRecordContext(PseudonimizationRecordContext pc) {
        this.ctx = pc;
    }
    
    
    
    /**
     * Returns this so calls can be chained.
     */
    protected ReroutedRecordContext map(String labelIn, String labelOut) {
        if (labelOut == null) throw new NullArgumentException("labelOut");
        if (labelIn == null) throw new NullArgumentException("labelIn");

        // Birthdate accessors bypass the mapping entirely, so a mapping for this label could never
        // take effect.
        if ("built-in:dateOfBirth".equals(labelIn)) throw new IllegalArgumentException("Cannot reroute birthday because of date pattern");

        // Together with the next check this blocks chains in either order: after map("x","y"),
        // map("y","z") fails here, and after map("y","z"), map("x","y") fails on the next line.
        // Lookups therefore need only one step.
        if (mappedLabels.containsKey(labelOut)) throw new IllegalArgumentException("mapped image");
        if (mappedLabels.values().contains(labelIn)) throw new IllegalArgumentException("mapping existing image");

        
        // A label mapped to itself passes the checks but is not stored. Mapping an already mapped
        // label again replaces its earlier target.
        if (labelOut.equals(labelIn)) return this;
        
        // the mapped label has replaced the current label
        this.mappedLabels.put(labelIn,labelOut);
        return this;
    }
    
    /**
     * Replaces any earlier mapping. If an entry is rejected, the entries added before it stay in
     * place and the exception propagates.
     */
    public void setMapping(Map<String,String> mapping) {
        mappedLabels.clear();
        
        for (Map.Entry<String,String> e : mapping.entrySet() ) {
            map(e.getKey(), e.getValue());
        }
        
    }
    
    
    
    public String getType() {
        return ctx.getType();
    }

    /**
     * The type cannot be changed through the wrapper; getType always reports the wrapped context's
     * type.
     */
    public void setType(String type) {
    }

    private String reroutedLabel(String labelIn) {
        String labelOut = this.mappedLabels.get(labelIn);
        if (labelOut == null) labelOut = labelIn;
        return labelOut;
    }

    
    
    public String getValue(String label) {
        return ctx.getValue(reroutedLabel(label));
    }



    public void setValue(String label, String value) {
        ctx.setValue(reroutedLabel(label),value);
    }



    public boolean isValueValid(String label, PseudonimizationScope scope) {
        return ctx.isValueValid(reroutedLabel(label), scope);
    }
    
    /**
     * Uses the default scope but still passes through the rerouting in the scoped overload.
     */
    public boolean isValueValid(String label) {
        return isValueValid(label,PseudonimizationScope.DEFAULT_SCOPE);
    }



    public boolean isValueProvided(String label) {
        return ctx.isValueProvided(reroutedLabel(label));
    }



    public void invalidateValue(String label, PseudonimizationScope scope) {
        ctx.invalidateValue(reroutedLabel(label), scope);
    }
    
    public void invalidateValue(String label) {
        invalidateValue(label,PseudonimizationScope.DEFAULT_SCOPE);
    }

    
    
    
    /**
     * The BSN is reached through the generic labelled methods, so a mapping for "built-in:BSN"
     * redirects it as well.
     */
    public boolean isBSNValid(PseudonimizationScope scope) {
        return isValueValid("built-in:BSN", scope);
    }
    
    
    public boolean isBSNProvided() {
        return isValueProvided("built-in:BSN");
    }
    
    
    public String getBSN() {
        return getValue("built-in:BSN");
    }
    
    
    public void setBSN(String bsn) {
        setValue("built-in:BSN",bsn);
    }
    
    
    public void invalidateBSN(PseudonimizationScope scope) {
        invalidateValue("built-in:BSN", scope);
    }

    
    
    
    // birthdate

    
    public boolean isBirthdateValid(PseudonimizationScope scope) {
        // The birthdate methods do not consult the mapping, in line with the refusal to reroute
        // "built-in:dateOfBirth".
        return  ctx.isBirthdateValid(scope);
    }
    public boolean isBirthdateProvided() {
        return ctx.isBirthdateProvided();
    }
    public Date getBirthdateAsDate() throws ParseException {
        return ctx.getBirthdateAsDate();
    }
    public String getBirthdate() {
        return ctx.getBirthdate();
    }
    public void setBirthdate(String date) {
        ctx.setBirthdate(date);
    }
    public void invalidateBirthdate(PseudonimizationScope scope) {
        ctx.invalidateBirthdate(scope);
    }
    
    
    
    
    
    
    // initials
    
    public boolean isInitialsValid(PseudonimizationScope currentScope) {
        return isValueValid("built-in:initials", currentScope);
    }
    public boolean isInitialsProvided() {
        return isValueProvided("built-in:initials");
    }
    public String getInitials() {
        return getValue("built-in:initials");
    }
    public void setInitials(String initials) {
        setValue("built-in:initials", initials);
    }
    public void invalidateInitials(PseudonimizationScope currentScope) {
        invalidateValue("built-in:initials", currentScope);
    }
    
    
    
    // gender
    public boolean isGenderValid(PseudonimizationScope scope) {
        return isValueValid("built-in:gender", scope);
    }

    public boolean isGenderProvided() {
        return isValueProvided("built-in:gender");
    }
    
    
    public String getGender() {
        return getValue("built-in:gender");
    }

    
    
    public void setGender(String gender) {
        setValue("built-in:gender", gender);
    }
    
    public void invalidateGender(PseudonimizationScope scope) {
        invalidateValue("built-in:gender", scope);
    }

    
    
    // name
    public boolean isNameValid(PseudonimizationScope currentScope) {
        return isValueValid("built-in:name", currentScope);
    }
    public boolean isNameProvided() {
        return isValueProvided("built-in:name");
    }
    public String getName() {
        return getValue("built-in:name");
    }
    public void setName(String name) {
        setValue("built-in:name", name);
    }
    public void invalidateName(PseudonimizationScope currentScope) {
        invalidateValue("built-in:name", currentScope);
    }
    public boolean isFirstnameValid(PseudonimizationScope currentScope) {
        return isValueValid("built-in:firstName", currentScope);
    }
    
    public boolean isFirstnameProvided() {
        return isValueProvided("built-in:firstName");
    }
    public String getFirstname() {
        return getValue("built-in:firstName");
    }
    public void setFirstname(String firstname) {
        setValue("built-in:firstName", firstname);
    }
    public void invalidateFirstname(PseudonimizationScope currentScope) {
        invalidateValue("built-in:firstName", currentScope);
    }

    
    
    
    // misc delegated methods
    
    
    public void setSourceRef(String ref) {
        // The source references and the line ID are record-wide and are not label-based, so they
        // pass through unchanged.
        ctx.setSourceRef(ref);
    }
    
    public String getSourceRef() {
        return ctx.getSourceRef();
    }

    
    public void setAdditionalSourceRefLabel(String additionalSourceRefLabel) {
        ctx.setAdditionalSourceRefLabel(additionalSourceRefLabel);
    }
    
    public String getAdditionalSourceRef() {
        return ctx.getAdditionalSourceRef();
    }


    public String getPseudonymLineID() {
        return ctx.getPseudonymLineID();
    }
    
    
    public void setPseudonymLineID(String id) {
        ctx.setPseudonymLineID(id);
    }


    /**
     * Returns the wrapped context's values under their original labels; the renaming is not
     * applied to this view.
     */
    public Map<String, String> getLabeledValues() {
        return ctx.getLabeledValues();
    }
   
    

}
