package nl.dorvolio.syrira.pvm.xml.pseudonyms.mediq;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.syrira.pvm.xml.route.mediq.MediqHashParameterBean;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

/**
 * MediQ's own hash: lowercase hex digest (default MD5, ISO-8859-1) of the BSN followed by the birth date in the
 * parameters' date format (default yyyyMMdd). Null when the BSN or a parseable birth date is missing.
 */
public class MediqHashField {

	private MediqHashParameterBean parameters = new MediqHashParameterBean();

	public String getValue(PseudonimizationRecordContext pc) {
		String bsn = StringUtils.trimToNull(pc.getBSN());
		Date birth;
		try {
			birth = pc.getBirthdateAsDate();
		} catch (ParseException e) {
			return null;
		}
		if (bsn == null || birth == null) {
			return null;
		}
		String text = bsn + new SimpleDateFormat(parameters.getDateFormat()).format(birth);
		try {
			MessageDigest md = MessageDigest.getInstance(parameters.getHashName());
			return Hex.encodeHexString(md.digest(text.getBytes(parameters.getCharset())));
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public void setParameters(MediqHashParameterBean parameters) {
		this.parameters = parameters;
	}
}
