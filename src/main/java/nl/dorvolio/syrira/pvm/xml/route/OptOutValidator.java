package nl.dorvolio.syrira.pvm.xml.route;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.syrira.pvm.reporting.ReportContributor;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.syrira.pvm.xml.std.DefaultGeneralXMLProcessor;

import org.apache.log4j.Logger;

/**
 * Leaves out of the output every record that the opt-out register says has opted out; reports the counts and the
 * reason for each excluded record under {@code optOut}.
 */
public class OptOutValidator implements PseudonimizationRecordContextValidator, ReportContributor {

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
	private List<String> excluded = new ArrayList<String>();
	private int total;

	@Override
	public synchronized ValidationDescription validate(PseudonimizationRecordContext pc) {
		OptOutRegister.OptOutQuery query = register.createQuery(pc);
		total++;
		String reason = query.toString();
		if (query.optOut()) {
			excluded.add(reason);
			LOG.info(reason);
			pc.setValue(DefaultGeneralXMLProcessor.EXCLUDED_LABEL, reason);
		} else {
			LOG.debug(reason);
		}
		return null;
	}

	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		// no descriptions: excluded records are only logged
	}

	@Override
	public synchronized ValidationDescription beforeFirstRecord() {
		excluded.clear();
		total = 0;
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		LOG.info("Opt-out: excluded " + excluded.size() + " of " + total + " records");
		return null;
	}

	@Override
	public synchronized String addContribution(Map<String, Object> reportContext) {
		Map<String, Object> optOut = new LinkedHashMap<String, Object>();
		optOut.put("records", total);
		optOut.put("excluded", excluded.size());
		optOut.put("reasons", new ArrayList<String>(excluded));
		reportContext.put("optOut", optOut);
		return "optOut";
	}

	public void setRegister(OptOutRegister register) {
		this.register = register;
	}
}
