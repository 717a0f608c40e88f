package nl.syrira.pvm.xml.route;

import java.util.List;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationScope;
import nl.dorvolio.syrira.pvm.xml.std.AbstractConditionalValidator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validator which verifies that at least one of the specified fields in
 * a record is valid.
 *
 *
 */
public class AtLeastOneValidValidator extends AbstractConditionalValidator {
    private static Log LOG = LogFactory.getLog(AtLeastOneValidValidator.class);

    /**
     * Passes every argument through unchanged to the ValidationDescription constructor.
     */
    private static final ValidationDescriptionFactory DEFAULT_FACTORY =
            new ValidationDescriptionFactory() {
                public ValidationDescription create(int code, String field, String errorMsg,
                        String content, String sourceRef, boolean fatal,
                        String additionalSourceRef) {
                    return new ValidationDescription(
                            code, field, errorMsg, content, sourceRef, fatal, additionalSourceRef);
                }
            };

    protected int code;

    protected String fieldName;
    protected String errorMessage;
    protected boolean fatal = true;
    protected ValidationDescriptionFactory factory = DEFAULT_FACTORY;
    /**
     * When true, an absent field passes if isValueValid accepts it.
     */
    private boolean notProvidedIsValid = true;

    public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
        this.factory = factory;
    }

    /**
     * @return always null; no error, needed.
     */
    public ValidationDescription beforeFirstRecord() {
        // Clears the per-thread last source reference so suppression does not carry over between
        // runs on a thread.
        LAST_OFFENDING_SOURCEREF.remove();
        return null;
    }

    /**
     * @return always null
     */
    public ValidationDescription afterLastRecord() {
        LAST_OFFENDING_SOURCEREF.remove();
        return null;
    }

    /**
     * Applies (implicitly in parent) to supported types if defined and then
     * iterates over all labels to return null immediately if one of the fields
     * is valid.
     */
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        // Skipped types and null or empty labels defer to noLabels(), null by default; subclasses
        // may override to report.
        if (!apply(pc.getType()) || null == labels || labels.isEmpty()) {
            return noLabels();
        }
        // Stops at the first valid field; later labels are not checked.
        for (int i = 0; i < labels.size(); i++) {
            if (isFieldValid(i, pc)) {
                return null;
            }
        }
        // The reported value lists all labels, e.g. ["a", "b"] gives "a, b".
        return handleNoneOfFieldsValid(
                StringUtils.join(labels, ", "), pc.getSourceRef(), pc.getAdditionalSourceRef());
    }

    protected ValidationDescription noLabels() {
        return null;
    }


    // Source reference of the last record an error was reported for, per thread.
    // When validateAlways is false, further errors for the same source reference
    // are suppressed until the reference is reset in beforeFirstRecord or afterLastRecord.
    private static ThreadLocal<String> LAST_OFFENDING_SOURCEREF = new ThreadLocal<String>() {
        @Override
        protected String initialValue() {
            return "built-in:no_sourceref_recorded_yet";
        }
    };

    private ValidationDescription handleNoneOfFieldsValid(String value, String sourceRef, String additionalSourceRef) {
        // StringUtils.equals is null-safe: after an error with a null sourceRef, further
        // null-sourceRef errors are suppressed too.
        if (!validateAlways && StringUtils.equals(LAST_OFFENDING_SOURCEREF.get(), sourceRef)) {
            LOG.info("Suppressing additional error " + code + " from record " + sourceRef
                    + (additionalSourceRef == null ? "" : "[" + additionalSourceRef + "]")
                    + " '" + errorMessage + "': " + value);
            // An error was already reported for this record; do not return another one.
            return null;
        }
        ValidationDescription error = createError(value, sourceRef, additionalSourceRef);
        // The factory may return null; then the last reference stays unchanged.
        if (null != error) {
            LAST_OFFENDING_SOURCEREF.set(sourceRef);
        }
        return error;
    }

    /**
     * @param i the zero-based offset in labels and scopes.
     * @param pc the context.
     * @return true when the field is valid and either provided or notProvidedIsValid is set.
     */
    protected boolean isFieldValid(int i, PseudonimizationRecordContext pc) {
        String label = labels.get(i);
        PseudonimizationScope scope = null;
        // scopes may be null or shorter than labels; positions without a scope use DEFAULT_SCOPE.
        if (null != scopes && i < scopes.size()) {
            scope = scopes.get(i);
        }
        if (null == scope) {
            scope = PseudonimizationScope.DEFAULT_SCOPE;
        }
        // With notProvidedIsValid false, a field must also be provided to count.
        if ((pc.isValueProvided(label) || notProvidedIsValid)
                && pc.isValueValid(label, scope)) {
            return true;
        }
        return false;
    }

    protected ValidationDescription createError(String value, String sourceRef, String additionalSourceRef) {
        return factory.create(code, fieldName, errorMessage, value, sourceRef, fatal, additionalSourceRef);
    }

    private List<String> labels;
    private List<PseudonimizationScope> scopes;

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public void setScopes(List<PseudonimizationScope> scopes) {
        this.scopes = scopes;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setFatal(boolean fatal) {
        this.fatal = fatal;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFactory(ValidationDescriptionFactory factory) {
        this.factory = factory;
    }

    /**
     * @param notProvidedIsValid when false a non-provided field is not 'valid'.
     */
    public void setNotProvidedIsValid(boolean notProvidedIsValid) {
        this.notProvidedIsValid = notProvidedIsValid;
    }

    /**
     * Default true: every failing record is reported.
     */
    private boolean validateAlways = true;


    public void setValidateAlways(boolean validateAlways) {
        this.validateAlways = validateAlways;
    }
}
