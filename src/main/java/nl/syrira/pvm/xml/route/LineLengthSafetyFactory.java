package nl.syrira.pvm.xml.route;

/**
 * Creates a fresh {@link LineLengthSafety} for each reader.
 */
public interface LineLengthSafetyFactory {

	LineLengthSafety newInstance();
}
