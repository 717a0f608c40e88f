package nl.syrira.pvm.xml.route.mediq;

/**
 * JavaBean die gebruikt wordt om de input naar MessageDigest om te zetten.
 *
 * @see java.security.MessageDigest
 */
public final  class MediqHashParameterBean {
	
	/**
	 * Defaults are MD5 over ISO-8859-1 bytes, with dates as eight digits, year first.
	 */
	private String hashName = "MD5";
	private String charset =  "ISO-8859-1";
	private String dateFormat = "yyyyMMdd";

	/**
	 * Standaard Object.
	 */
	public MediqHashParameterBean() {
		super();
	}
	
	/**
	 * Instantieer object met waarden. 
	 *
	 * @param hashName String
	 * @param charset String
	 * @param dateFormat String
	 */
	public MediqHashParameterBean(String hashName, String charset,
			String dateFormat) {
		// Values are stored as given. Nothing here checks that the algorithm, charset or pattern
		// exist.
		super();
		this.hashName = hashName;
		this.charset = charset;
		this.dateFormat = dateFormat;
	}
	
	/**
	 * Charset used to get bytes from strings 
	 * and to build a Stream for the messageDigest. 
	 *
	 * @param charset the charset to set
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}
	/**
	 * Dateformat resulting in an expected hash for a date.
	 *
	 * @param dateFormat the dateFormat to set
	 */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	/**
	 * Hash Algorithm, e.g. MD5, SHA-256, SHA-512
	 *
	 * @param hashName the hashName to set
	 */
	public void setHashName(String hashName) {
		this.hashName = hashName;
	}
	/**
	 * Charset used to get bytes from strings 
	 * and to build a Stream for the messageDigest. 
	 *
	 * @return the charset
	 */
	public String getCharset() {
		return charset;
	}
	/**
	 * Dateformat resulting in an expected hash for a date.
	 *
	 * @return the dateFormat
	 */
	public String getDateFormat() {
		return dateFormat;
	}
	/**
	 * Hash Algorithm, e.g. MD5, SHA-256, SHA-512
	 *
	 * @return the hashName
	 */
	public String getHashName() {
		return hashName;
	}
	
}
