package nl.dorvolio.syrira.pvm.xml.conversion;

import java.util.List;

/**
 * One parsed CSV line: its cells, looked up by 0-based index or by header label.
 */
public class CSVRow {

	private final List<String> columnNames;
	private final String[] values;

	public CSVRow(List<String> columnNames, String[] values) {
		this.columnNames = columnNames;
		this.values = values == null ? new String[0] : values;
	}

	/**
	 * @return the cell under the given header label; null when the line is too short
	 * @throws NullPointerException when there is no column with this label
	 */
	public String getValue(String columnLabel) {
		int index = columnNames == null ? -1 : columnNames.indexOf(columnLabel);
		if (index < 0) {
			throw new NullPointerException("No column labelled " + columnLabel);
		}
		return getValue(index);
	}

	/**
	 * @return the cell at the 0-based index, or null when the line has no such cell
	 */
	public String getValue(int index) {
		return index < values.length ? values[index] : null;
	}
}
