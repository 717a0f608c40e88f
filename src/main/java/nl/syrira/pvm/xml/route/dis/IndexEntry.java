/*
 * Wraps one field value of a table row so that entries compare by value alone. The definition and
 * field only feed toString, and the used flag only changes that text.
 */
package nl.syrira.pvm.xml.route.dis;

import java.util.Map;
import java.util.Objects;

/**
 * One key value of a table row in a {@link DISSZFilter} index; equal entries have equal values.
 */
class IndexEntry {

	private final TableDefinition definition;
	private final String field;
	private final String value;
	private boolean used;

	IndexEntry(TableDefinition definition, String field, Map<String, String> row) {
		// A null row gives a null value, and entries with null values are equal to each other,
		// with hash code 0.
		this(definition, field, row == null ? null : row.get(field));
	}

	IndexEntry(TableDefinition definition, String field, String value) {
		this.definition = definition;
		this.field = field;
		this.value = value;
	}

	void setUsed(boolean used) {
		this.used = used;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IndexEntry && Objects.equals(value, ((IndexEntry) obj).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return definition.getName() + ":" + field + "=" + value + (used ? " (used)" : "");
	}
}
