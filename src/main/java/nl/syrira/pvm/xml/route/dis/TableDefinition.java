/*
 * Describes one text table: file name, primary key, and foreign keys. Table names come from the
 * file name, and reachedBy and getKey walk the foreign keys to link tables.
 */
package nl.syrira.pvm.xml.route.dis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TableDefinition {

	private String filename;
	private PrimaryKey pk;
	private List<ForeignKey> fkList = new LinkedList<ForeignKey>();

	public TableDefinition(final String filename, String pkfield, String... fkspecs) {
		this.filename = filename;
		// The table name is the text before the first dot, so "patient.txt" gives "patient".
		String table = filename.split("\\.")[0];
		pk = new PrimaryKey(table, pkfield);

		if (fkspecs.length > 0) {
			List<ForeignKey> keys = new LinkedList<ForeignKey>();
			for (String fk : fkspecs) {
				// Spec form is localField:targetTable:targetField.
				// "koppelnummer:patient:koppelnummer" in zorgtraject gives
				// zorgtraject:koppelnummer pointing to [PK]patient:koppelnummer. A spec with fewer
				// than three parts throws.
				String[] parts = fk.split(":");
				keys.add(new ForeignKey(table + ":" + parts[0],
						new PrimaryKey(parts[1], parts[2])));
			}
			this.fkList = keys;
		}
	}

	/**
	 * Returns the first of this table's foreign keys aimed at start's primary key, so
	 * zorgtraject.reachedBy(zorgtraject) matches its parent key.
	 */
	public ForeignKey reachedBy(TableDefinition start) {
		PrimaryKey startKey = start.pk;
		if (fkList != null) {
			for (ForeignKey fk : fkList) {
				if (fk.getTargetKey().equals(startKey)) {
					return fk;
				}
			}
		}
		return null;
	}

	/**
	 * Names of the tables this table references.
	 */
	public Set<String> reaching() {
		Set<String> targets = new HashSet<String>();
		if (fkList != null) {
			for (ForeignKey fk : fkList) {
				targets.add(fk.getTargetKey().getTable());
			}
			return targets;
		}
		return targets;
	}

	public String getName() {
		return pk.getTable();
	}

	public String getFilename() {
		return filename;
	}

	public PrimaryKey getPrimaryKey() {
		return pk;
	}

	public List<ForeignKey> getForeignKeys() {
		return new ArrayList<ForeignKey>(fkList);
	}

	public ForeignKey getKey(String targetTable) {
		for (ForeignKey fk : fkList) {
			if (fk.getTargetKey().getTable().equals(targetTable)) {
				return fk;
			}
		}
		return null;
	}
}
