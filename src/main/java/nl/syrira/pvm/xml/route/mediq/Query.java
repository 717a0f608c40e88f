/*
 * Decides whether one record is excluded by a MediQ inclusion register. The constructor stores the
 * source ref and the register's pool. Only when BSN and birthdate are valid for the scope does it
 * hash the record into a numeric key, keeping any runtime failure instead of throwing it. optOut
 * and toString then read that state.
 */
package nl.syrira.pvm.xml.route.mediq;

import java.math.BigInteger;
import java.util.Set;
import java.util.TreeSet;

import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationScope;
import nl.dorvolio.syrira.pvm.xml.pseudonyms.mediq.MediqHashField;
import nl.dorvolio.syrira.pvm.xml.route.OptOutValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * Representation of MediQ inclusion register query result. Encapsulates the original source ref etc.
 */
class Query extends OptOutValidator.OptOutRegister.OptOutQuery {

	private Exception exception = null;
	private BigInteger keyInHospitalData = null;
	private String sourceRef;
	private Set<BigInteger> included = new TreeSet<BigInteger>();

	/**
	 * Query hospital data, and keep last (any) exception for reporting.
	 * 
	 * @param pc  source record
	 * @param register address MediQ inclusion register
	 */
	public Query(PseudonimizationRecordContext pc, MediqInclusionRegister register) {
		sourceRef = pc.getSourceRef();
		included = register.selectPool(pc);

		PseudonimizationScope scope = register.getScope();
		if (pc.isBSNValid(scope) && pc.isBirthdateValid(scope)) {

			try {
				keyInHospitalData = hash(pc, register.getMediqHashField());
			} catch (RuntimeException rte) {
				exception = rte;
			}
		}
	}

	public boolean optOut() {
		// Any doubt excludes: a hashing failure, a skipped key or an empty pool all return true.
		if (exception != null || keyInHospitalData == null || included.isEmpty()) {
			return true;
		}
		return !included.contains(keyInHospitalData);
	}

	private BigInteger hash(PseudonimizationRecordContext pc, MediqHashField mhf) {
		String hash = mhf.getValue(pc);
		// An empty field yields zero, which is then matched against the pool like any other key.
		if (StringUtils.isEmpty(hash)) {
			return BigInteger.ZERO;
		}
		// Parses as hex, so "1a" gives 26; a non-hex value throws NumberFormatException, which the
		// constructor catches.
		return new BigInteger(hash, 16);
	}

	@Override
	public String toString() {
		if (exception != null) {
			return "EXCLUDE[" + sourceRef + "]: " + exception.getMessage();
		}

		return (optOut() ? "EXCLUDE" : "INCLUDE") + "[" + sourceRef + "]: "
				+ (keyInHospitalData == null ? null : keyInHospitalData.toString(16));
	}
}
