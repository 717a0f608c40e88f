/*
 * Selects rows from fixed-width text tables unpacked from a zip. It keeps the patients whose
 * value, computed from the burgerservicenummer and geboortedatum fields, is in an inclusion set,
 * and then the zorgtraject rows linked to those patients by koppelnummer. Kept rows go to output
 * and are also added to indices, which map a table's primary key to a set of IndexEntry values. A
 * later table is filtered against the set built for the table it references. goFilter reads
 * patient.txt before zorgtraject.txt, so setWorkingDirService and setVBSNInclusionSet must be
 * called before it.
 */
package nl.syrira.pvm.xml.route.dis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.syrira.pvm.xml.conversion.FixedLengthField;
import nl.dorvolio.syrira.pvm.xml.conversion.LineFormatSpecifier;

import org.apache.log4j.Logger;

public class DISSZFilter {

	private static final Logger LOG = Logger.getLogger(DISSZFilter.class);

	private WorkingDirService workingDirService;

	/**
	 * Patient filter set. setVBSNInclusionSet replaces it.
	 */
	private Set<IndexEntry> VBSNInclusion = new HashSet<IndexEntry>();
	// primarykey to index mapping
	private Map<PrimaryKey, Set<IndexEntry>> indices = new HashMap<PrimaryKey, Set<IndexEntry>>();

	public void goFilter(File zipFile) throws IOException {
		depthFirst(zipFile);
	}

	/**
	 * Order matters: the patient pass creates the patient:koppelnummer index that the zorgtraject
	 * pass filters on. If no patient matched, that index is absent and no zorgtraject row passes.
	 */
	private void depthFirst(File zipFile) throws IOException {
		workingDirService.unpackZipFile(zipFile);
		TableFile table = createPatient();
		parse(workingDirService.getUnpackDir(), table);
		table = createZorgTraject();
		parse(workingDirService.getUnpackDir(), table);
	}

	/**
	 * Recursive walk from one table to the tables whose foreign keys point at it. others holds the
	 * tables not yet visited, keyed by name, and shrinks as the walk proceeds.
	 */
	private void breadthFirst(File unpackDir, TableFile start, Map<String, TableFile> others) throws IOException {
		// mark start as read
		others.remove(start.definition.getName());
		String hit = null;
		// read to first hit
		Map<String, String> row = findFirst(unpackDir, start);
		// No row in start matched its filter, so this branch ends without visiting children.
		if (row == null) {
			return;
		}
		// save hit
		output(start, row, "-");
		// make an iterator list of things reached from start but unread
		List<TableFile> nextUp = new ArrayList<TableFile>(others.size());
		// A child is any table with a foreign key that targets start's primary key.
		for (TableFile child : others.values()) {
			if (child.definition.reachedBy(start.definition) != null) {
				nextUp.add(child);
			}
		}
		// Indexing the hit before recursing lets children filter on it.
		IndexEntry entry = contribute(start.definition, row);
		// read children, grandchildren...
		for (TableFile child : nextUp) {
			child.definition.reachedBy(start.definition);
			breadthFirst(unpackDir, child, others);
		}

		// The entry is removed only after all children have used it.
		entry.setUsed(true);
		indices.get(start.definition.getPrimaryKey()).remove(entry);
	}

	private Map<String, String> findFirst(File unpackDir, TableFile table) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(unpackDir,
				table.definition.getFilename())), "ISO-8859-1"));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				Map<String, String> row = parseLine(line, table);
				// filterAndClobber removes the matched entry from the filter index, so the same
				// key cannot be hit twice.
				if (table.filterAndClobber(row)) {
					return row;
				}
			}
		} finally {
			reader.close();
		}
		return null;
	}

	private void parse(File unpackDir, TableFile table) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(unpackDir,
				table.definition.getFilename())), "ISO-8859-1"));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				Map<String, String> row = parseLine(line, table);
				// Each matching row is also contributed to this table's own index by filter.
				if (table.filter(row)) {
					output(table, row, line);
				}
			}
		} finally {
			reader.close();
		}
	}

	protected void output(TableFile table, Map<String, String> row, String line) {
		LOG.info(row.toString());
	}

	/**
	 * Cuts the line into consecutive fixed-width slices keyed by field tag, without trimming, so
	 * values keep their padding. Patient fields need 170 characters, and characters beyond the
	 * last field are ignored.
	 */
	private Map<String, String> parseLine(String line, TableFile table) {
		LineFormatSpecifier format = selectFormat(line, table);
		Map<String, String> row = new HashMap<String, String>(format.getFields().size());
		int pos = 0;
		for (FixedLengthField field : format.getFields()) {
			int endPos = pos + field.getLength();
			// A short line fails here instead of being padded.
			if (endPos > line.length()) {
				throw new StringIndexOutOfBoundsException("Cannot parse field " + field.getTag() + "@" + pos + ", length "
						+ field.getLength() + ", line too short (" + line.length() + "): " + line);
			}
			row.put(field.getTag(), line.substring(pos, endPos));
			pos = endPos;
		}
		return row;
	}

	private LineFormatSpecifier selectFormat(String line, TableFile table) {
		// The tables built here each have a single format, so this branch is the one taken.
		if (table.formats.size() < 2) {
			return table.formats.get(0);
		}
		// no selection among multiple formats
		return null;
	}

	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}

	/**
	 * Concatenates the two values as given, for example a 9-character and an 8-character field
	 * giving a 17-character key.
	 */
	String computeVBSN(String bsn, String dateOfBirthIso) {
		LOG.debug("Computing " + bsn + " " + dateOfBirthIso);
		return bsn + dateOfBirthIso;
	}

	TableFile createZorgTraject() {
		TableFile zorgtraject = new TableFile() {
			// Filters on the koppelnummer column against the index built from kept patient rows.
			protected String getValue(Map<String, String> row) {
				return row.get("koppelnummer");
			}

			protected Set<IndexEntry> getFilteringIndex() {
				PrimaryKey pk_pat = new PrimaryKey("patient:koppelnummer");
				return indices.get(pk_pat);
			}
		};
		// The primary key is zorgtraject:zorgtrajectnummer, with foreign keys to
		// patient:koppelnummer and back to zorgtraject itself.
		zorgtraject.definition = new TableDefinition("zorgtraject.txt", "zorgtrajectnummer",
				"koppelnummer:patient:koppelnummer", "zorgtraject_nr_parent:zorgtraject:zorgtrajectnummer");
		LineFormatSpecifier ztr = new LineFormatSpecifier();
		List<FixedLengthField> fields = new ArrayList<FixedLengthField>();
		fields.add(createField("status vlag", 1));
		fields.add(createField("zorgtrajectnummer", 15));
		fields.add(createField("zorgtrajectnummer parent", 15));
		fields.add(createField("begindatum zorgtraject", 8));
		fields.add(createField("einddatum zorgtraject", 8));
		fields.add(createField("koppelnummer", 15));
		fields.add(createField("verwijzende instelling", 8));
		fields.add(createField("verwijzend specialismecode", 4));
		fields.add(createField("code (zelf)verwijzer", 2));
		fields.add(createField("zorgtrajectnummer verwijzend specialisme", 15));
		ztr.setFields(fields);
		zorgtraject.formats = Collections.singletonList(ztr);
		return zorgtraject;
	}

	Set<IndexEntry> getVBSNInclusionSet() {
		return VBSNInclusion;
	}

	TableFile createPatient() {
		TableFile patient = new TableFile() {
			protected String getValue(Map<String, String> row) {
				// The lookup value is computeVBSN of the two fields, matched against the inclusion
				// set.
				return computeVBSN(row.get("burgerservicenummer"), row.get("geboortedatum"));
			}

			protected Set<IndexEntry> getFilteringIndex() {
				return getVBSNInclusionSet();
			}
		};
		// Kept patient rows are indexed under patient:koppelnummer, which the zorgtraject pass
		// reads.
		patient.definition = new TableDefinition("patient.txt", "koppelnummer");
		LineFormatSpecifier pat = new LineFormatSpecifier();
		List<FixedLengthField> fields = new ArrayList<FixedLengthField>();
		fields.add(createField("declarerende instelling", 8));
		fields.add(createField("instelling volgnr dis", 2));
		fields.add(createField("koppelnummer", 15));
		fields.add(createField("naam_1", 25));
		fields.add(createField("naam voorvoegsel_1", 10));
		fields.add(createField("naamcode_1", 1));
		fields.add(createField("naam_2", 25));
		fields.add(createField("naam voorvoegsel_2", 10));
		fields.add(createField("naamcode_2", 1));
		fields.add(createField("voorletters", 6));
		fields.add(createField("postcode", 6));
		fields.add(createField("huisnummer", 5));
		fields.add(createField("huisnummer toevoeging", 4));
		fields.add(createField("landcode", 2));
		fields.add(createField("geboortedatum", 8));
		fields.add(createField("geslacht", 1));
		fields.add(createField("burgerservicenummer", 9));
		fields.add(createField("patient_id", 32));
		pat.setFields(fields);
		patient.formats = Collections.singletonList(pat);
		return patient;
	}

	private FixedLengthField createField(final String name, int length) {
		FixedLengthField field = new FixedLengthField();
		field.setTag(name);
		field.setLength(length);
		return field;
	}

	/**
	 * A table's definition, its line formats, and the filter logic. Anonymous subclasses override
	 * getValue and getFilteringIndex.
	 */
	private class TableFile {
		TableDefinition definition;
		List<LineFormatSpecifier> formats;

		/**
		 * Membership test that keeps the filter set intact and indexes each passing row under this
		 * table's key. A missing filter set rejects every row.
		 */
		public boolean filter(Map<String, String> row) {
			Set<IndexEntry> fl = getFilteringIndex();
			if (fl != null) {
				String value = getValue(row);
				if (fl.contains(new IndexEntry(definition, null, value))) {
					contribute(definition, row);
					return true;
				}
			}
			return false;
		}

		/**
		 * Like filter, but it consumes the match from the set and does not index the row.
		 */
		public boolean filterAndClobber(Map<String, String> row) {
			Set<IndexEntry> fl = getFilteringIndex();
			if (fl != null) {
				String value = getValue(row);
				if (fl.remove(new IndexEntry(definition, null, value))) {
					return true;
				}
			}
			return false;
		}

		private String getPrimaryKeyValue(Map<String, String> row) {
			return row.get(definition.getPrimaryKey().getField());
		}

		// gets the value looked up in the filter index
		protected String getValue(Map<String, String> row) {
			return getPrimaryKeyValue(row);
		}

		// provides access to the filter index
		protected Set<IndexEntry> getFilteringIndex() {
			return indices.get(definition.getPrimaryKey());
		}
	}

	/**
	 * Lazily creates the set for a primary key on its first contribution, then adds an entry built
	 * from the row keyed on the primary-key field.
	 */
	public IndexEntry contribute(TableDefinition definition, Map<String, String> row) {
		Set<IndexEntry> list = indices.get(definition.getPrimaryKey());
		if (list == null) {
			LOG.info("Creating index for " + definition.getPrimaryKey());
			list = new HashSet<IndexEntry>(1200);
			indices.put(definition.getPrimaryKey(), list);
		}
		IndexEntry entry = new IndexEntry(definition, definition.getPrimaryKey().getField(), row);
		list.add(entry);
		return entry;
	}

	/**
	 * Wraps each string as an IndexEntry of a one-column inclusion table, so it can be compared
	 * with patient lookups.
	 */
	public void setVBSNInclusionSet(Set<String> vBSNInclusion) {
		VBSNInclusion = new HashSet<IndexEntry>();
		TableDefinition inclusion = new TableDefinition("inlcusie.txt", "vbsn");
		for (String v : vBSNInclusion) {
			VBSNInclusion.add(new IndexEntry(inclusion, "vbsn", v));
		}
	}
}
