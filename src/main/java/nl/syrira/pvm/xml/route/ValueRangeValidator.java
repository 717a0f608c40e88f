/*
 * Validator that checks a field takes at least one value from an expected list across all records
 * of a run. beforeFirstRecord zeroes the counters, validateValue tallies each value as a hit for
 * an expected key or as other, and afterLastRecord turns the tallies into one error or none.
 */
package nl.syrira.pvm.xml.route;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.xml.std.SingleValueValidator;

import org.apache.commons.lang.StringUtils;

public class ValueRangeValidator extends SingleValueValidator {
	
	/**
	 * Keys are stored normalized as they were when setExpectedRange ran, so set normalizeValues
	 * first, or the keys won't match.
	 */
	private Map<String,Long> expectedFieldCount=new LinkedHashMap<String,Long>();
	private long other=0;
	private boolean normalizeValues=true;
	/**
	 * When true, a run in which no values were counted at all is accepted.
	 */
	private boolean noRecordsValid=true;
	
	protected ValidationDescription validateValue(String value,String sourceRef,String additionalSourceRef){
		// Returns null per record because the verdict is only known after the last record.
		present(value);
		return null;
	}


	protected ValidationDescription validateRange(Map<String,Long> expectedFields,long anyOtherCount, boolean allowEmptyRecords){
		boolean anyPresent=false;
		for(Long count:expectedFields.values()){
			if(count>0){
				anyPresent=true;
				break;
			}
		}
		// valid as soon as any expected value was seen
		if(!anyPresent && (anyOtherCount!=0 || !allowEmptyRecords)){
			return createError(StringUtils.join(expectedFields.keySet(), ", "), "", "");
		}
		return null;
	}
	
	public ValidationDescription afterLastRecord() {
		return validateRange(expectedFieldCount,other,noRecordsValid);
	}
	
	@Override
	public ValidationDescription beforeFirstRecord() {
		// Zeroing each existing key, rather than clearing the map, keeps the expected list for the
		// next run.
		for(String k:expectedFieldCount.keySet()){
			expectedFieldCount.put(k, 0l);
		}
		other=0;
		return super.beforeFirstRecord();
	}

	private void present(String value){
		if(count(normalize(value))==0){
			other++;
		}
	}
	
	/**
	 * Returns the incremented count for an expected key, or 0 for any other value, which present
	 * counts as other. "Ja " normalizes to "ja" and scores a hit.
	 */
	private long count(String value){
		Long count=expectedFieldCount.get(value);
		if(count==null){
			return 0;
		} else {
			count++;
			expectedFieldCount.put(value, count);
		}
		return count;
	}

	public void setExpectedRange(List<String> expectedRange){
		expectedFieldCount.clear();
		for(String e:expectedRange){
			expectedFieldCount.put(normalize(e), 0l);
		}
	}

	
	protected String normalize(String v){
		if(v==null){
			return v;
		}
		if(normalizeValues){
			return v.toLowerCase().trim();
		}
		return v;
	}
	
	public void setNormalizeValues(boolean normalizeValues) {
		this.normalizeValues = normalizeValues;
	}
	
	public void setNoRecordsValid(boolean noRecordsValid) {
		this.noRecordsValid = noRecordsValid;
	}
}
