/*
 * Checked exception for activation failures, with or without a message.
 */
package models.exceptions;

public class ActivatingException extends Exception {
	public ActivatingException(String string) {
		super(string);
	}

	public ActivatingException() {
		super();
	}
}
