package nl.dorvolio.syrira.pvm.i18n;

/**
 * Translation keys that must be present.
 */
public class RequiredTranslatorKeys {
}
