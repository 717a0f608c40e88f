package nl.dorvolio.syrira.pvm.xml.route;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.syrira.pvm.xml.std.DefaultGeneralXMLProcessor;

import org.apache.log4j.Logger;

/**
 * Leaves out of the output every record that the opt-out register says has opted out.
 */
public class OptOutValidator implements PseudonimizationRecordContextValidator {

	private static final Logger LOG = Logger.getLogger(OptOutValidator.class);

	/** Source of opt-out decisions: one query per record. */
	public static abstract class OptOutRegister {

		public abstract OptOutQuery createQuery(PseudonimizationRecordContext pc);

		/** Result of one lookup; toString gives the reason. */
		public static abstract class OptOutQuery {

			/** @return true when the record is to be excluded */
			public abstract boolean optOut();
		}
	}

	private OptOutRegister register;
	private int excluded;
	private int total;

	@Override
	public synchronized ValidationDescription validate(PseudonimizationRecordContext pc) {
		OptOutRegister.OptOutQuery query = register.createQuery(pc);
		total++;
		if (query.optOut()) {
			excluded++;
			LOG.info(query.toString());
			pc.setValue(DefaultGeneralXMLProcessor.EXCLUDED_LABEL, query.toString());
		} else {
			LOG.debug(query.toString());
		}
		return null;
	}

	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		// no descriptions: excluded records are only logged
	}

	@Override
	public synchronized ValidationDescription beforeFirstRecord() {
		excluded = 0;
		total = 0;
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		LOG.info("Opt-out: excluded " + excluded + " of " + total + " records");
		return null;
	}

	public void setRegister(OptOutRegister register) {
		this.register = register;
	}
}
