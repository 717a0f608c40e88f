/*
 * Table-and-field pair for a column. The single-string form splits "table:field" on colons,
 * ignoring extra parts, and throws when fewer than two are present.
 */
package nl.syrira.pvm.xml.route.dis;

abstract class TableKey {

	private String table;
	private String field;

	public TableKey(String table, String field) {
		this.table = table;
		this.field = field;
	}

	public String toString() {
		return table + ":" + field;
	}

	TableKey(String[] spec) {
		this(spec[0], spec[1]);
	}

	public TableKey(String spec) {
		this(spec.split(":"));
	}

	public String getTable() {
		return table;
	}

	public String getField() {
		return field;
	}
}
