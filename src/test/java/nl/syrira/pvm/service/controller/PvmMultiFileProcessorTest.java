/*
 * Checks how several input files are processed in one run. Two tests go through run from
 * RouteTestBase with a route and a starting file. runCodes drives a PvmMultiFileProcessor over a
 * GPVMFileProcessor that returns scripted exit codes, with one MultipleFilesAwareProgressTracker
 * shared by both. Which files were processed is read from the report files left in reports.
 */
package nl.syrira.pvm.service.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

import nl.dorvolio.syrira.gpvm.GPVMFileProcessor;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.console.ConsolePVMController;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.syrira.pvm.RouteTestBase;
import nl.syrira.pvm.xml.route.qi.ZenzyControlFileListFactory;

public class PvmMultiFileProcessorTest extends RouteTestBase {

	/**
	 * Each named path gets a copy of config/example-input.xml under the temporary root.
	 */
	private void input(String... paths) throws Exception {
		for (String path : paths) {
			write(new File(tmp.getRoot(), path), read(new File("config/example-input.xml")));
		}
	}

	private boolean reported(String base) {
		return new File(tmp.getRoot(), "reports/" + base + "_report.xml").isFile();
	}

	@Test
	public void aListFileStopsAtAMissingFileAndTheTriggerFileSelectsItsFolder() throws Exception {
		input("in/a.xml", "in/sub/c.xml", "in/b.xml");
		File list = write(new File(tmp.getRoot(), "in/list.txt"), "a.xml\nsub/c.xml\nmissing.xml\nb.xml\n");
		// The list stops at missing.xml: exit code 10, reports for a and sub/c, and none for b,
		// which comes after it.
		assertEquals(10, run("multi.xml", list.getPath()));
		assertTrue(reported("a") && reported("c") && !reported("b"));
		// An empty pvm-all-dir.txt makes the processor take the files of its folder; neither the
		// trigger nor list.txt gets a report.
		File trigger = write(new File(tmp.getRoot(), "in/pvm-all-dir.txt"), "");
		assertEquals(0, run("multi.xml", trigger.getPath()));
		assertTrue(reported("b") && !reported("pvm-all-dir") && !reported("list"));
	}

	@Test
	public void theHighestExitCodeAndOneFinishAfterTheLastFile() throws Exception {
		// With codes 20, null and 0 and ignoreExitCode set, all three files run and 20 is
		// returned. Without it, codes 0, 20, 0 stop after the second file. In both cases the gui
		// tracker is finished once, although each file calls setFinished.
		assertEquals(Arrays.asList(20, 3, 1), runCodes(true, 20, null, 0));
		assertEquals(Arrays.asList(20, 2, 1), runCodes(false, 0, 20, 0));
	}

	/** @return the exit code, the number of files run and how often the gui tracker was finished */
	private List<Integer> runCodes(boolean ignoreExitCode, Integer... codes) throws Exception {
		// Each delegate run takes the next code, so files run is the number of codes taken.
		final LinkedList<Integer> script = new LinkedList<Integer>(Arrays.asList(codes));
		final int[] finished = new int[1];
		MultipleFilesAwareProgressTracker tracker = new MultipleFilesAwareProgressTracker();
		tracker.setGuiProgressTracker(new ProgressTracker() {
			public void setFinished(boolean b) {
				finished[0]++;
			}
		});
		GPVMFileProcessor delegate = new GPVMFileProcessor() {
			public Integer runProcessing(DisplayController controller) {
				progressTracker.setFinished(true);
				return script.poll();
			}
		};
		delegate.setProgressTracker(tracker);
		PvmMultiFileProcessor multi = new PvmMultiFileProcessor();
		multi.setDelegate(delegate);
		multi.setProgressTracker(tracker);
		multi.setIgnoreExitCode(ignoreExitCode);
		WizardState state = new WizardState();
		multi.setWizardState(state);
		// One empty file per code goes in the selected folder; the scripted delegate ignores their
		// content.
		state.setSelectedFile(tmp.newFolder());
		for (int i = 0; i < codes.length; i++) {
			write(new File(state.getSelectedFile(), i + ".xml"), "");
		}
		Integer exit = multi.runProcessing(new ConsolePVMController());
		return Arrays.asList(exit, codes.length - script.size(), finished[0]);
	}

	@Test
	public void aControlFileRunsItsFilesPatientFilesFirstAndItselfLast() throws Exception {
		write(new File(tmp.getRoot(), "q/other.csv"), "a;b\n3;4\n");
		write(new File(tmp.getRoot(), "q/x_patient_1.csv"), "pat_id;x\n1;2\n");
		File ok = write(new File(tmp.getRoot(), "q/chimio_ok.csv"), "filename;rows\nother.csv;1\nx_patient_1.csv;1\n");
		// The control file chimio_ok.csv makes both listed files run, and the control file itself
		// is reported too.
		assertEquals(0, run("csv.xml", ok.getPath()));
		assertTrue(reported("other") && reported("x_patient_1") && reported("chimio_ok"));
		File zenzy = write(new File(tmp.getRoot(), "q/zenzy.csv"), "other.csv;1\nx_patient_1.csv;1\n");
		// other.csv is listed first, yet the list begins with the patient file and ends with the
		// control file itself.
		List<File> files = new ZenzyControlFileListFactory().readFileList(zenzy, "UTF-8", ";", "\"", false);
		assertEquals("[x_patient_1.csv, other.csv, zenzy.csv]", files.stream().map(File::getName).toList().toString());
	}
}
