package nl.syrira.pvm.conversion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.syrira.pvm.xml.conversion.AbstractFiletoXMLEventReader;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Read and create base64 encoded blocks of the input file.
 */
public class SingleFileXMLEventReader 
		extends AbstractFiletoXMLEventReader
		implements ZorgTTPXMLInputFactory {
	/**
	 * The inherited buffer starts empty, so the first peek() calls fillBuffer(), which emits the
	 * prologue before any file data is read.
	 */
	public SingleFileXMLEventReader() {
		super();
		buffer = new LinkedList<XMLEvent>();
	}
	private static Log LOG = LogFactory.getLog(SingleFileXMLEventReader.class);
	private String headerAttributeName = "content";
	private String headerAttributeValue = "singlefile";
	/**
	 * 512 << 10 = 524288 bytes of raw file data per block, before base64 encoding.
	 */
	private long blockSize = 512 << 10; // 512Kb in bytes
	private XMLEventFactory eventFactory = null;
		
	private File file = null;
	private InputStream in = null;

	private boolean endOfFileReached = false;

	/**
	 * Must be set before the first peek(), because fillBuffer() opens this file and startFile()
	 * reads its length and attributes.
	 */
	void setInputFile(File file) {
		this.file = file;
	}
	public void setBlockSize( long blockSize ) {
		this.blockSize = blockSize;
	}
	public void setHeaderAttributeName(String headerAttributeName) {
		this.headerAttributeName = headerAttributeName; 
	}
	public void setHeaderAttributeValue(String headerAttributeValue) {
		this.headerAttributeValue = headerAttributeValue;
	}
	
	@Override
	public void close() throws XMLStreamException {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				throw new XMLStreamException(
						"While closing the underlying file", e);
			} finally {
				in = null;
			}
		}
	}
	
	/**
	 * Injects the prolog before the first read and finally
	 * the epilog after the last block is consumed.
	 */
	protected void fillBuffer() throws XMLStreamException {
		try {
			// After the last block this branch runs once. It closes the stream and sets it to
			// null, so later calls add nothing and the buffer stays empty.
			if (endOfFileReached) {
				// Append epilog
				if (in != null) {
					in.close(); in = null;
					buffer.addAll(endFile());
					buffer.addAll(epilogue());			
				}
			} else {
				// Detect beginning of file in this method and add prolog
				// Beginning of file is detected by checking
				//  if the inputStream is null or not.
				if (in == null) {
					/* Create prolog, start event for file and
					 * create new input stream. This is done
					 * at the first request for parsing a block. 
					 */
					eventFactory = XMLEventFactory.newInstance();
					// eventFactory must already exist here because prologue() and startFile()
					// build their events with it. The first fill yields only the opening elements,
					// and the file is opened after they are queued.
					buffer.addAll(prologue());
					buffer.addAll(startFile());					
					in = new FileInputStream(file);			
				} else {
					// Every read except the first and last is a normal block
					buffer.addAll(nextBlockAsXML());
					// The recursive call appends the closing events in the same fill. If the file
					// ends exactly on a block boundary, the last block is empty, and without this
					// call the fill would add no events at all.
					if (endOfFileReached) {
						LOG.debug("End of File reached for " + file.getPath() + ".");
						// Remove any remaining resources if endOfFileReached;
						fillBuffer();
					}
				}			
			}
		} catch (IOException e) {
			// A missing input file also ends up here, because FileInputStream throws
			// FileNotFoundException.
			throw new XMLStreamException("Can't continue reading blocks", e);
		}
	}
	
	/**
	 * Emits a newline, then <SyriRa><PVM><Header content="singlefile">, a newline and one tab.
	 * epilogue() must close these three elements in reverse order.
	 */
	private List<XMLEvent> prologue() {
		List<XMLEvent> xml = new LinkedList<XMLEvent>();

		XMLEvent syriRa = createStartElement("SyriRa",null);
		XMLEvent pvm = createStartElement("PVM",null);

		List<Attribute> atts = new ArrayList<Attribute>(1);
		// With a null attribute name, Header has no attributes.
		if (headerAttributeName != null)
				atts.add(eventFactory.createAttribute(headerAttributeName, headerAttributeValue));
		XMLEvent header = createStartElement("Header", atts.iterator());
		xml.add(createNewLine());
		xml.add(syriRa);
		xml.add(pvm);
		xml.add(header);
		xml.add(createNewLine());
		xml.add(createTabs(1));
		return xml;
	}
	private List<XMLEvent> startFile() {
		List<XMLEvent> xml = new LinkedList<XMLEvent>();
		// The returned list must accept add(), because two attributes are appended to it.
		List<Attribute> atts = fileAsAttributes(file);
		atts.add(eventFactory.createAttribute("encoding", "base64"));
		// length is the raw byte count of the file, not the length of the base64 text.
		atts.add(eventFactory.createAttribute("length", String.valueOf(file.length())));
		StartElement start = createStartElement("file", atts.iterator());
		xml.add(start);
		LOG.info("Reading " + file.getPath() + 
				" (total size: " + file.length() + ")" + 
				" using blocks of " + blockSize + " bytes.");

		return xml;
	}
	
	private List<XMLEvent> endFile() {
		List<XMLEvent> xml = new LinkedList<XMLEvent>();
		EndElement end = createEndElement("file");
		xml.add(createNewLine());
		xml.add(end);

		return xml;
	}
	private List<XMLEvent> epilogue() {
		List<XMLEvent> xml = new LinkedList<XMLEvent>();
		// End elements of Head/PVM/SyriRa tree
		XMLEvent header = createEndElement("Header");
		xml.add(header);

		XMLEvent pvm = createEndElement("PVM");
		XMLEvent syriRa = createEndElement("SyriRa");
		xml.add(createNewLine());
		xml.add(createTabs(1));
		xml.add(pvm);
		xml.add(createNewLine());
		xml.add(syriRa);
		return xml;
	}
	/**
	 * An empty block, which is read only at end of file, produces no events, so no empty <block/>
	 * is written.
	 */
	private List<XMLEvent> nextBlockAsXML() throws IOException {
		List<XMLEvent> xml = new LinkedList<XMLEvent>();
		String blockData = createBlock();
		
		if (!blockData.isEmpty()) {
			// Start element block
			XMLEvent blockStart = createStartElement("block",null);
			// Characters
			XMLEvent text = eventFactory.createCharacters(blockData);
			// End element block
			XMLEvent blockEnd = createEndElement("block");
			xml.add(createNewLine());
			xml.add(createTabs(2));
			xml.add(blockStart);
			xml.add(text);
			xml.add(blockEnd);
		}
		return xml;
	}
	
	private XMLEvent createNewLine() {
		return eventFactory.createCharacters("\n");
	}
	private XMLEvent createTabs(int n) {
		return eventFactory.createCharacters(StringUtils.repeat("\t",n));
	}
	private EndElement createEndElement(String tag) {
		QName name = new QName(tag);
		return eventFactory.createEndElement(name,null);
	}
	private StartElement createStartElement(String tag, Iterator<? extends Attribute> attributes) {
		QName name = new QName(tag);
		return eventFactory.createStartElement(name,attributes,null);
	}
	
	/**
	 * Each block is encoded on its own, so every block must be decoded separately. 524288 is not a
	 * multiple of 3 (remainder 2), so a full block ends in base64 padding, and concatenating the
	 * block texts does not give valid base64.
	 */
	private String createBlock() throws IOException {
		/*
		 * Gradually extract data from the original file until the blockSize
		 * is reached, then encode in base64.
		 * Base64 will have aprox. 4/3 size of the original.
		 */
		ByteArrayOutputStream buf=new ByteArrayOutputStream( ((int) (blockSize/3))  * 4);
		Base64OutputStream base64 = new Base64OutputStream(buf);
		
		int read = 0;
		long blockContent = 0;
		// Reads in chunks of 65536 bytes, capped at blockSize. blockSize must be positive: with 0
		// the loop never reads, read stays 0 and end of file is never flagged.
		int n = 64 << 10; // 64 KB
		if (n>blockSize) n=(int)blockSize; // ..except if block size is smaller..
		
		LOG.trace("Reading block of " + blockSize
				+ " bytes using buffersize " + n);
		byte[] bytes = new byte[n]; 
		while (blockContent < blockSize 
				&& (read = in.read(bytes)) != -1) {
			LOG.trace("Read " + read + " bytes using buffersize " + n);
			base64.write(bytes, 0, read);
			blockContent += read;
			// Shrinking the array makes the last read stop exactly at blockSize. With blockSize
			// 100000, the first read of 65536 leaves 34464, so the next array has 34464 bytes.
			// Every block but the last then holds exactly blockSize bytes.
			if (blockSize-blockContent < bytes.length) {
				// Last byte array maybe smaller
				n = (int)(blockSize-blockContent);
				bytes = new byte[n];
			}
		}		
		// End of file is seen only when a read returns -1. If the loop stops because the block is
		// full, the next call reads nothing, returns "" and sets the flag.
		if (read==-1) {
			endOfFileReached =true;
		}
		LOG.debug("Read one Block containing " + blockContent + " bytes " +
				"(size limit " + blockSize + ")");
		// Closing writes the final padded base64 group into buf, so it must come before
		// toString(). The default Base64OutputStream output is split into lines.
		base64.close();
		return buf.toString();
	}

	@Override
	public XMLEvent peek() throws XMLStreamException {
		// Since the fillBuffer isn't synced, rebuffer every time the buffer
		// runs out and the last block has not been processed yet.
		if (buffer != null && buffer.size() == 0) {
			fillBuffer();			
		}
		return super.peek();
	}

	// Always returns null.
	@Override
	public Object getProperty(String name) throws IllegalArgumentException {
		return null;
	}
	
	/**
	 * This instance works as a configured factory. Each input file gets a fresh reader with its
	 * own stream, event factory and end-of-file state, and only the settings are copied.
	 */
	@Override
	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker)
			throws Exception {
		LOG.info("Creating a reader for " + input.getPath());
		SingleFileXMLEventReader reader = new SingleFileXMLEventReader();
		reader.setInputFile(input);
		// Make sure reader has the properties of the factory
		reader.setBlockSize(blockSize);
		reader.setHeaderAttributeName(headerAttributeName);
		reader.setHeaderAttributeValue(headerAttributeValue);
		return reader;
	}
}
