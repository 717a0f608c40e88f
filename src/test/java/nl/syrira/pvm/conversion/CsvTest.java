/*
 * Checks two CSV readers on files that write puts in a fresh temporary folder for each test. The
 * praktijk AGB code reader gets only the folder, so it must find the file and the column on its
 * own. The row iterator is built by rows with a LengthLimitingRowFactory, and assertViolation
 * expects the next row to fail with an exact message that names the file and line.
 */
package nl.syrira.pvm.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.dorvolio.syrira.pvm.xml.conversion.CSVRow;
import nl.dorvolio.syrira.pvm.xml.conversion.CSVRowIteratorImpl;
import nl.syrira.pvm.conversion.csv.LengthLimitingRowFactory;

/**
 * CSV reading through its public calls: the praktijk AGB code, quoting, and the limits of LengthLimitingRowFactory.
 */
public class CsvTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}

	@Test
	public void praktijkAgbCodeIsFoundByFileNameAndColumnRegex() throws Exception {
		// The text starts with a byte order mark, the label has a trailing space inside its
		// quotes, and the first value holds doubled quotes and a semicolon, so the code is only
		// found if all three are handled.
		write("praktijk.CSV", "\uFEFF\"Naam\";\"AGBCODE \"\n\"De \"\"Linde\"\"; Oost\";01234567\n");
		PromedicoPraktijkCodeReader reader = new PromedicoPraktijkCodeReader();
		reader.readPraktijkAGBCode(tmp.getRoot().getPath());
		assertEquals("01234567", reader.getPraktijkAGBCode());
	}

	private CSVRowIteratorImpl rows(File csv, int cellLimit, int rowLimit) {
		LengthLimitingRowFactory limits = new LengthLimitingRowFactory();
		limits.setCellLimit(cellLimit);
		limits.setRowLimit(rowLimit);
		CSVRowIteratorImpl rows = new CSVRowIteratorImpl(csv, "UTF-8", true);
		rows.setSeparator(",");
		rows.setFirstLineForColumnLabels(true);
		rows.setRowFactory(limits);
		return rows;
	}

	/**
	 * fail() throws an AssertionError, which the catch does not take, so a row that is accepted
	 * fails the test.
	 */
	private void assertViolation(CSVRowIteratorImpl rows, String message) {
		try {
			rows.next();
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void quotedCellsAndLengthLimits() throws Exception {
		File csv = write("rows.csv", "a,b\n\"x,1\",\"y\"\"q\"\n\nlonger,2\n");
		CSVRowIteratorImpl rows = rows(csv, 5, 8);
		CSVRow row = rows.next();
		assertEquals("x,1", row.getValue("a"));
		assertEquals("y\"q", row.getValue(1));
		try {
			// An unknown label gives a NullPointerException, not null.
			row.getValue("c");
			fail();
		} catch (NullPointerException expected) {
		}
		assertViolation(rows, "[rows.csv:4] Value length 6 exceeds cell limit of 5");
		rows.closeCsvInput();
		assertFalse(rows.hasNext());
		assertViolation(rows(csv, 5, 5), "[rows.csv:2] Line length 6 exceeds limit of 5");
		write("head.csv", "a,labelled\n1,2\n");
		// The header row is checked too: its labelled cell has 8 characters.
		assertViolation(rows(new File(tmp.getRoot(), "head.csv"), 5, 8), "[head.csv:1] Value length 8 exceeds cell limit of 5");
	}
}
