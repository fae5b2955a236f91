/*
 * Unchecked exception carrying a message and a flag that marks the failure as critical.
 */
package bus.task;

public class ActivationError extends RuntimeException {
	
	private boolean critical;
	
	public ActivationError(String reason, boolean critical) {
		super(reason);
		this.critical = critical;
	}
	
	public boolean isCritical() {
		return critical;
	}
	
	/**
	 * This form leaves critical false.
	 */
	public ActivationError() {
	}
	
}
