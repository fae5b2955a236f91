/*
 * Unchecked exception type with no added state or behavior.
 */
package jobs.update;

public class ActivationPause extends RuntimeException {
}
