/*
 * A table column that references another table's primary key.
 */
package nl.syrira.pvm.xml.route.dis;

public class ForeignKey extends TableKey {

	private PrimaryKey foreignTable;

	public ForeignKey(String spec, PrimaryKey other) {
		super(spec);
		foreignTable = other;
	}
	
	public PrimaryKey getTargetKey(){
		return foreignTable;
	}

}
