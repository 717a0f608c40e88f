/*
 * Loads an inclusion list XML of format 1.0 into a set of numbers and turns each record into an
 * opt-out answer. loadData reads the mediq header into a MediqHeaderBean, then collects the
 * hexadecimal vbsn attribute of each inclusie element into defaultPool. createQuery decides per
 * record: BSN plus birthdate leads to a Query built from the record and this register; otherwise a
 * present field named by labelVBSN gives an always-include answer; anything else gives an
 * always-exclude answer. addContribution hands the header to reports.
 */
package nl.syrira.pvm.xml.route.mediq;

import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.pvm.reporting.ReportContributor;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationScope;
import nl.dorvolio.syrira.pvm.xml.pseudonyms.mediq.MediqHashField;
import nl.dorvolio.syrira.pvm.xml.route.OptOutValidator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Leest het inclusielijst formaat.
 *
 * 
 */
public class MediqInclusionRegister extends OptOutValidator.OptOutRegister implements  ReportContributor {

	private static final Logger LOG = Logger.getLogger(MediqInclusionRegister.class);

	private MediqHashField mediqHashField = new MediqHashField();
	private MediqHeaderBean info;
	/**
	 * TreeSet keeps the values sorted and drops duplicates, so the count returned by loadData can
	 * exceed the set size when the list repeats a value.
	 */
	private Set<BigInteger> defaultPool = new TreeSet<BigInteger>();
	private String labelVBSN;

	private PseudonimizationScope scope = PseudonimizationScope.DEFAULT_SCOPE;

	public OptOutValidator.OptOutRegister.OptOutQuery createQuery(PseudonimizationRecordContext pc) {
		// opt out door BSN of VBSN
		if(pc.isBSNProvided() && pc.isBirthdateProvided()){
			return new Query(pc, this);
		}

		// Only reached without BSN and birthdate; a blank or unset labelVBSN skips this case.
		if(StringUtils.isNoneBlank(this.labelVBSN)
				&& pc.isValueProvided(this.labelVBSN)	){
			return new MediqDataNeverExcludedQuery(pc.getSourceRef());
		}
		
		return new InsufficientInformationQuery(pc.getSourceRef());
		
	}



	public int loadData(InputStream is, String selector) throws XMLStreamException, ParseException{
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLEventReader reader = factory.createXMLEventReader(is);
		// The header is read first; readHeader consumes events up to and including the mediq start
		// element and throws HeaderNotFoundException if there is none.
		info = readHeader(reader);
		String format = info.getFormat();

		int count = 0;
		if("1.0".equals(format)){
			// Only a supported format clears the pool, so an unsupported file leaves earlier
			// numbers in place, although info already holds the new header.
			defaultPool.clear();
			count = readVersion1Format(reader, selector);
			reader.close();
			
			LOG.info(toString());
		}else{
			throw new UnsupportedFormatException(format);
		}
		
		return count;
	}

	private int readVersion1Format(XMLEventReader reader, String selector) throws XMLStreamException {
		StartElement inc = null;
		int included = 0;
		// Each pass finds the next inclusie start, counts it, skips to its end, and stops when the
		// next event closes mediq.
		while((inc = findStart("inclusie", reader)) != null){
			// Radix 16, so a vbsn value of 1f is stored as 31.
			included += handle(selector,
					inc.getAttributeByName(new QName("onderzoek"))
					.getValue(), 
					inc.getAttributeByName(new QName("vbsn"))
					.getValue(), 16);
			consumeCurrentTag(inc, reader);
			
			if(reader.peek().isEndElement() && "mediq".equals(reader.peek().asEndElement().getName().getLocalPart())){
				break;
			}
		}
		return included;
	}


	private int handle(String selector, String optionalPool, String key, int radix) {
		// A blank selector accepts every entry; otherwise the onderzoek value must match
		// case-insensitively. For example, selector ABC keeps onderzoek abc and returns 0 for xyz.
		if(StringUtils.isNotBlank(selector) && !StringUtils.equalsIgnoreCase(selector, optionalPool)){
			return 0;
		}
		BigInteger i = new BigInteger(key, radix);
		selectPool(selector).add(i);
		return 1;
	}

	private MediqHeaderBean readHeader(XMLEventReader reader) throws XMLStreamException, ParseException {
		StartElement header = findStart("mediq", reader);
		if(header == null){
			throw new HeaderNotFoundException();
		}
		// read format
		LOG.debug(new StringBuilder("Header: ").append(header.toString()).toString());

		String format = header.getAttributeByName(new QName("format")).getValue();
		MediqHeaderBean h = new MediqHeaderBean(format);

		if("1.0".equals(format)){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			h.setVersion(header.getAttributeByName(new QName("version")).getValue());
			h.setValidFrom(sdf.parse(
					header.getAttributeByName(new QName("validFrom")).getValue()
					));
			// The time 23:59:59 is appended to the yyyyMMdd value, so it parses as the last second
			// of that day.
			sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			Date after = sdf.parse((
					header.getAttributeByName(new QName("invalidAfter")).getValue())
					+ " 23:59:59");
			h.setInvalidAfter(after);
			// The updates attribute is optional; without it, updateUrl stays null.
			if(header.getAttributeByName(new QName("updates")) != null){
				h.setUpdateUrl(header.getAttributeByName(new QName("updates")).getValue());
			}
		}
		return h;
	}



	/**
	 * Sla de rest van het huidige element over, inclusief geneste elementen.
	 *
	 * @param open StartElement
	 * @param reader XMLEventReader
	 * @throws XMLStreamException bij een read fout.
	 */
	private void consumeCurrentTag(StartElement open, XMLEventReader reader) throws XMLStreamException{
		// Tracks nesting so the loop stops only at the end element matching open: each nested
		// start adds one and its end subtracts one, back to zero.
		int openCount = 0;
		while (openCount > 0 || (!reader.peek().isEndElement())) {    
			XMLEvent e = reader.nextEvent();
			if(e.isStartElement()){
				openCount++;
			}
			if(e.isEndElement()){
				openCount--;
			}
		}
		// Consumes that end element, then any text or whitespace after it, so the caller's peek
		// sees the next element or end tag.
		reader.nextEvent();
		while(reader.peek().isCharacters()){
			reader.nextEvent();
		}
	}

	/**
	 * Returns null when the document ends first; events read before the match are discarded.
	 */
	private StartElement findStart(String tag, XMLEventReader reader) throws XMLStreamException{
		while(reader.hasNext()){
			XMLEvent e = reader.nextEvent();
			if(e.isStartElement() && tag.equals(e.asStartElement().getName().getLocalPart())){
				return e.asStartElement();
			}
			if(e.isEndDocument()){
				break;
			}
		}
		return null;
	}


	/**
	 * Bepaald welke subset deze register adapter aanmerkt als opt-out.
	 * 
	 * @param pc Pseudonimization Record context   
	 * @return Set of BigIntegers
	 */
	Set<BigInteger> selectPool(PseudonimizationRecordContext pc) {
		return selectPool((String) null);
	}
	
	/**
	 * The selector is ignored; every entry goes into the single default pool.
	 */
	private Set<BigInteger> selectPool(String selector) {
		return defaultPool;
	}

	public void setMediqHashField(MediqHashField mediqHashField) {
		this.mediqHashField = mediqHashField;
	}


	public String toString(){
		String w = "data not initialized";
		if(info != null){
			w = "data: " + info.toString();
		}
		return new StringBuilder(super.toString()).append("[")
				.append(w).append("]#=").append(defaultPool.size()).toString();
	}


	public MediqHeaderBean getHeaderInformation() {
		return info;
	}



	/**
	 * Set header elementtag for extra field. Value is matched against non empty fields.
	 *
	 * @param labelVBSN String
	 */
	public void setLabelVBSN(String labelVBSN) {
		this.labelVBSN = labelVBSN;
	}



	public String addContribution(Map<String, Object> reportContext) {
		reportContext.put("mediqInclusionRegisterHeader", info);
		return "mediqInclusionRegisterHeader";
	}



	/** 
	 * Mediq heeft zijn eigen hash berekening.
	 * @return MediqHashField
	 */
	MediqHashField getMediqHashField() {
		return this.mediqHashField;
	}


	public void setScope(PseudonimizationScope scope) {
		this.scope = scope;
	}
	
	public PseudonimizationScope getScope(){
		return this.scope;
	}


}
