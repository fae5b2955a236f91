/*
 * Keeps ZipFile handles open for the archives of two versions, so that repeated entry reads and
 * comparisons during a diff reuse them instead of reopening each file. For each version the
 * constructor opens the main archive file and its two cached files, skipping any that don't exist.
 * After close, calls fall back to the per-call reading of the parent class.
 */
package models.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import models.Archive;
import models.Version;

import org.zeroturnaround.zip.ZipUtil;

import play.Logger;

/**
 * A ZipHelper that keeps all needed ZIP files open during comparison operation.
 * Close it after the comparison is done.
 */
public class CompareZipHelper extends SimpleZipHelper{
	/**
	 * Opened ZIP files by 'File'.
	 */
	private Map<File, ZipFile> zipFiles = new HashMap<File, ZipFile>();
	/**
	 * Volatile so that a close on one thread is seen by readers on another, which then switch to
	 * the parent's file-based reads instead of using closed handles.
	 */
	private volatile boolean closed = false;
	
	public CompareZipHelper(Version v1, Version v2) throws IOException{
		try{
			open(v1);
			open(v2);
		}catch(IOException e){
			close();
			throw e;
		}
	}

	private void open(Version v) throws IOException{
		Archive archive = v.getArchive();
		open(archive.getFile());
		open(archive._getCachedFiles());
		open(archive._getCachedArchives());
	}
	
	private void open(File zip) throws IOException{
		// Missing files are skipped without error; a later read of such a file fails in getZipFile
		// with an IllegalArgumentException that lists the known files.
		if (!zip.exists()){
			return;
		}
		
		Logger.debug("Opening ZIP file '%s'...", zip);
		zipFiles.put(zip, new ZipFile(zip));		
	}

	/**
	 * Closes the ZIP files.
	 */
	public void close(){
		this.closed = true;
		for (ZipFile zipFile : zipFiles.values()){
			Logger.debug("Closing ZIP file '%s'...", zipFile.getName());
			ZipUtil.closeQuietly(zipFile);
		}
		zipFiles.clear();
	}
	
	private ZipFile getZipFile(File zip){
		ZipFile result = zipFiles.get(zip);
		if (result == null){
			throw new IllegalArgumentException("Unexpected file '" +
					zip + "', known files are " + zipFiles.keySet());
		}
		return result;
	}

	@Override
	public byte[] unpackEntry(File zip, String path){
		if (closed){
			return super.unpackEntry(zip, path);
		}else{
			return ZipUtil.unpackEntry(getZipFile(zip), path); 
		}
	}
	
	@Override
	public boolean entryEquals(File zip1, File zip2, String path1, String path2){
		if (closed){
			return super.entryEquals(zip1, zip2, path1, path2);
		}else{
			return ZipUtil.entryEquals(getZipFile(zip1), getZipFile(zip2), path1, path2);
		}
	}
}
