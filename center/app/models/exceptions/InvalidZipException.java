/*
 * Archive exception subtype for invalid zip input, optionally with message.
 */
package models.exceptions;

public class InvalidZipException extends ArchiveException {

	public InvalidZipException(String string) {
		super(string);
	}
	
	public InvalidZipException(){
		super();
	}


}
