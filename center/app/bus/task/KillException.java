/*
 * Task exception whose joinWithCurrentThread returns a copy made on the calling thread, with the
 * original as cause.
 */
package bus.task;

public class KillException extends TaskException {

	public KillException(String reason) {
		super(reason);
	}
	
	@Override
	public TaskException joinWithCurrentThread() {
		KillException copy = new KillException(this.getMessage());
		copy.initCause(this);
		return copy;
	}

	public KillException() {
	}

}
