package nl.syrira.pvm.xml.route;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.syrira.pvm.xml.ZorgTTPXMLInputFactory;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.log4j.Logger;

public class AllFilesInZipInputFactory implements ZorgTTPXMLInputFactory {
	/**
	 * Sorts files by size, biggest first.
	 */
	public static class ReverseSize implements Comparator<File> {
		@Override
		public int compare(File first, File second) {
			long s1 = 0, s2 = 0;
			if (first.isFile()) {
				s1 = first.length();
			}
			if (second.isFile()) {
				s2 = second.length();
			}
			// Long.signum keeps the order right where casting the long difference to int could
			// overflow. Non-files count as size 0 and sort last. Example: 3 and 10 bytes give
			// signum(10 - 3) = 1, so the 10-byte file comes first.
			return Long.signum(s2-s1);
		}
	}
	
	private static final Logger LOGGER = Logger.getLogger(AllFilesInZipInputFactory.class);
	private static final AtomicInteger THREAD_COUNTER = new AtomicInteger(0);
	
	private ITranslator translator;
	
	/** By default, we only read CSV files */
	private FileFilter filter = FileFilterUtils.suffixFileFilter(".csv", IOCase.INSENSITIVE);
	private InputFactorySelectionStrategy selection;
	private WorkingDirService workingDirService;

	private String charset = "UTF-8";
	/**
	 * 128<<10 is 131072 bytes, a 128 KiB pipe.
	 */
	private int bufferSize = 128<<10;
	private int splitThreshold = 5000;
	private XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newFactory();
	private XMLInputFactory xmlInputfactory = XMLInputFactory.newFactory();
	private Comparator<File> fileComparator = new ReverseSize();
	

	@Override
	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
		// A plain file stands for its whole folder: every sibling that passes the filter is
		// merged, not only this file.
		File folder = input.isDirectory() ? input : input.getParentFile();
		return createMergedSiblingsReader(folder, tracker);
	}
	
	private XMLEventReader createMergedSiblingsReader(final File folder, final ProgressTracker tracker) throws XMLStreamException {
		InputStream merged = null;
		final PendingExceptionThrower pendingExceptions = new PendingExceptionThrower();
		final ProgressData progressData = new ProgressData();

		// The merged document is written while it is being read.
		// Set up a pipe, give its writing end to a background 'write' thread, then
		// return a reader on the reading end of the pipe stream.
		try {
			// bufferSize is the pipe capacity in bytes. PipedInputStream rejects zero or less. It
			// must also hold the 10-byte gzip header written on the next line, or that write
			// blocks, because nothing reads yet.
			final PipedInputStream source = new PipedInputStream(bufferSize); 
			// GZIPOutputStream writes its header in its constructor, so the header is already in
			// the pipe when the GZIPInputStream constructor below reads it. The writing thread is
			// not started yet, so with no data in the pipe that read would block this thread for
			// good.
			final OutputStream out = new GZIPOutputStream(new PipedOutputStream(source));
			
			merged = new GZIPInputStream(source);
			createWritingThread(folder, out, pendingExceptions, tracker, progressData).start();
			LOGGER.debug("Writing thread started. Progress in "+progressData);
		} catch (IOException e) {
			LOGGER.error("Creating merged siblings reader failed: "+e.getMessage(), e);
			return null;
		}

		final XMLEventReader delegate = xmlInputfactory.createXMLEventReader(merged);
		final CloseHookedEventReader reader = new CloseHookedEventReader(delegate, pendingExceptions, progressData);
		// Closing the reading end of the pipe also stops a writing thread that waits for room in it.
		reader.setSource(merged);
		return reader;
	}

	/**
	 * Creates the background writing 'thread': a thread that traverses the provided files
	 * and writes a merged XML file to the given outputStream.
	 * @param folder
	 * @param out
	 * @param pendingExceptions empty: gets populated with any exception that occurs 
	 * @return the initialized, but non-started thread.
	 */
	private Thread createWritingThread(final File folder, final OutputStream out,
									   final PendingExceptionThrower pendingExceptions,
									   final ProgressTracker tracker,
									   final ProgressData progressData) {
		Thread merger = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The catch blocks store the pending exception before the finally closes the pipe.
				// So by the time the reader sees the end of the data, the failure is already
				// recorded.
				try {
					writeMergedSiblings(folder, out, pendingExceptions, tracker, progressData);
				} catch (XMLStreamException e) {
					// Closing the reader will pick up the pending exception and re-throw it.
					pendingExceptions.setPending(e);
				} catch (Exception e) {
					// Must translate non-stream exceptions to stream exceptions.
					pendingExceptions.setPending(e);
				} finally {
					// Write any unwritten bufferred data to the pipe.
					// Closing the pipe from the writing side also tells the reading side 'no more data'.
					IOUtils.closeQuietly(out);
				}
			}
		});
		
		// A daemon thread does not keep the JVM alive if the returned reader is abandoned while
		// this thread waits on the pipe.
		merger.setDaemon(true);
		merger.setName("read-and-merge-"+THREAD_COUNTER.incrementAndGet());
		return merger;
	}

	private void writeMergedSiblings(final File folder, final OutputStream out, 
									 final PendingExceptionThrower pendingExceptions,
									 final ProgressTracker tracker,
									 final ProgressData progressData)
									 throws FileNotFoundException, XMLStreamException, FactoryConfigurationError {
		final List<SingleFileInput> files = scanFolder(folder, tracker);
		Writer charWriter = null;
		try {
			charWriter = new OutputStreamWriter(out, charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		LOGGER.info("Merging "+files.size()+" files...");
		progressData.fileCount = files.size();
		if (tracker != null) {
			tracker.setDeterministic(false);
			// translator must be set whenever a tracker is passed in.
			tracker.setMessage(String.format(translator.getText("allFiles.merging"), files.size()));
		}

		final XMLEventWriter writer = xmlOutputFactory.createXMLEventWriter(charWriter);
		try {
			mergeOrSplit(splitThreshold, writer, files, progressData);
		} catch (Throwable e) {
			// setPending keeps only the first exception. Storing the file's exception here makes
			// it, not the merge error rethrown below, the one the reader reports.
			if (pendingExceptions != null) {
				for (SingleFileInput input : files) {
					if (input.getException() != null) {
						// An exception occurred while reading this file, which presumably caused our mergeOrSplit to fail.
						// Pass the exception up the line...
						pendingExceptions.setPending(input.getException());
						LOGGER.error("Exception '"+input.getException().getMessage()+"' from reading file "+input.getFile()+" passed on...");
						break;
					}
				}
			}

			throw e;
		}
		// Failing files are skipped while the others are still merged, so a finished merge may
		// lack records. Passing the first file exception on makes closing the reader fail anyway.
		if (pendingExceptions != null) {
			for (SingleFileInput input : files) {
				if (input.getException() != null) {
					// An exception occurred while reading this file.
					// Pass the exception up the line...
					pendingExceptions.setPending(input.getException());
					LOGGER.error("Exception '"+input.getException().getMessage()+"' from reading file "+input.getFile()+" passed on...");
					break;
				}
			}
		}
	}
	
	private void mergeOrSplit(int threshold, XMLEventWriter writer, List<SingleFileInput> files, ProgressData progressData)
			throws XMLStreamException {
		
		if (files.size() <= threshold) {
			for (SingleFileInput file : files) {
				file.initializeReader();
			}
			try {
				// The prologue comes from the first file that has a reader.
				SingleFileInput first = files.get(0);
				for (int i = 1; first.reader == null && i < files.size(); i++) {
					first = files.get(i);
				}
				writePrologue(writer, first);
				writeHeader(writer, files);
				writeRecords(writer, files, progressData);
				writeEpilogue(writer, files);
			} finally {
				LOGGER.debug("Closing writer");
				writer.close();
				closeAll(files);
			}
			return;
		}
		
		LOGGER.info("Split threshold "+threshold+" exceeded with "+files.size()+" files");
		final List<SingleFileInput> temps = split(threshold, files, progressData);
		// The intermediate files are merged the same way, splitting again if there are still more
		// than threshold of them. A fresh ProgressData keeps their records from being counted a
		// second time in the reader's progress.
		mergeOrSplit(threshold, writer, temps, new ProgressData());
		for (SingleFileInput temp : temps) {
			if (temp.getException() != null) {
				// Its records are missing from the merge: fail it, as a failing input file does.
				throw new XMLStreamException("Reading intermediate file "+temp.getFile()+" failed", temp.getException());
			}
		}
	}
	
	/**
	 * When number of files exceeds maximal amount, this method should split the file list into sublists equal to or less then the max.
	 * Then create an intermediate file for each list
	 * and write the contents with writer.
	 * Each intermediate should be a valid PVM file, with a Header element and multiple Record elements.
	 * Strategy for this implementation: 
	 * 		grab first max files and write them, then grab next max & write, etc
	 * @param threshold
	 * @param files
	 * @param progressData
	 * @return The list of intermediate files written by this method.
	 * @throws XMLStreamException
	 */
	private List<SingleFileInput> split(int threshold, List<SingleFileInput> files, ProgressData progressData)
			throws XMLStreamException {
		final int fileCount = files.size();
		final List<SingleFileInput> temps = new ArrayList<>();
		// len is set at the end of each pass to the group's size, so i steps by threshold until
		// the last, shorter group. Example: 12000 files with threshold 5000 give groups of 5000,
		// 5000 and 2000, so three intermediate files.
		for (int i = 0, len; i < fileCount; i += len) {
			final List<SingleFileInput> group = files.subList(i, Math.min(i+threshold, fileCount));
			final IntermediateFile res = this.createIntermediateFile();
			LOGGER.info("Writing intermediate file...");
			try {
				// A group holds at most threshold files, and threshold is below fileCount. Passing
				// fileCount as the threshold therefore makes the nested call merge the group into
				// one intermediate file instead of splitting it again.
				mergeOrSplit(fileCount, res.getWriter(xmlOutputFactory, this.getCharset()), group, progressData);
			} finally {
				// Closing the output stream writes the gzip trailer. XMLEventWriter.close in
				// mergeOrSplit leaves the underlying stream open, so without this the file cannot
				// be read back as complete gzip data.
				res.closeWriter();
			}
			temps.add(res);
			len = group.size();
		}
		return temps;
	}
	
	private IntermediateFile createIntermediateFile() {
		File temp = null;
		try {
			if (this.workingDirService != null) { temp = workingDirService.getWorkingDir(); }
		} catch(TechErrorException tee) {
			LOGGER.error("Crap!", tee);
		}
		// With no working dir service, or when it fails, createTempFile gets a null folder and
		// uses the system temporary directory.
		return new IntermediateFile(temp, this.xmlInputfactory);
	}

	private void closeAll(final List<SingleFileInput> files) {
		for (SingleFileInput input : files) {
			try {
				input.close();
			} catch (XMLStreamException e) {
				// A close failure is stored on the input, so the checks after the merge still fail
				// the read.
				input.setException(e);
				LOGGER.error("Closing "+input.getFile()+"'s reader failed", e);
			}
		}
		LOGGER.debug("Closed "+files.size()+" input files' readers");
	}

	private List<SingleFileInput> scanFolder(final File folder, final ProgressTracker tracker) throws FileNotFoundException {
		// listFiles returns null when the folder is not a directory or cannot be read. That also
		// ends as a FileNotFoundException.
		File[] files = folder.listFiles(this.filter);
		if (files == null || files.length == 0) {
			throw new FileNotFoundException("Directory listing result is empty.");
		}
		if (tracker != null) {
			tracker.setDeterministic(false);
			tracker.setMessage(String.format(translator.getText("allFiles.scanned"), files.length));
		}
		files = sortOrFilter(files, fileComparator);
		if (files == null || files.length == 0) {
			throw new FileNotFoundException("Filter result is empty.");
		}
		List<SingleFileInput> inputs = new ArrayList<>();
		for (File f : files) {
			SingleFileInput input = this.createFile(f);
			
			if (input != null) { inputs.add(input); }
		}
		if (inputs.isEmpty()) {
			throw new FileNotFoundException("No suitable input files in "+folder);
		}
		return inputs;
	}
	
	/** @return the files, ordered by cmp if one is given */
	protected File[] sortOrFilter(final File[] files, final Comparator<File> cmp) {
		// Arrays.asList is backed by the array, so sorting reorders the caller's array in place
		// and toArray fits back into it. Subclasses may override this to drop files; scanFolder
		// rejects a null or empty result.
		final List<File> list = Arrays.asList(files);
		if (cmp != null) {
			Collections.sort(list, cmp);
		}
		return list.toArray(files);
	}
	
	private SingleFileInput createFile(File inputfile) {
		// selection must be set before use. Files for which it returns no factory are left out of
		// the merge.
		ZorgTTPXMLInputFactory factory = this.selection.selectInputFactory(inputfile);
		if (factory == null) {
			return null;
		}
		SingleFileInput input = new SingleFileInput();
		input.file = inputfile;
		input.factory = factory;
		return input;
	}

	private boolean writeEpilogue(XMLEventWriter writer, List<SingleFileInput> files) throws XMLStreamException {
		for (SingleFileInput file : files) {
			if (writeEpilogue(writer, file)) {
				LOGGER.debug("Epilogue from "+file.getFile());
				return true;
			}
			LOGGER.debug("No epilogue from "+file.getFile());
		}
		return false;
	}

	private boolean writeEpilogue(XMLEventWriter writer, SingleFileInput first) throws XMLStreamException {
		final StringBuilder buf = new StringBuilder("[Epilogue from "+first.getFile()+(first.getException() == null ? "" : first.getException().getMessage())+"]");
		// Counts end elements minus start elements among this file's remaining events. Those
		// events are written whether or not the result is 2; a false result makes the list version
		// try the next file.
		int endElementCount = 0;
		try {
			while (first.reader != null && first.reader.hasNext()) {
				final XMLEvent event = first.reader.nextEvent();
				buf.append(event.toString());
				
				writer.add(event);
				
				if (event.isEndElement()) {
					endElementCount++;
				}
				if (event.isStartElement()) {
					endElementCount--;
				}
			}
			writer.flush(); 
			return endElementCount == 2;
		} finally {
			LOGGER.debug(buf.toString());
		}
	}

	private void writeRecords(XMLEventWriter writer, List<SingleFileInput> files, ProgressData progressData) {
		long recordCount = 0;
		int exceptionCount = 0;
		for (SingleFileInput file : files) {
			LOGGER.debug("Writing records from file "+file.getFile().getName()+" "+progressData);
			try {
				// A record is written only after its whole subtree was read. A read failure inside
				// a record leaves no half record in the output. The file's remaining records are
				// dropped, and the next file continues.
				while (file.hasNextRecord()) {
					// When only whitespace or other non-Record content is left before the end of
					// PVM, hasNextRecord still returns true and nextRecord returns an empty list.
					// Only non-empty records are counted.
					if (copyAll(file.nextRecord(), writer) > 0) {
						recordCount++;
						progressData.filesRecordCount++;
					}
				}
			} catch (XMLStreamException | RuntimeException e) {
				// Don't stop because of an exception in one file, just record it.
				file.setException(e);
				exceptionCount++;
				LOGGER.warn("File "+file.getFile().getName()+": caught exception ("+e.getMessage()+")");
			}
			progressData.filesDone++;
		}
		LOGGER.info("Wrote "+recordCount+" records from "+files.size()+" files"+
					(exceptionCount == 0 ? "." : ", "+exceptionCount+" exceptions")+" "+progressData);
	}
	
	/**
	 * All headers are folded into one Header element. The first keeps its start element, later
	 * ones lose theirs, and each end element is held back so that only the last is written.
	 * Example: <Header><A/></Header> and <Header><B/></Header> give <Header><A/><B/></Header>.
	 */
	private void writeHeader(XMLEventWriter writer, List<SingleFileInput> files) {
		boolean headerOpen = false;
		XMLEvent lastClose = null;
		SingleFileInput closingFile = null;
		
		for (SingleFileInput file : files) {
			try {
				List<XMLEvent> header = file.getHeader();
				
				if (header.size() == 0) { continue; }
				
				if (headerOpen) {
					// We're already in the middle of a Header,
					// so drop this header's start element.
					header.remove(0);
				} else {
					headerOpen = true;
				}
				// Hold back the end element; only the last one is written.
				closingFile = file;
				lastClose = header.remove(header.size()-1);
				
				copyAll(header, writer);
				
			} catch (XMLStreamException e) {
				file.setException(e);
			}
		}
		
		if (headerOpen && lastClose != null) {
			try { 
				writer.add(lastClose);
			} catch (XMLStreamException e) {
				closingFile.setException(e);
			}
			lastClose = null;
		}
	}

	/**
	 * Copies everything up to and including the PVM start element, from this one file only. For
	 * the other files, getHeader skips these events.
	 */
	private void writePrologue(XMLEventWriter writer, SingleFileInput first) throws XMLStreamException {
		// Copy the Prologue before the first child of PVM.
		XMLEvent event = null;
		while (first.reader.hasNext()) {
			writer.add(event = first.reader.nextEvent());
			if (isStart(event, "PVM")) {
				break;
			}
		}		
	}

	private int copyAll(List<XMLEvent> list, XMLEventWriter w) throws XMLStreamException {
		int count = 0;
		for (XMLEvent event : list) {
			w.add(event);
			count++;
		}
		return count;
	}

	public void setWorkingDirService(WorkingDirService service) {
		this.workingDirService = service;
	}
	
	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}
	
	public void setSelection(final InputFactorySelectionStrategy selection) {
		this.selection = selection;
	}
	
	public void setCharset(final String charset) {
		this.charset = charset;
	}
	
	public String getCharset() {
		return this.charset;
	}
	
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
	
	/**
	 * Must be at least 2. With 0 every group in split is empty and its loop never advances. With 1
	 * each pass yields as many intermediate files as inputs, so the recursion in mergeOrSplit
	 * never ends.
	 */
	public void setSplitThreshold(int splitThreshold) {
		this.splitThreshold = splitThreshold;
	}
	
	public void setFileComparator(Comparator<File> cmp) {
		this.fileComparator = cmp;
	}

	private static class ProgressData {
        // Nice bunch of volatiles, look out for those muuuurky readahead days...
		volatile long readersRecordCount=0;
		volatile int filesDone=0;
		/**
		 * Starts at 1, so percentageComplete never divides by zero before the writing thread sets
		 * the real count.
		 */
		volatile int fileCount=1;
		volatile long filesRecordCount=0;

		public float percentageComplete() {
			// A fraction, not a percentage: records the reader has seen over records written,
			// scaled by files done over all files. Example: 50 of 100 records read with 2 of 4
			// files done gives 0.5 * 2 / 4 = 0.25.
			double perc = (filesRecordCount == 0 ? 0 : readersRecordCount*1.0/filesRecordCount);
			perc = perc * filesDone / fileCount;
			return (float) perc;
		}
		
		public String toString() {
			return getClass().getSimpleName()+"@"+Integer.toHexString(hashCode())+": "+percentageComplete() +
					" r:"+readersRecordCount+"/"+filesRecordCount +
					" f:"+filesDone+"/"+fileCount;
		}
	}
	
	/**
	 * Holds exceptions that occur during the writing of the merged XML stream. These are passed on to
	 * the reading side of the pipe, such that the pipeline processing system receives an exception
	 * from the event reader.
	 */
	private static class PendingExceptionThrower implements CloseHook {
		private volatile XMLStreamException pending;
		
		public PendingExceptionThrower() {
			pending = null;
		}
		
		/** Keeps the first pending exception: the one from an input file that made the merge fail. */
		public void setPending(final XMLStreamException pending) {
			if (this.pending == null) {
				this.pending = pending;
			}
		}

		public void setPending(final Exception exception) {
			if (this.pending != null) {
				return;
			}
			LOGGER.debug("Storing current "+exception.getClass().getSimpleName()+" as pending: "+exception.getMessage(), exception);
			this.pending = new XMLStreamException("Wrapped Exception: "+exception.getMessage(), exception);
		}
		
		private void throwPendingExceptions() throws XMLStreamException {
			if (this.pending != null) {
				throw this.pending;
			}
		}
		
		@Override
		public void beforeDelegateClose(XMLEventReader r) throws XMLStreamException {
			// Pending exceptions are only thrown after the delegate is closed.
		}
		
		@Override
		public void afterDelegateClose(XMLEventReader r) throws XMLStreamException {
			// Our chance to throw any pending exceptions.
			this.throwPendingExceptions();
		}
	}

	/** What to do before and after a delegate reader is closed */
	public static interface CloseHook {
		public void beforeDelegateClose(XMLEventReader reader) throws XMLStreamException;

		public void afterDelegateClose(XMLEventReader reader) throws XMLStreamException;
	}
	
	/**
	 * By putting an EventReader in the delegate, any close actions may be added
	 * around the close of the delegate.
	 */
	private static class CloseHookedEventReader implements XMLEventReader {
		private XMLEventReader delegate = null;
		private CloseHook closeHook = null;
		private ProgressData progressData;
		private InputStream source = null;

		public CloseHookedEventReader() {
			super();
		}
		
		public CloseHookedEventReader(XMLEventReader delegate, CloseHook closehook, ProgressData progressData) {
			this();
			this.setDelegate(delegate);
			this.setCloseHook(closehook);
			this.setProgressData(progressData);
		}
		
		public void setDelegate(XMLEventReader delegate) {
			this.delegate = delegate;
		}
		
		public void setCloseHook(CloseHook closeHook) {
			this.closeHook = closeHook;
		}
		
		public void setProgressData(ProgressData data) {
			this.progressData = data;
		}
		
		public void setSource(InputStream source) {
			this.source = source;
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public XMLEvent nextEvent() throws XMLStreamException {
			final XMLEvent nextEvent = delegate.nextEvent();
			if (progressData != null && isStart(nextEvent, "Record")) {
				progressData.readersRecordCount++;
			}
			return nextEvent;
		}

		public XMLEvent peek() throws XMLStreamException {
			return delegate.peek();
		}

		public Object next() {
			return delegate.next();
		}

		public String getElementText() throws XMLStreamException {
			return delegate.getElementText();
		}

		public void remove() {
			delegate.remove();
		}

		public XMLEvent nextTag() throws XMLStreamException {
			return delegate.nextTag();
		}

		public Object getProperty(String name) throws IllegalArgumentException {
			// Consumers get the progress fraction as a Float through this property name.
			if (this.progressData != null && "nl.dorvolio.syrira.pvm.xml.reader.progress".equals(name)) {
				return this.progressData.percentageComplete();
			}
			return delegate.getProperty(name);
		}

		public void close() throws XMLStreamException {
			// Errors are kept by slot, so the delegate's close error is thrown first, then the
			// before-hook's, then the after-hook's, which carries the writing thread's pending
			// exception. The source is closed in every case before any of them is thrown.
			XMLStreamException[] errors = new XMLStreamException[3];
			
			try {
				closeHook.beforeDelegateClose(delegate);
			} catch (XMLStreamException e) {
				errors[1] = e;
			}

			try {
				delegate.close();
			} catch (XMLStreamException e) {
				errors[0] = e;
			}

			try {
				closeHook.afterDelegateClose(delegate);
			} catch (XMLStreamException e) {
				errors[2] = e;
			}
			IOUtils.closeQuietly(source);

			for (XMLStreamException error : errors) {
				if (error != null) { throw error; }
			}
		}
	}
	
	/**
	 * For each input, an implementation to get the new inputfactory
	 * @see AllFilesInZipInputFactory#setSelection(InputFactorySelectionStrategy)
	 */
	public static interface InputFactorySelectionStrategy {
		public ZorgTTPXMLInputFactory selectInputFactory(File inputFile);
	}
	
	/**
	 * Holds the data structures from an intermediate file: a temporary file used
	 * when there are too many input files to handle all at once. 
	 */
	private static class IntermediateFile extends SingleFileInput {
		private XMLInputFactory inputFactory;
		XMLEventWriter eventWriter;
		OutputStream outStream;
		InputStream inStream;

		public IntermediateFile(File tempFolder, XMLInputFactory factory) {
			super();
			this.inputFactory = factory;
			try {
				setFile(File.createTempFile("afiz-", ".xml.gz", tempFolder));
			} catch (IOException ioe) {
				LOGGER.error("Dohw!", ioe);
			}
		}
		
		@Override
		void close() throws XMLStreamException {
			super.close();
			try {
				// XMLEventReader.close leaves the underlying stream open, so the gzip stream is
				// closed here before the temp file is deleted. If this close fails, the file is
				// not deleted.
				if (inStream != null) { inStream.close(); }
			} catch (IOException e) {
				throw new XMLStreamException("Couldn't close "+getFile(), e);
			}
			if (! getFile().delete() ) {
				LOGGER.warn("Couldn't delete intermediate file '"+getFile()+"' after close.");
			}
		}
		
		/** Cleanly closes this Intermediate File's eventWriter */
		public void closeWriter() {
			try {
				if (eventWriter != null) {
					eventWriter.close();
					eventWriter = null;
				}
			} catch (XMLStreamException e) {
				LOGGER.error("Ignoring for file '"+getFile()+"'.", e);
			} finally {
				if (outStream != null) { IOUtils.closeQuietly(outStream); outStream = null; }
			}
		}
		
		
		@Override
		public void initializeReader() {
			try {
				inStream = new GZIPInputStream(new BufferedInputStream(new FileInputStream(getFile())));
				this.setReader(inputFactory.createXMLEventReader(inStream));
			} catch (Exception e) {
				LOGGER.error("Ignoring for file '"+getFile()+"'.", e);
				setException(e);
			}
		}
		
		/** @return this Intermediate File's eventWriter (creating it on the spot, if need be) */
		public XMLEventWriter getWriter(XMLOutputFactory outputFactory, String encoding) {
			if (eventWriter == null) {
				try {
					this.outStream = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(getFile())));
					this.eventWriter = outputFactory.createXMLEventWriter(outStream, encoding);
				} catch (IOException e) {
					LOGGER.error("Couldn't write to file '"+getFile()+"'.", e);
				} catch (XMLStreamException e) {
					LOGGER.error("Exception for file '"+getFile()+"'.", e);
				}
			}
			return eventWriter;
		}
	}

	/**
	 * Holds the data structures from one input file.
	 */
	private static class SingleFileInput {
		private Exception exception = null;
		private XMLEventReader reader = null;
		private File file = null;
		private ZorgTTPXMLInputFactory factory;
		private boolean headerComplete = false;
		
		/**
		 * Consumes and returns the Header. If reader == null or the Header was already read, returns an empty list.
		 * @throws XMLStreamException
		 */
		List<XMLEvent> getHeader() throws XMLStreamException {
			if (headerComplete || reader == null) { return new ArrayList<>(); }
			// A file without a Header yields an empty list but still counts as having its header
			// read, so its records are merged. The search stops at the first Record or at the end
			// of PVM and leaves that event unread.
			findOptionalStartElement(reader, "Header", "PVM", "Record");
			final List<XMLEvent> header = readCurrentElementSubTree(reader, "Header");
			// If the lines above throw, headerComplete stays false. hasNextRecord then throws
			// IllegalStateException for this file, and writeRecords stores that in place of the
			// header's exception.
			headerComplete = true;
			return header;
		}
		
		/** Does this file have another record? */
		boolean hasNextRecord() throws XMLStreamException {
			if (reader == null) { return false; }
			if (!headerComplete) {
				throw new IllegalStateException("Header not read yet.");
			}
			// The end of PVM is left unread so that writeEpilogue copies it.
			if (!reader.hasNext() || isEnd(reader.peek(), "PVM")) { 
				return false; 
			}
			return true;
		}
		
		/** 
		 * Consumes a record
		 * @throws XMLStreamException
		 */
		List<XMLEvent> nextRecord() throws XMLStreamException {
			List<XMLEvent> record = createNewXMLEventList();
			findOptionalStartElement(reader, "Record", "PVM");
			record.addAll(readCurrentElementSubTree(reader, "Record"));
			return record;
		}

		/** closes the contained reader */
		void close() throws XMLStreamException {
			if (reader != null) { 
				reader.close(); 
				reader = null; 
			}
		}

		/** Instantiates and sets reader */
		public void initializeReader() {
			try {
				// The factory is dropped after one use, so this must run at most once per input.
				// After a failure, reader stays null and the file contributes nothing further.
				reader = factory.createXMLEventReader(file, null);
				// FREE the factory, should save a bit of memory
				factory = null;
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Creating reader for '"+file+"' failed: "+e.getMessage(), e);
				} else {
					LOGGER.info("Creating reader for '"+file+"' failed: "+e.getMessage());
				}
				setException(e);
			}
		}
		
		protected void setReader(XMLEventReader r) {
			reader = r;
		}
		
		/** Sets an exception occurring while reading (or initializing for) the input. */
		public void setException(XMLStreamException exception) {
			this.exception = exception;
		}
		
		public void setException(Exception exception) {
			this.exception = exception;
		}

		Exception getException() { return this.exception; }
		
		void setFile(File file) { this.file = file; }
		
		public File getFile() { return this.file; }
	}

	protected static List<XMLEvent> createNewXMLEventList() {
		return new ArrayList<XMLEvent>(512);
	}
	
	/**
	 * Reads the current element sub tree.
	 * If the current event isn't the start element with the given name, then the list is just empty.
	 * @param reader
	 * @param elementName
	 * @return a list of XMLEvents, starting with the start element and ending with the end element of the subtree.
	 * @throws XMLStreamException
	 */
	public static List<XMLEvent> readCurrentElementSubTree(XMLEventReader reader, String elementName)
			throws XMLStreamException {
		List<XMLEvent> list = createNewXMLEventList();
		if (reader.hasNext()) {
			XMLEvent next = reader.peek();
			if (isStart(next, elementName)) {
				list.add(reader.nextEvent());
				// open counts elements of any name, so a nested element with the same name does
				// not end the subtree early. The loop stops at the matching end element, which the
				// final nextEvent consumes.
				int open = 1;
				while (reader.hasNext()) {
					next = reader.peek();
					if (next.isStartElement()) { open++; }
					if (next.isEndElement()) { open--; }
					if (isEnd(next, elementName) && (open == 0)) {
						break;
					}
					list.add(reader.nextEvent());
				}
				list.add(reader.nextEvent());
			}
		}
		return list;
	}
	
	public static boolean isEnd(XMLEvent event, String name) {
		if (event.isEndElement()) {
			return event.asEndElement().getName().getLocalPart().equals(name);
		}
		return false;
	}
	
	public static boolean isStart(XMLEvent event, String name) {
		if (event != null && event.isStartElement()) {
			return event.asStartElement().getName().getLocalPart().equals(name);
		}
		return false;
	}
	
	/**
	 * Skips until it finds the start element with the given name. 
	 * @param reader
	 * @param element
	 * @param parent
	 * @param follow elements that come after "element"; if one of them is found first, this method fails.
	 * @return whether it found the element.
	 * @throws XMLStreamException
	 */
	public static boolean findOptionalStartElement(XMLEventReader reader, String element, String parent, String... follow) 
			throws XMLStreamException {
		while (reader.hasNext()) {
			final XMLEvent next = reader.peek();
  		
			// The found start element is only peeked, not consumed, so readCurrentElementSubTree
			// can take it next.
			if (isStart(next, element)) { return true; }
			if (parent != null && isEnd(next, parent)) { return false; }
			for (String name : follow) {
				if (isStart(next, name)) { return false; }
			}
			reader.nextEvent();
		}
		return false;
	}

}
