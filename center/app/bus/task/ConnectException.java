/*
 * Task exception for a failed connection.
 */
package bus.task;

public class ConnectException extends TaskException {
	
	public ConnectException(String reason) {
		super(reason);
	}
	
	@Override
	public TaskException joinWithCurrentThread() {
		// A new instance built here takes the calling thread's stack trace, and initCause keeps
		// the original, with the failing thread's trace, reachable as its cause.
		ConnectException copy = new ConnectException(this.getMessage());
		copy.initCause(this);
		return copy;
	}
	
	public ConnectException() {
	}
	
}
