/*
 * Gathers the outcome of activating an application: ordinary and critical error messages plus the
 * resulting application info. throwIfError turns any recorded error into an ActivationError.
 */
package bus.task;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class ActivationResult {

	public List<String> errors;
	public List<String> criticalErrors;
	public ApplicationInfo info;
	
	public ActivationResult() {
		this.errors = new ArrayList<String>();
		this.criticalErrors = new ArrayList<String>();
	}

	/**
	 * A result is ok only when both lists are empty.
	 */
	public boolean isOk() {
		return this.errors.isEmpty() && this.criticalErrors.isEmpty();
	}
	
	public void throwIfError() {
		if (isOk()) {
			return;
		}
		
		// Critical messages come first, then the others. For example, ["disk full"] and
		// ["timeout"] give the message [disk full, timeout], and the error is critical because a
		// critical message exists.
		List<String> joined = new ArrayList<String>();
		joined.addAll(this.criticalErrors);
		joined.addAll(this.errors);
		throw new ActivationError(joined.toString(), !this.criticalErrors.isEmpty());
	}

	@Override
	public String toString() {
		return String.format("ActivationResult [errors=%s, criticalErrors=%s, info=%s]", 
			this.errors, 
			this.criticalErrors, 
			this.info);
	}

	public List getErrors() {
		return errors;
	}

	/**
	 * This raw-typed setter swaps in the list, and the cast does not check its elements.
	 */
	public void setErrors(List errors) {
		this.errors = (List<String>) errors;
	}

	public List getCriticalErrors() {
		return criticalErrors;
	}

	public void setCriticalErrors(List criticalErrors) {
		this.criticalErrors = (List<String>) criticalErrors;
	}

	public ApplicationInfo getInfo() {
		return info;
	}

	public void setInfo(ApplicationInfo info) {
		this.info = info;
	}
	
}
