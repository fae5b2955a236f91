/*
 * Checked exception for archive failures, carrying an optional message.
 */
package models.exceptions;

public class ArchiveException extends Exception {
	public ArchiveException(String string) {
		super(string);
	}
	
	public ArchiveException() {
		super();
	}
}
