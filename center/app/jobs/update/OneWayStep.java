/*
 * Base for irreversible steps: undo only logs an error and flags the activation as critical.
 */
package jobs.update;

public abstract class OneWayStep extends BaseStep {

    @Override
    public final void undo() {
        log.error("Cannot undo %s.", getClass().getSimpleName());
        setCritical();
    }
}
