/*
 * Runs an input XML file through an optional pre-step factory, an XSLT stylesheet and a post-step
 * factory, and returns the reader the post-step factory makes. createXMLEventReader first checks
 * the stylesheet. When a pre-step is set, it copies that step's events into a temporary file. It
 * then calls transform to write the stylesheet's output to another temporary file, updating the
 * optional ProgressTracker along the way. Temporary files go to the working directory service's
 * folder when one answers, otherwise beside the input, and are deleted when the JVM exits. The
 * stylesheet is compiled once per thread and reset after each use.
 */
package nl.syrira.pvm.conversion;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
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
import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.syrira.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.syrira.pvm.xml.std.FileZorgTTPXMLInputFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXParseException;

public class XSLTApplierImproved implements ZorgTTPXMLInputFactory {

    private static Log LOG = LogFactory.getLog(XSLTApplierImproved.class);

    /**
     * Path of the stylesheet; it must be set before createXMLEventReader or before the first
     * transformer.get() on a thread, because both read the stylesheet from disk at this path.
     */
    private String XSLTFile;
    private String outputCharSet = "UTF-8";
    private String inputCharSet = null; // is set in createXMLEventReader

    /**
     * When null, the input file goes straight into the XSLT step; otherwise its events are first
     * copied into a temporary file.
     */
    private ZorgTTPXMLInputFactory preTransformFactory = null;
    /**
     * Turns the XSLT result file into the event reader that is handed back to the caller.
     */
    private ZorgTTPXMLInputFactory postTransformFactory = new FileZorgTTPXMLInputFactory();

    private WorkingDirService workingDirService;

    private Translator translator;

    /**
     * Each thread compiles its own Transformer from the stylesheet on its first get, since one
     * Transformer must not be used by several threads at once; a compile failure surfaces from
     * get() as a RuntimeException.
     */
    private ThreadLocal<Transformer> transformer = new ThreadLocal<Transformer>() {
        @Override
        protected Transformer initialValue() {
            TransformerFactory factory = TransformerFactory.newInstance();
            try {
                Source source = getXSLTasSource(XSLTFile);
                return factory.newTransformer(source);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    };

    @Override
    public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {

        // Fails early with FileNotFoundException when the stylesheet is missing or unreadable,
        // before any temporary file is made; a returned source only leads to the log line.
        if (getXSLTasSource(XSLTFile) != null) {
            // no exception so found
            LOG.info("Config okay: " + XSLTFile + " found");
        }

        // find out the encoding for the current input xml file
        inputCharSet = getXMLFileEncoding(input);
        // Falls back to the platform default charset name when the file declares no encoding or
        // the probe failed.
        if (inputCharSet == null) {
            inputCharSet = Charset.defaultCharset().displayName();
        }

        /**
         * If there is a pre transform factory, run it and store its
         * output temporarily.
         */
        File pre = null;
        if (preTransformFactory == null) {
            pre = input;
        } else {
            pre = createTemporaryFile("pvm-0-", ".xml",input.getParentFile());
            // The pre-step output is written in outputCharSet, and the writer is closed in the
            // finally block even when the pre factory throws.
            BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(pre)), outputCharSet));
            try {
                XMLEventReader r = preTransformFactory.createXMLEventReader(input, tracker);
                if (r != null) {
                    if (tracker != null) {
                        tracker.setDeterministic(false);
                        // translator must be set whenever a tracker is passed, or this line throws
                        // NullPointerException.
                        tracker.setMessage(translator.getText("xsltApplier.storingXML"));
                    }
                    XMLEventWriter events = XMLOutputFactory.newInstance().createXMLEventWriter(outWriter);
                    while (r.hasNext()) {
                        events.add(r.nextEvent());
                    }
                    // Flushing pushes pending events into outWriter before the finally block
                    // closes it.
                    events.flush();
                    r.close();
                }
            } finally {
                outWriter.close();
            }
        }

        /**
         * Now perform XSL Transform of pre output.
         */
        if (tracker != null) {
            tracker.setDeterministic(false);
            tracker.setMessage(MessageFormat.format(translator.getText("xsltApplier.transforming"), XSLTFile));
        }
        // Passing null as the output file makes transform create a fresh temporary file beside
        // pre, or in the working dir.
        File inter = transform(pre, null, transformer.get(), outputCharSet);
        if (tracker != null) {
            // Reports the transform as finished: one step out of one.
            tracker.setDeterministic(true);
            tracker.setMaxProgress(1);
            tracker.setProgress(1);
        }
        return postTransformFactory.createXMLEventReader(inter, tracker);
    }

    protected Source getXSLTasSource(String path) throws Exception{

        File xslt = new File(XSLTFile);
        if (xslt.exists() && xslt.canRead()){
            return new StreamSource(xslt);
        }
        throw new FileNotFoundException(path);

    }

    /**
     * Opens the file with StAX and returns the encoding from its XML declaration, or null when
     * none is declared or the file cannot be opened or parsed; external entities are switched off
     * for this probe.
     */
    private String getXMLFileEncoding(File xmlFile) {

        FileInputStream fis = null;
        try {

            fis = new FileInputStream(xmlFile);
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader streamReader = factory.createXMLStreamReader(fis);

            return streamReader.getEncoding();

        } catch (XMLStreamException e) {
            LOG.debug("Could not determine xml file encoding.", e);
            return null;
        } catch (FileNotFoundException e) {
            LOG.debug("Could not determine xml file encoding.", e);
            return null;
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Writes the result of applying transformer to inputFile into outputFile, or into a new
     * temporary file when outputFile is null, and returns the file written.
     */
    protected File transform(File inputFile, File outputFile, Transformer transformer, String outputCharSet) throws TransformerException, IOException {

        LOG.debug("Applying " + transformer.toString());
        File xsltResultFile = (outputFile != null) ? outputFile : createTemporaryFile("pvm-1-",".xml",inputFile.getParentFile());

        Writer outWriter = new OutputStreamWriter(new BufferedOutputStream(
                new FileOutputStream(xsltResultFile)), outputCharSet);
        Result outputTarget = new StreamResult(outWriter);

        try {
            transformer.transform(XSLTApplier.createInputSource(inputFile), outputTarget);
            outWriter.flush();
        } catch (TransformerException e) {
            try { // the JDK's XSLTC hides the input's parse error: parse again to report it with its location
                // If the source is not a SAXSource, the cast fails, is logged below, and the
                // original exception is rethrown.
                SAXSource source = (SAXSource) XSLTApplier.createInputSource(inputFile);
                source.getXMLReader().parse(source.getInputSource());
            } catch (SAXParseException spe) {
                // A parse error in the input replaces the transform exception, so the caller sees
                // where the input broke.
                throw new TransformerException(spe);
            } catch (Exception other) {
                LOG.debug(other);
            }
            throw e;
        } finally {
            outWriter.close();
            // Resetting returns the per-thread transformer to its freshly compiled state, so
            // parameters or settings from this run do not carry over to the next run on the same
            // thread.
            transformer.reset();
        }
        return xsltResultFile;
    }

    /**
     * Places the file in the working dir when a WorkingDirService is set and answers, otherwise in
     * dirSuggestion; a null directory lets File.createTempFile use the system temp dir, and the
     * file is removed when the JVM exits.
     */
    protected File createTemporaryFile(String prefix, String suffix, File dirSuggestion) throws IOException {
        File parent = dirSuggestion;
        try {
            if (workingDirService != null) {
                parent = workingDirService.getWorkingDir();
            }
        } catch (TechErrorException e) {
            LOG.error(e);
        }
        File tmpFile = File.createTempFile(prefix, suffix, parent);
        tmpFile.deleteOnExit();
        return tmpFile;
    }

    public void setXSLTFile(String file) {
        this.XSLTFile = file;
    }

    public void setPreTransformFactory(ZorgTTPXMLInputFactory preTransformFactory) {
        this.preTransformFactory = preTransformFactory;
    }

    public void setPostTransformFactory(ZorgTTPXMLInputFactory postTransformFactory) {
        this.postTransformFactory = postTransformFactory;
    }

    public void setOutputCharSet(String outputCharSet) {
        this.outputCharSet = outputCharSet;
    }

    public String getOutputCharSet() {
        return outputCharSet;
    }

    public void setReplaceValues(Map<String, String> replaceValues) {
    }

    public Map<String, String> getReplaceValues() {
        return null;
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }

    public void setTranslator(Translator translator) {
        this.translator = translator;
    }

}
