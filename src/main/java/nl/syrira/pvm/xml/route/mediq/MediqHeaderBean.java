/*
 * Holds the values read from the list's header. The format is fixed at construction and the other
 * fields are set afterwards. toString shows the version and the validity window, printing null for
 * unset values.
 */
package nl.syrira.pvm.xml.route.mediq;

import java.util.Date;

public class MediqHeaderBean  {
	
	
	private String format;
	private String version;
    private Date validFrom;
    /**
     * The reader sets this to the end of the given day, 23:59:59, so the last listed day still
     * counts as valid.
     */
    private Date invalidAfter;
    private String updateUrl;
    
    protected MediqHeaderBean(){
    }
    
    public MediqHeaderBean(String format){
    	this.format = format;
    }
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public Date getValidFrom() {
		return validFrom;
	}
	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}
	public Date getInvalidAfter() {
		return invalidAfter;
	}
	public void setInvalidAfter(Date invalidAfter) {
		this.invalidAfter = invalidAfter;
	}
	public String getUpdateUrl() {
		return updateUrl;
	}
	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}
	public String getFormat() {
		return format;
	}
	
	public String toString(){
		return version + " valid: " + validFrom + "-" + invalidAfter;
	}
}
