/*
 * Runs GPVMFileProcessor through a ConsolePVMController, as a console run would, inside a fresh
 * temporary folder, and checks exit codes, report content and whether the output zip appears.
 * processor() wires a working dir, a report dir, a file input factory and the XML processor under
 * test. run() gives the processor and the controller one shared WizardState before launching, and
 * report() reads back the single report the run wrote. The cases are a fatal validator error (exit
 * 20, no zip), a reader exception turned into an error (exit 30), and header properties handed to
 * a handler (exit 0).
 */
package nl.dorvolio.syrira.gpvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.dorvolio.syrira.pvm.BasePVMFileProcessor.DefaultExceptionAsErrorValidator;
import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.console.ConsolePVMController;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.service.workingdir.impl.DefaultWorkingDirService;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.syrira.pvm.xml.std.DefaultGeneralXMLProcessor;
import nl.dorvolio.syrira.pvm.xml.std.FileZorgTTPXMLInputFactory;
import nl.syrira.pvm.xml.route.HeaderPropertyHandlingXMLProcessor;

/**
 * The rules of the processing spine, run as the console start runs a route.
 */
public class GPVMFileProcessorTest {

	/**
	 * Each test gets a new root, so files in work and reports never carry over from another test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The working dir is tmp/work and the report dir is tmp/reports; the zip that the first test
	 * checks for lives under work/output.
	 */
	private GPVMFileProcessor processor(DefaultGeneralXMLProcessor xml) {
		GPVMFileProcessor processor = new GPVMFileProcessor();
		DefaultWorkingDirService workingDir = new DefaultWorkingDirService();
		workingDir.setWorkingDir(new File(tmp.getRoot(), "work").getPath());
		processor.setWorkingDirService(workingDir);
		processor.setReportDir(new File(tmp.getRoot(), "reports").getPath());
		processor.setInputFactory(new FileZorgTTPXMLInputFactory());
		processor.setXmlProcessor(xml);
		return processor;
	}

	/**
	 * Returns the exit code from launch for the given input path; the WizardState is shared so
	 * that processor and controller see the same state.
	 */
	private int run(GPVMFileProcessor processor, String input) {
		ConsolePVMController controller = new ConsolePVMController();
		WizardState state = new WizardState();
		processor.setWizardState(state);
		controller.setWizardState(state);
		controller.setProcessor(processor);
		return controller.launch(input, false);
	}

	/**
	 * Takes the first entry listFiles returns and decodes it as UTF-8, so a test calling this
	 * should leave exactly one report in the folder.
	 */
	private String report() throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), "reports").listFiles()[0].toPath()),
				StandardCharsets.UTF_8);
	}

	@Test
	public void fatalValidationErrorGivesExit20AndNoPack() throws Exception {
		DefaultGeneralXMLProcessor xml = new DefaultGeneralXMLProcessor();
		// FatalForRecord("2") flags only the record whose sourceRef is "2".
		xml.setValidators(Collections.<PseudonimizationRecordContextValidator> singletonList(new FatalForRecord("2")));
		// A fatal record error must give exit 20, an Error element with code 77, fatal="true" and
		// sourceRef="2", and no output zip.
		assertEquals(20, run(processor(xml), "config/example-input.xml"));
		assertTrue(report().contains("<Error code=\"77\" fatal=\"true\" sourceRef=\"2\">"));
		assertFalse(new File(tmp.getRoot(), "work/output/example-input_pvm.zip").exists());
	}

	@Test
	public void exceptionWhileReadingBecomesAnErrorAndExit30() throws Exception {
		File broken = tmp.newFile("broken.xml");
		// Record is opened but PVM is closed first, so the XML is not well-formed and the StAX
		// reader fails with an XMLStreamException.
		Files.write(broken.toPath(), "<SyriRa><PVM><Record></PVM>".getBytes(StandardCharsets.UTF_8));
		GPVMFileProcessor processor = processor(new DefaultGeneralXMLProcessor());
		// Maps XMLStreamException to code 31; the run must then end with exit 30 and a fatal error
		// whose sourceRef is "-" rather than a record's reference.
		DefaultExceptionAsErrorValidator validator = new DefaultExceptionAsErrorValidator();
		validator.setExceptionClass(XMLStreamException.class);
		validator.setCode(31);
		processor.setExceptionValidators(Collections.singletonList(validator));
		assertEquals(30, run(processor, broken.getPath()));
		assertTrue(report().contains("<Error code=\"31\" fatal=\"true\" sourceRef=\"-\">"));
	}

	@Test
	public void headerPropertiesReachTheHandler() {
		// Final so the anonymous handler can write into it; the assertions read it after the run
		// returns.
		final Map<String, String> properties = new HashMap<String, String>();
		HeaderPropertyHandlingXMLProcessor xml = new HeaderPropertyHandlingXMLProcessor();
		xml.setHandler(new HeaderPropertyHandlingXMLProcessor.HeaderPropertyHandler() {
			public void handleHeaderProperty(String property, String value, ProcessingResult result) {
				properties.put(property, value);
			}
		});
		// Exit 0, and the handler must have seen both inputType and timestamp with the values from
		// the example input's header.
		assertEquals(0, run(processor(xml), "config/example-input.xml"));
		assertEquals("example", properties.get("inputType"));
		assertEquals("20261210", properties.get("timestamp"));
	}

	/**
	 * Returns a fatal error with code 77 and message "bad" for the one record whose sourceRef
	 * matches, and null, meaning no error, for every other record; the before and after hooks also
	 * return null.
	 */
	private static class FatalForRecord implements PseudonimizationRecordContextValidator {
		private final String sourceRef;
		private ValidationDescriptionFactory factory;

		FatalForRecord(String sourceRef) {
			this.sourceRef = sourceRef;
		}

		public ValidationDescription validate(PseudonimizationRecordContext pc) {
			// The factory stays null until setValidationDescriptionFactory is called, so it must
			// be set before a matching record arrives; calling equals on the stored sourceRef
			// avoids failing on a record with a null sourceRef.
			return sourceRef.equals(pc.getSourceRef()) ? factory.create(77, null, "bad", null, sourceRef, true, null) : null;
		}

		public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
			this.factory = factory;
		}

		public ValidationDescription beforeFirstRecord() {
			return null;
		}

		public ValidationDescription afterLastRecord() {
			return null;
		}
	}
}
