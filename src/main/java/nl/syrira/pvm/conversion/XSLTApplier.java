package nl.syrira.pvm.conversion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.syrira.pvm.xml.ZorgTTPXMLInputFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Transforms the input using the XSLT specified. Note: the xslt transformer will
 * be reused. Every transformation is done as specified in the given xslt file.
 * Injectable elements:
 * 
 * <ul>
 * <li><b>outputCharSet</b>: Name of Character Set used for the output of the
 * transform (default: UTF-8)</li>
 * <li><b>workingDirService</b> Dir for temporary files, used for intermediate
 * results and in postTransformFactory case for the xslt result itself</li>
 * </ul>
 * <p>
 * Notes: The sub factories get the progresstracker passed on by the parameter
 * tracker.
 */
public class XSLTApplier implements ZorgTTPXMLInputFactory {
	private static Log LOG = LogFactory.getLog(XSLTApplier.class);
	/**
	 * Static, so thread names stay unique across all instances.
	 */
	private static AtomicInteger THREADS_CREATED = new AtomicInteger(0);

	private String XSLTFile; /* The file path of the transform */
	private String outputCharSet = "UTF-8";
	private String inputCharSet = null; // To be determined from the file.
	private Map<String,Object> xsltParameters = null;
	private String filenameParamLabel = "pvmInputFilename"; // Label of xslt param carrying the filename 
	private ZorgTTPXMLInputFactory preTransformFactory = null; // The factory used before the xslt transform
	private ZorgTTPXMLInputFactory postTransformFactory = null; // The factory used after the xslt transform
	
	private WorkingDirService workingDirService; // DefaultWorkingDirService
	private ITranslator translator; // Used for user messages

	private TransformerFactory transformerFactory;
	private Transformer transformer;
	
	/* The buffer size of the pipe between the transform and the reader (64K). */
	private int bufferSize = 64<<10;
	
	/**
	 * 	Executor service used to transform the xml in a separate thread.
	 */
	private ExecutorService executor 
			= Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					// Delegates so that every pool thread gets a numbered name, the daemon flag
					// and the caller's exception handler.
					return XSLTApplier.this.newThread(r);
				}	
			});

	@Override
	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker)
			throws Exception {
		// Compiles the XSLT first, so a missing or unreadable stylesheet fails before temporary
		// files or pipes are created.
		if (getTransformer() != null) {
			LOG.debug("Config okay: " + XSLTFile + " found");
		}

		// Determine the charset of the file to be transformed.
		inputCharSet = getXMLFileEncoding(input);
		if (inputCharSet == null) {
			inputCharSet = Charset.defaultCharset().displayName();
		}

		// If the source for the XSLT transform is provided
		// by a different ZorgTTPXMLInputFactory (which uses a file as an
		// intermediate storage for XML data), use preTransformFactory
		// to create the file with the XML to be transformed.
		File pre = null;
		if (preTransformFactory == null) {
			pre = input;
		} else {
			// pre is the File used as input for the actual
			// xslt transform.
			pre = runPreTransformFactory(input,tracker);
		}
		// Prepare progress reporting for transformation, the default isn't precise.
		if (tracker != null ) {
			tracker.setDeterministic(false);
			tracker.setMessage(MessageFormat.format(translator.getText("xsltApplier.transforming"), XSLTFile));
		}
		
		// The input for further processing is either the PipedInputStream or a file
		// File can be created here.
		File xslResultsFile = null;
		// The pipe is connected before the transform starts. It must be read on a different thread
		// from the one writing, otherwise the writer blocks once bufferSize bytes are buffered.
		// That is why the transform runs on the executor.
		PipedInputStream in = new PipedInputStream(bufferSize);
		PipedOutputStream out = new PipedOutputStream(in);
		Writer outWriter = new OutputStreamWriter(out, outputCharSet);
		submitTransformTask(pre, getTransformer(), outWriter);
		// Asynchronously transforms as long as in is not closed
		// Create file if post transform factory is present or store in memory.
		if (postTransformFactory == null) {
			LOG.debug("XML remains in memory..");
			return createXMLEventReader(in); // write to in, continue with that.
		} else {
			LOG.debug("Storing to file...");
			// Reading the pipe here consumes the transform's output as it is produced. If pre has
			// no parent directory and there is no working dir, the temporary file goes to the
			// default temp directory.
			xslResultsFile = storedResult(in, null, pre.getParentFile(), outputCharSet);
			/*  Part of the transform is done - this is the end of it. */
			if (tracker != null) {
				// storedResult() returns only after the transform closes the pipe, so the
				// transform part is complete at this point.
				tracker.setDeterministic(true);
				tracker.setMaxProgress(1);
				tracker.setProgress(1);
			}
			// Send xslt to the postTransformFactory to take care of the rest..
			LOG.debug("postTransformFactory takes it from here.");
			return postTransformFactory.createXMLEventReader(xslResultsFile,tracker);
		}
	}

	/**
	 * Get the XSLT file at the given path as a source.
	 * 
	 * @return Source (StreamSource)
	 * @throws Exception if the file does not exist or cannot be read
	 */
	protected Source getXSLTasSource(String path) throws Exception {
		File xslt = new File(path);
		// Gives a FileNotFoundException naming the path, instead of a transformer error.
		if (xslt.exists() && xslt.canRead()) {
			return new StreamSource(xslt);
		} else {
			throw new FileNotFoundException(path);
		}
	}

	protected TransformerFactory getTransformerFactory() {
		if (transformerFactory == null) {
			transformerFactory = TransformerFactory.newInstance();
		}
		return transformerFactory;
	}

	protected void setTransformer(Transformer transformer) {
		this.transformer = transformer;
	}
	
	/**
	 * Get Transformer, create if not yet initialised.
	 * 
	 * @return Transformer to be used in the transform.
	 * @throws Exception 
	 */
	protected synchronized Transformer getTransformer() throws Exception {
		if (transformer == null) {
			TransformerFactory factory = getTransformerFactory();
			Source source = getXSLTasSource(XSLTFile);
			setTransformer(factory.newTransformer(source));
		}
		return transformer;
	}

	/**
	 * Returns null when the file is missing, cannot be parsed as XML, or has no known encoding.
	 */
	private String getXMLFileEncoding(File xmlFile) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(xmlFile);
			XMLInputFactory factory = createXMLInputFactory();
			XMLStreamReader streamReader = factory.createXMLStreamReader(fis);
			return streamReader.getEncoding();
		} catch (XMLStreamException e) {
			LOG.debug("Could not determine xml file encoding.",e);
			return null;
		} catch (FileNotFoundException e) {
			LOG.debug("Could not determine xml file encoding.",e);
			return null;
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * Copies the pre-transform events to a temporary "pvm-0-" file in outputCharSet. If the
	 * factory returns null, the file is left empty.
	 */
	private File runPreTransformFactory(File input, ProgressTracker tracker) throws Exception {

		//creates the new file for the pre transform stored data
		File pre = createTemporaryFile("pvm-0-", ".xml", input.getParentFile());

		//Writes the result to the new file.
		BufferedWriter outWriter = new BufferedWriter(
				new OutputStreamWriter(
						new BufferedOutputStream(new FileOutputStream(pre)),
						outputCharSet)
				);
		try {
			XMLEventReader r = preTransformFactory.createXMLEventReader(
					input, tracker);
			if (r != null) {
				// Because the file might require up to one entire transform to complete, advise a nondeterministic progress display
				if (tracker != null) {
					tracker.setDeterministic(false);
					tracker.setMessage(translator.getText("xsltApplier.storingXML"));
				}
				XMLEventWriter events = XMLOutputFactory.newInstance().createXMLEventWriter(outWriter);
				while (r.hasNext()) {
					events.add(r.nextEvent());
				}
				events.flush();
				r.close(); // close processes to cleanup resources
			}

		} finally {
			// Closing flushes the buffered writers, so the file is complete before the transform
			// reads it. This happens even when copying fails.
			outWriter.close();
		}
		return pre;
	}
	/**
	 * Extrapolates the progress from the initial percentage and the time 
	 * passed.
	 */
	static class ElapsedTimeProgressReporter {
		/**
		 * Whole seconds since the current scale started. rescale() resets it.
		 */
		long start; // in s
		int index=0;
		long[] total = { 60, 120, 300, 900 }; // in s
		double todo = 1.0, nextRescale = 0.5;
		
		public ElapsedTimeProgressReporter() {
			this(System.currentTimeMillis());
		}
		public ElapsedTimeProgressReporter(long startInMillis) {
			this.start = startInMillis / 1000;
		}
		long elapsedSeconds(long nowMillis) {
			return nowMillis / 1000 - start;
		}
		public void rescale(double currentProgress) {
			// extrapolation is too inaccurate if there's not enough progress
			// ignore it if we're not far enough
			if (currentProgress>=nextRescale) {
				double remaining = 1.0-currentProgress;
				index++; // jump to the next slot on the time autoscale
				// Past the last slot the index stays put and the slot doubles on every rescale:
				// 900, 1800, 3600 and so on.
				if (index == total.length) {
					// overflow!
					index--;
					total[index] *= 2;
				}
				todo = remaining;
				start = System.currentTimeMillis() / 1000;
				
				/* Each rescale moves the next rescale point halfway
				 * towards 1.
				 */
				nextRescale = (nextRescale+1.0)/2.0;
			}
		}
		public float progress() {
			double r = 1.0-todo + todo*elapsedSeconds(System.currentTimeMillis())/total[index];
			rescale(r);
			return (float) r;
		}
		public String toString() {
			return "progress=" + progress() + "/" + total[index] + "@" + nextRescale;
		}
	}

	private XMLEventReader createXMLEventReader(PipedInputStream in)
			throws XMLStreamException {

		InputStream is = new BufferedInputStream(in);
		XMLInputFactory factory = createXMLInputFactory();
		// XML comments are dropped from the transform output before any consumer sees them.
		XMLEventReader delegate = factory.createXMLEventReader(is);

		/* Pass delegate reader without XML comments */
		delegate = factory.createFilteredReader(delegate,
				new CommentFilter());
		// The total size of 1.0 is never used for progress, because the override below answers the
		// progress property from elapsed time.
		return new ProgressReportingXMLEventReader(delegate, (float)1.0) {
			private ElapsedTimeProgressReporter time = new ElapsedTimeProgressReporter();
			public Object getProperty(String name) throws IllegalArgumentException {
				if ("nl.dorvolio.syrira.pvm.xml.reader.progress".equals(name)) {
					return time.progress();
				}
				return super.getProperty(name);
			}
		};
	}

	
	private static XMLInputFactory createXMLInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Applies both to the encoding probe and to reading the transform output.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	/**
	 * A namespace-aware SAX parser with external entities turned off. The input is passed by URI,
	 * so the parser detects the encoding itself and resolves relative references against the
	 * file's location.
	 */
	static Source createInputSource(File inputFile) throws TransformerException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			XMLReader reader = spf.newSAXParser().getXMLReader();
			try {
				// This feature is parser-specific. Parsers that lack it only log at debug level
				// and continue.
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
				LOG.debug("Parser does not support disabling external DTD loading.", e);
			}
			return new SAXSource(reader, new InputSource(inputFile.toURI().toString()));
		} catch (ParserConfigurationException | SAXException e) {
			throw new TransformerException(e);
		}
	}

	/**
	 * Put contents of result into a working file (if outputFile==null, use folder
	 * to create the file)
	 * 
	 * @param result The result
	 * @param outputFile The file
	 * @param folder
	 * @param outputCharSet The outputCharSet
	 * @return File
	 * @throws IOException
	 */
	private File storedResult(InputStream result, File outputFile, File folder,
			String outputCharSet) throws IOException {
		File xsltResultFile = (outputFile != null) ? outputFile
				: createTemporaryFile("pvm-1-", ".xml", folder);
		Writer outWriter = new OutputStreamWriter(
				new BufferedOutputStream(new FileOutputStream(xsltResultFile)),
				outputCharSet);
		try {
			// Decodes the piped bytes with the same charset the transform's writer used. This call
			// blocks until the transform closes the pipe.
			IOUtils.copy(result, outWriter, outputCharSet);
		} finally {
			outWriter.close();
		}
		return xsltResultFile;
	}

	private void submitTransformTask(final File inputFile, final Transformer transformer, final Writer outWriter) {

		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					XSLTApplier.this.transform(inputFile, transformer, outWriter);
				} catch (Exception e) {
					// Closing the writer ends the pipe, so the reader gets end of stream instead
					// of waiting forever. The rethrown exception goes to the thread's
					// uncaught-exception handler.
					IOUtils.closeQuietly(outWriter);
					throw new RuntimeException(e);
				}
			}	

		};
		
		executor.execute(r);
		
		LOG.debug("Transformation is started, we continue with its results " +
				"as soon as they become available.");
	}

	private Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.setName("xsltApplier-" + THREADS_CREATED.incrementAndGet());
		// Daemon, so a transform that is still running does not keep the JVM alive.
		t.setDaemon(true);
		// Takes the handler of the thread that triggers creation of the pool thread, usually the
		// caller of createXMLEventReader.
		Thread.UncaughtExceptionHandler exceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
		if (exceptionHandler != null) {
			t.setUncaughtExceptionHandler(exceptionHandler );
		}
		return t;
	}
	
	/**
	 * Read input file using transformer using streams.
	 * 
	 * @param inputFile
	 *            Input file to read from
	 * @param transformer
	 *            Transformer
	 * @param outWriter
	 *            Out, result
	 * @throws TransformerException
	 * @throws IOException
	 */
	protected void transform(File inputFile, Transformer transformer, Writer outWriter)
			throws TransformerException, IOException {
		LOG.debug("Applying " + transformer.toString());

		Result outputTarget = new StreamResult(outWriter);
		Source streamSource = createInputSource(inputFile);

		/*
		 * we must sync the setParameter / transform pair, because the
		 * transformer may be used by more than one thread concurrently.
		 */
		synchronized (transformer) {
			try {
				transformer.clearParameters();
				applyXsltParameters(transformer, filenameParamLabel, inputFile.getName(), xsltParameters);
				transformer.transform(streamSource, outputTarget);
				outWriter.flush();
			} finally {
				// Closing the writer signals end of stream to the reading side. reset() clears
				// parameters so the shared transformer starts clean for the next file.
				outWriter.close();
				transformer.reset();
			}
		}
	}

	/**
	 * Set required parameters for the transformer. The Parameter containing the PVM filename for a statement is always there.
	 * You can add more xslt parameters.
	 * @param transformer	
	 * @param paramLabel if not set the label of the parameter for the filename is not set.
	 * @param inputFilename if not set the value of the parameter for the filename is not set.
	 * @param parameters Map with other XSLT parameters (name and value) to be set.
	 */
	protected void applyXsltParameters(Transformer transformer, String paramLabel, String inputFilename,
			Map<String,Object> parameters) {
		// The filename parameter is passed only when both the label and the name are non-null.
		// Setting the label to null turns it off.
		if (paramLabel != null && inputFilename != null) {
			transformer.setParameter(paramLabel, inputFilename);
		}
		if (parameters != null) {
			for (Map.Entry<String,Object> e : parameters.entrySet()) {
				transformer.setParameter(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Create a temporary file in the working directory, or in the suggested
	 * directory if there is none.
	 * 
	 * @param prefix
	 *            File name prefix
	 * @param suffix
	 *            File name suffix
	 * @param dirSuggestion
	 *            Directory used when no working directory is available
	 * @return Newly created file
	 * @throws IOException
	 */
	protected File createTemporaryFile(String prefix, String suffix, File dirSuggestion)
			throws IOException {
		
		File parent = dirSuggestion;
		
		try {
			if (workingDirService != null) {
				parent = workingDirService.getWorkingDir();
			}
		} catch (TechErrorException e) {
			LOG.warn("Ignoring exception while getting the workingDir", e);
		}
		File tmpFile = File.createTempFile(prefix, suffix, parent);
		// Files are removed only when the JVM exits, so they pile up in a long-running process.
		tmpFile.deleteOnExit();
		return tmpFile;
	}

	/**
	 * @param file
	 *            Path of the XSLT transform file
	 */
	public void setXSLTFile(String file) {
		this.XSLTFile = file;
	}

	/**
	 * @param preTransformFactory Factory used before the xslt transform
	 */
	public void setPreTransformFactory(ZorgTTPXMLInputFactory preTransformFactory) {
		this.preTransformFactory = preTransformFactory;
	}
	/**
	 * @param postTransformFactory Factory used after the xslt transform
	 */
	public void setPostTransformFactory(ZorgTTPXMLInputFactory postTransformFactory) {
		this.postTransformFactory = postTransformFactory;
	}

	/**
	 * @param outputCharSet encoding used for the output, e.g. UTF-8
	 */
	public void setOutputCharSet(String outputCharSet) {
		this.outputCharSet = outputCharSet;
	}

	public String getOutputCharSet() {
		return outputCharSet;
	}
	/**
	 * @param workingDirService
	 *            Service that can return the working dir for temporary files
	 */
	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}

	/**
	 * @param translator
	 *            Translator for user messages
	 */
	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}
	
	/**
	 * @param filenameParamLabel Label of the xslt parameter carrying the filename.
	 */
	public void setFilenameParamLabel(String filenameParamLabel) {
		this.filenameParamLabel = filenameParamLabel;
	}
	/**
	 * @param xsltParameters Specification of the xsltParameters used. 
	 */
	public void setXsltParameters(Map<String, Object> xsltParameters) {
		this.xsltParameters = xsltParameters;
	}
	/**
	 * Inject bufferSize used for pipe.
	 * @param bufferSize The new buffer size
	 */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
	/**
	 * @param executor Custom executor used to run the transformation.
	 */
	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}
	/** Inject a transformer factory */
	public void setTransformerFactory(TransformerFactory transformerFactory) {
		this.transformerFactory = transformerFactory;
	}
	
	// Not supported; only logs a warning.
	@Deprecated
	public void setReplaceValues(Map<String,String> replaceValues) {
		LOG.warn("replaceValues is not supported");
	}
	
	// Not supported; logs a warning and returns null.
	@Deprecated
	public Map<String,String> getReplaceValues() {
		LOG.warn("replaceValues is not supported");
		return null;
	}

	/**
	 * Custom Filter to get rid of the XML comments
	 */
	static class CommentFilter implements EventFilter {
		@Override
		public boolean accept(XMLEvent event) {
			if (event.getEventType() != XMLStreamConstants.COMMENT) {
				return true;
			} else {
				return false;
			}
		}
	}
	/**
	 * An event reader that is able to display some basic progress (how far did we get). This is done by returning a number in the range (0,1) where 0 means nothing and 1 means finish.
	 */
	static class ProgressReportingXMLEventReader extends EventReaderDelegate {
		/**
		 * With this default, progress stays near 0 until a real size is given.
		 */
		private float totalFileSize = Float.MAX_VALUE; // The size used to calculate the % done
		
		/**
		 * Construct using reader and total file size
		 * @param reader The EventReader from which events are read
		 * @param totalFileSize The size used to calculate the progress
		 */
		public ProgressReportingXMLEventReader(XMLEventReader reader,
				float totalFileSize) {
			super(reader);
			this.totalFileSize = totalFileSize;
		}
		/**
		 * Get property by using name. "nl.dorvolio.syrira.pvm.xml.reader.progress" is the name for a float in the interval (0,1) where 1 represents reader finished.
		 */
		@Override
		public Object getProperty(String name) throws IllegalArgumentException {
			if ("nl.dorvolio.syrira.pvm.xml.reader.progress".equals(name)) {
				return progress();
			}
			return super.getProperty(name);
		}
		
		/**
		 * Read last position and calculate progress using total file size.
		 * @return Position in the 0..1 interval (1 = reader is finished, 0 = reader could not report)
		 */
		private float progress() {
			XMLEventReader delegate = getParent();
			if (delegate == null) {
				return 0f;
			} else {
				XMLEvent nextEvent;
				try {
					// peek() does not consume, so asking for progress leaves the stream position
					// unchanged. When there are no more events, the result is 1.
					nextEvent = delegate.hasNext() ? delegate.peek() : null;
				} catch (XMLStreamException e) {
					LOG.debug(e.getMessage(),e);
					return 0f;
				}

				if (nextEvent == null)
					return 1f;
				// Example: offset 250000 with a total of 1000000 gives 0.25. A location without a
				// known offset returns -1, which gives a negative value.
				return 1f * nextEvent.getLocation().getCharacterOffset() / totalFileSize;
			}
		}
	}
}
