/*
 * Table key whose equality is by table and field names. hashCode hashes the same "table:field"
 * text, so equal keys hash alike.
 */
package nl.syrira.pvm.xml.route.dis;

public class PrimaryKey extends TableKey {

	public PrimaryKey(String spec) {
		super(spec);
	}

	public PrimaryKey(String table, String field) {
		super(table, field);
	}

	public boolean equals(Object obj) {
		if (obj instanceof PrimaryKey) {
			PrimaryKey other = (PrimaryKey) obj;
			// Requires a non-null table and field on this key.
			if (getTable().equals(other.getTable()) && getField().equals(other.getField())) {
				return true;
			}
			return false;
		}
		return super.equals(obj);
	}

	public int hashCode() {
		return super.toString().hashCode();
	}

	public String toString() {
		return "[PK]" + super.toString();
	}
}
