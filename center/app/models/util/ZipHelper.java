package models.util;

import java.io.File;

/**
 * The interface allows to use a persistent ZIP file handle during the comparison.
 */
public interface ZipHelper{
	/**
	 * name is the entry path inside zip, like path in entryEquals.
	 */
	byte[] unpackEntry(File zip, String name);
	boolean entryEquals(File zip1, File zip2, String path1, String path2);
}
