package nl.syrira.pvm.xml.route.dis;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts a regular file named pakbon.txt, in any case, before all other files. Other files compare
 * equal, so a stable sort keeps their order.
 */
public class PakbonFileFirst implements Comparator<File>{

	@Override
	public int compare(File o1, File o2) {
		return Integer.signum(weight(o1)-weight(o2));
	}

	int weight(File f){
		if("pakbon.txt".equalsIgnoreCase(f.getName()) && f.isFile()){
			return 0;
		}
		return 1;
	}
}
