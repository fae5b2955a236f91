/*
 * A stateless ZipHelper that hands each read and comparison to ZipUtil with file paths, through
 * one shared instance.
 */
package models.util;

import java.io.File;

import org.zeroturnaround.zip.ZipUtil;

/**
 * Simple implementation, reads ZIP file every time.
 */
public class SimpleZipHelper implements ZipHelper{

	private static final ZipHelper INSTANCE = new SimpleZipHelper(); 
	
	public static ZipHelper getInstance(){
		return INSTANCE;
	}
	
	/**
	 * Protected so that code outside the package uses getInstance, while subclasses such as
	 * CompareZipHelper can still extend it.
	 */
	protected SimpleZipHelper(){}

	@Override
	public byte[] unpackEntry(File zip, String path){
		return ZipUtil.unpackEntry(zip, path);
	}

	@Override
	public boolean entryEquals(File zip1, File zip2, String path1, String path2){
		return ZipUtil.entryEquals(zip1, zip2, path1, path2);
	}
}
