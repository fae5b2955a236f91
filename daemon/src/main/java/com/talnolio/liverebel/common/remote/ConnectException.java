/*
 * Unchecked exception carrying only a message, used for connection failures.
 */
package com.talnolio.liverebel.common.remote;

public class ConnectException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public ConnectException(String detailMessage) {
		super(detailMessage);
	}
}
