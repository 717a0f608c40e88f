/*
 * Runs the conversion routes under src/test/resources/conversion through the console start and
 * checks their output or report. The routes turn fixed-width DIS lines into masked records, apply
 * XSLT, carry a single file as base64 blocks and merge all files in a folder. Several tests drive
 * AllFilesInZipInputFactory directly with an XML input factory, to check its merge order, that
 * closing the merged reader stops its writing thread, and how a file that fails to open or a
 * missing intermediate file surfaces as an XMLStreamException on close.
 */
package nl.syrira.pvm.conversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.TransformerException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.junit.Test;

import nl.syrira.pvm.RouteTestBase;
import nl.dorvolio.syrira.pvm.console.ConsolePVMController;
import nl.dorvolio.syrira.pvm.service.workingdir.impl.DefaultWorkingDirService;
import nl.dorvolio.syrira.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.syrira.pvm.xml.std.FileZorgTTPXMLInputFactory;
import nl.syrira.pvm.xml.route.AllFilesInZipInputFactory;

/**
 * The conversion input factories run as routes from the console start on src/test/resources/conversion/pat.txt: five
 * DIS lines of which the third is too short and the fifth too long. The merge of all files of a folder is also read
 * directly, from small PVM files.
 */
public class ConversionRoutesTest extends RouteTestBase {

	private static final String DIR = "src/test/resources/conversion/";
	private static final File PAT = new File(DIR + "pat.txt");

	/** @return the output, or the report when the run fails */
	private String run(int exitCode, String route, File input) throws Exception {
		assertEquals(exitCode, ConsolePVMController.run(DIR + route, input.getPath()));
		String base = FilenameUtils.getBaseName(input.getName());
		File out = new File(tmp.getRoot(), exitCode == 0 ? "work/output/" + base + "_pvm.xml" : "reports/" + base + "_report.xml");
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	private File write(File dir, String name, String content) throws Exception {
		File file = new File(dir, name);
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}

	@Test
	public void disLinesBecomeMaskedRecords() throws Exception {
		String out = run(0, "dis.xml", PAT);
		assertTrue(out, out.contains("<Header content=\"DIS patient\"></Header>\n<Record type=\"patient\" sourceRef=\"1\"><Data>"
				+ "<patnr>000001</patnr><naam>Jansen    </naam><geslacht>M</geslacht><geboortedatum>19800101</geboortedatum>"
				+ "<postcode mask=\"pc4\">1234**</postcode></Data></Record>"));
		assertTrue(out.contains("sourceRef=\"2\"><Data><patnr>000002</patnr><naam>          </naam><geslacht> </geslacht>"));
		assertTrue(out.contains("sourceRef=\"4\"><Data><patnr>000004</patnr><naam>          </naam><geslacht>V</geslacht>"));
		assertFalse(out.contains("sourceRef=\"3\"") || out.contains("sourceRef=\"5\"") || out.contains("filler"));
	}

	@Test
	public void factoryModeEmitsDisDataAndPadsUncheckedShortLines() throws Exception {
		// A one-line copy of pat.txt shows the disData field layout; the full file then shows that
		// in factory mode the short third line is padded with spaces instead of being dropped.
		File two = write(tmp.getRoot(), "two.txt", FileUtils.readLines(PAT, "ISO-8859-1").get(0) + "\n");
		String out = run(0, "dis-factory.xml", two);
		assertTrue(out, out.contains("<Record type=\"patient\" sourceRef=\"1\"><Data><disData file=\"patient\">\n"
				+ "<f d=\"patnr\" v=\"000001\"></f>\n<f d=\"naam\" v=\"Jansen    \"></f>\n"));
		assertTrue(out.contains("<f d=\"postcode\" v=\"1234**\" mask=\"pc4\"></f>\n</disData></Data></Record>"));
		out = run(0, "dis-factory.xml", PAT);
		assertTrue(out, out.contains("<Record type=\"patient\" sourceRef=\"3\"><Data><disData file=\"patient\">\n"
				+ "<f d=\"patnr\" v=\"000003\"></f>\n<f d=\"naam\" v=\"          \"></f>\n<f d=\"geslacht\" v=\" \"></f>\n"
				+ "<f d=\"geboortedatum\" v=\"        \"></f>\n<f d=\"postcode\" v=\"    **\" mask=\"pc4\"></f>\n</disData>"));
	}

	@Test
	public void allFilesOfTheFolderAreMergedLargestFirst() throws Exception {
		File dir = tmp.newFolder("in");
		FileUtils.copyFile(PAT, new File(dir, "a.txt"));
		// One DIS line; replacing its 9s changes the patient number, so each file's records can be
		// told apart: c.txt holds 000008 and 000007, d.csv holds 000006.
		String line = "000009Visser    V200001019999ZZabc\n";
		write(dir, "b.txt", line);
		write(dir, "c.txt", line.replace('9', '8') + line.replace('9', '7'));
		write(dir, "d.csv", line.replace('9', '6'));
		String out = run(0, "allfiles.xml", dir);
		// However many files are merged, the output has a single header.
		assertEquals(out, 1, out.split("<Header").length - 1);
		Matcher m = Pattern.compile("<patnr>(\\d+)<").matcher(out);
		StringBuilder order = new StringBuilder();
		while (m.find()) {
			order.append(m.group(1)).append(' ');
		}
		// Largest first: a.txt (pat.txt, records 1, 2 and 4), then the two lines of c.txt, then
		// b.txt; d.csv gives no record.
		assertEquals("000001 000002 000004 000008 000007 000009 ", order.toString());
		// Only the output folder remains under work, so the merge leaves no intermediate files
		// behind.
		assertEquals("[output]", java.util.Arrays.toString(new File(tmp.getRoot(), "work").list()));
	}

	@Test
	public void anUnreadableFileFailsTheMergeWhenTheReaderCloses() throws Exception {
		File dir = tmp.newFolder("in");
		FileUtils.copyFile(PAT, new File(dir, "a.txt"));
		// A directory named like an input file cannot be opened as one; the three records of a.txt
		// still count in the report.
		new File(dir, "e.txt").mkdir();
		String report = run(30, "allfiles.xml", dir);
		assertTrue(report, report.contains("records=\"3\"") && report.contains("e.txt (Is a directory)</OffendingData>"));
	}

	@Test
	public void closingTheMergedReaderEarlyStopsItsWritingThread() throws Exception {
		File dir = tmp.newFolder("in");
		// A fixed seed gives the same 5000 records on each run, far more data than a buffer size
		// of 1024.
		Random random = new Random(1);
		StringBuilder records = new StringBuilder();
		for (int i = 0; i < 5000; i++) {
			records.append("<Record><Data>").append(Long.toHexString(random.nextLong())).append("</Data></Record>\n");
		}
		write(dir, "a.xml", "<SyriRa><PVM><Header/>" + records + "</PVM></SyriRa>");
		AllFilesInZipInputFactory merger = merger(new FileZorgTTPXMLInputFactory());
		merger.setBufferSize(1024);
		// The writing thread is the one named read-and-merge- that did not exist before the reader
		// was created.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		XMLEventReader reader = merger.createXMLEventReader(dir, null);
		Thread writing = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("read-and-merge-") && !before.contains(t)).findFirst().get();
		// After one event the reader is closed early; the thread must then end within ten seconds
		// rather than stay alive to write the rest.
		reader.nextEvent();
		reader.close();
		writing.join(10000);
		assertFalse(writing.isAlive());
	}

	@Test
	public void theLargestFileFailingToOpenIsLeftOutOfTheMerge() throws Exception {
		File dir = tmp.newFolder("in");
		write(dir, "big.xml", "<SyriRa><PVM><Header/><Record><Data>big, but unreadable</Data></Record></PVM></SyriRa>");
		write(dir, "small.xml", "<SyriRa><PVM><Header/><Record><Data>s</Data></Record></PVM></SyriRa>");
		FileZorgTTPXMLInputFactory xml = new FileZorgTTPXMLInputFactory();
		// big.xml is the larger file, so it is opened first; its IOException does not stop the
		// merge, which still yields small.xml's data and reports the failure when the reader
		// closes.
		XMLEventReader reader = merger((file, tracker) -> {
			if (file.getName().equals("big.xml")) {
				throw new IOException("big.xml unreadable");
			}
			return xml.createXMLEventReader(file, tracker);
		}).createXMLEventReader(dir, null);
		assertEquals("s", readData(reader));
		try {
			reader.close();
			fail();
		} catch (XMLStreamException e) {
			assertEquals("big.xml unreadable", e.getCause().getMessage());
		}
	}

	@Test
	public void anIntermediateFileThatCannotBeReopenedFailsTheMerge() throws Exception {
		File dir = tmp.newFolder("in");
		File work = tmp.newFolder("afiz");
		write(dir, "a.xml", "<SyriRa><PVM><Header/><Record><Data>a1</Data></Record><Record><Data>a2</Data></Record></PVM></SyriRa>");
		write(dir, "b.xml", "<SyriRa><PVM><Header/><Record><Data>b</Data></Record></PVM></SyriRa>");
		write(dir, "c.xml", "<SyriRa><PVM><Header/></PVM></SyriRa>");
		FileZorgTTPXMLInputFactory xml = new FileZorgTTPXMLInputFactory();
		AllFilesInZipInputFactory merger = merger((file, tracker) -> {
			if (file.getName().equals("c.xml")) {
				// a and b, the first two, went to an intermediate file: it goes missing
				for (File written : work.listFiles((d, name) -> name.startsWith("afiz-") && new File(d, name).length() > 0)) {
					written.delete();
				}
			}
			return xml.createXMLEventReader(file, tracker);
		});
		// With a threshold of 2 the intermediate file is written under the afiz folder set below,
		// where the check for c.xml finds it by its afiz- prefix and non-zero length.
		merger.setSplitThreshold(2);
		DefaultWorkingDirService workingDir = new DefaultWorkingDirService();
		workingDir.setWorkingDir(work.getPath());
		merger.setWorkingDirService(workingDir);
		XMLEventReader reader = merger.createXMLEventReader(dir, null);
		// No text comes through: the lost intermediate file held every record, and c.xml has none.
		assertEquals("", readData(reader));
		try {
			reader.close();
			fail();
		} catch (XMLStreamException e) {
			// The missing intermediate file shows up only when the reader closes, as the cause of
			// the XMLStreamException.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof FileNotFoundException);
		}
	}

	private AllFilesInZipInputFactory merger(ZorgTTPXMLInputFactory inputFactory) {
		AllFilesInZipInputFactory merger = new AllFilesInZipInputFactory();
		// Only .xml files are merged, and every selected file is read with the given factory.
		merger.setFilter(FileFilterUtils.suffixFileFilter(".xml"));
		merger.setSelection(file -> inputFactory);
		return merger;
	}

	/** @return the text of the merged document */
	private static String readData(XMLEventReader reader) throws XMLStreamException {
		// Every characters event is appended, so text between elements counts too.
		StringBuilder data = new StringBuilder();
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			if (event.isCharacters()) {
				data.append(event.asCharacters().getData());
			}
		}
		return data.toString();
	}

	@Test
	public void xsltAppliersTurnDisLinesIntoPseudonymisedRecords() throws Exception {
		String out = run(0, "xslt.xml", PAT);
		// The header's file name carries a generated number and the NGGV pseudonym is 64 uppercase
		// hex characters, so both are matched by pattern.
		assertTrue(out, Pattern.compile("<Header file=\"pvm-0-\\d+\\.xml\" inputType=\"DIS\"></Header><Record type=\"patient\" "
				+ "sourceRef=\"1\"><Pseudonyms><Pseudonym type=\"NGGV\">[0-9A-F]{64}</Pseudonym></Pseudonyms><Data><postcode "
				+ "mask=\"pc4\">1234\\*\\*</postcode></Data></Record><Record type=\"patient\" sourceRef=\"2\"><Data>").matcher(out).find());
		// Everything from the first record on must come out the same for the improved XSLT route
		// and for the post-transform route run on dis.xml's output, which differ only in their
		// headers.
		String records = out.substring(out.indexOf("<Record"));
		assertTrue(run(0, "xslt-improved.xml", PAT).endsWith(records));
		File dis = write(tmp.getRoot(), "dis-pvm.xml", run(0, "dis.xml", PAT));
		out = run(0, "xslt-post.xml", dis);
		assertTrue(out, out.contains("<Header file=\"dis-pvm.xml\" inputType=\"DIS\"></Header>") && out.endsWith(records));
	}

	@Test
	public void xmlCharactersOfDisLinesSurviveThePreTransform() throws Exception {
		// The ampersand inside the postcode field must come out escaped, whichever of the two XSLT
		// routes transforms it.
		File amp = write(tmp.getRoot(), "amp.txt", "000006Jansen    M198001011&34ABxyz\n");
		String postcode = "<postcode mask=\"pc4\">1&amp;34**</postcode>";
		String out = run(0, "xslt.xml", amp);
		assertTrue(out, out.contains(postcode));
		out = run(0, "xslt-improved.xml", amp);
		assertTrue(out, out.contains(postcode));
	}

	@Test
	public void aStoredTransformationKeepsItsCharacters() throws Exception {
		File in = write(tmp.getRoot(), "latin.xml", "<SyriRa><PVM><Header></Header><Record type=\"patient\" sourceRef=\"1\">"
				+ "<Data><naam>M\u00fcller</naam></Data></Record></PVM></SyriRa>");
		String out = run(0, "xslt-latin1.xml", in);
		// The umlaut must come through the stored transformation unchanged.
		assertTrue(out, out.contains("<naam>M\u00fcller</naam>"));
	}

	@Test
	public void aFailedTransformationReachesTheUncaughtExceptionHandler() throws Exception {
		BlockingQueue<Throwable> failures = new LinkedBlockingQueue<>();
		// The failed transformation's exception reaches the handler of the test's own thread; the
		// handler is reset in finally so later tests are not affected.
		Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> failures.add(e));
		try {
			run(30, "xslt-post.xml", new File("src/test/resources/validation/broken.xml"));
		} finally {
			Thread.currentThread().setUncaughtExceptionHandler(null);
		}
		// poll waits up to ten seconds for the failure to arrive.
		Throwable failure = failures.poll(10, TimeUnit.SECONDS);
		assertTrue(String.valueOf(failure), failure != null && failure.getCause() instanceof TransformerException);
	}

	@Test
	public void aSingleFileBecomesBase64BlocksInTheHeader() throws Exception {
		String out = run(0, "single.xml", PAT);
		// pat.txt is 157 bytes, the length recorded in the header.
		assertTrue(out, out.contains("<Header content=\"singlefile\">\n\t<file name=\"pat.txt\" length=\"157\" encoding=\"base64\">"));
		Matcher m = Pattern.compile("<block>([^<]+)</block>").matcher(out);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		int blocks = 0;
		for (; m.find(); blocks++) {
			content.write(Base64.decodeBase64(m.group(1)));
		}
		// The file comes out as ten blocks, whose decoded bytes, joined in order, must equal the
		// file exactly.
		assertEquals(10, blocks);
		assertArrayEquals(Files.readAllBytes(PAT.toPath()), content.toByteArray());
	}
}
