/*
 * Unchecked signal that StepList throws on cancellation; it passes up without undoing any steps.
 */
package jobs.update;

public class ActivationCancel extends RuntimeException {
}
