package nl.dorvolio.syrira.pvm.xml.pseudonyms.justifiers;

/**
 * A transformation applied to a value before it is used (a GenericField manipulator).
 */
public interface Justifier {

	String justify(String value);
}
