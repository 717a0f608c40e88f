package nl.syrira.pvm;

import nl.dorvolio.syrira.pvm.BasePVMFileProcessor;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.apache.log4j.Logger;
import org.xml.sax.SAXParseException;

public class SAXParseExceptionAsErrorValidator extends BasePVMFileProcessor.DefaultExceptionAsErrorValidator {

	public SAXParseExceptionAsErrorValidator() {
		super();
		setExceptionClass(SAXParseException.class);
	}

	private static final Logger LOGGER = Logger.getLogger(SAXParseExceptionAsErrorValidator.class);

	private ValidationDescriptionFactory factory;
	private ITranslator translator;

	/**
	 * The translated format should use %2$d and %3$d, and may add %1$s for the file.
	 */
	private String locationKey = "pvm.xsd.error.locationFormat";

	private String defaultLocationFormat = "%2$d:%3$d";

	private String formattedLocation(SAXParseException spe) {
		// A line number of -1 means SAX has no position, so no location is formatted.
		if (spe != null && spe.getSystemId() != null && spe.getLineNumber() != -1) {
			String fmt = defaultLocationFormat;
			if (translator != null && translator.isTranslationAvailable(locationKey)) {
				fmt = translator.getText(locationKey);
			}

			// file %1$s, line %2$d, column %3$d
			String l = String.format(fmt, spe.getSystemId(), spe.getLineNumber(), spe.getColumnNumber());

			LOGGER.debug("Reporting location [" + l + "] for " + spe.toString());
			return l;
		} else {
			return "-";
		}
	}

	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		super.setValidationDescriptionFactory(factory);
		// Kept here because create rebuilds the description with it; it must be set before create
		// is called.
		this.factory = factory;
	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}

	public void setDefaultLocationFormat(String defaultLocationFormat) {
		this.defaultLocationFormat = defaultLocationFormat;
	}

	@Override
	public ValidationDescription create(Exception e) {
		ValidationDescription descr = super.create(e);
		return factory.create(descr.getCode(), descr.getField(), descr.getErrorMsg(), descr.getContent(), location(e),
				descr.isFatal(), descr.getAdditionalSourceRef());
	}

	private String location(Exception e) {
		SAXParseException spe = null;
		if (e instanceof SAXParseException) {
			spe = (SAXParseException) e;
		}
		return formattedLocation(spe);
	}
}
