/*
 * Runs child steps in order through one ListIterator, whose position records progress for run,
 * undo and resume. A failed child leaves the cursor before it, so a later run retries that child
 * and undo begins with the last child that succeeded. Nested StepLists keep their own cursors.
 */
package jobs.update;

import java.util.List;
import java.util.ListIterator;

public class StepList implements ActivationStep {
    private List<ActivationStep> children;
    private ListIterator<ActivationStep> it;

    protected ActivationContext activation;

    public StepList(List<ActivationStep> children) {
        this(children, null);
    }

    public StepList(List<ActivationStep> children, ActivationStep continueAfter) {
        this.children = children;
        it = children.listIterator();
        if (continueAfter != null) {
            skipTo(continueAfter);
        }
    }

    /**
     * Moves past every child up to and including continueAfter, matched by equals, and drains
     * nested lists before it so their undo treats them as completed. If continueAfter is not found
     * it throws, with the cursor left at the end.
     */
    private void skipTo(ActivationStep continueAfter) {
        while (it.hasNext()) {
            final ActivationStep child = it.next();
            if (continueAfter.equals(child)) {
                return;
            }
            if (child instanceof StepList) {
                ((StepList) child).skipAll();
            }
        }
        throw new IllegalArgumentException("Could not find step: " + continueAfter);
    }

    private void skipAll() {
        while (it.hasNext()) {
            it.next();
        }
    }

    /**
     * A list is bound to an activation through init(ActivationContext), not to a server.
     */
    public void init(ServerContext ctx) {
        throw new UnsupportedOperationException();
    }

    public void init(ActivationContext ctx) {
        this.activation = ctx;
    }

    public boolean run() {
        while (it.hasNext()) {
            // Checked before each child, so a child that is running always finishes first.
            if (activation.isCanceled()) {
                throw new ActivationCancel();
            }
            final ActivationStep child = it.next();
            // Stays false when run returns false or throws anything except ActivationCancel, and
            // then finally moves the cursor back before that child.
            boolean ok = false;
            try {
                ok = child.run();
            } catch (ActivationCancel e) {
                // do not undo, just cancel
                ok = true;
                throw e;
            } finally {
                if (!ok) {
                    it.previous();
                }
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Undoes completed children newest first and moves the cursor back to the start, so a later
     * run would redo them all.
     */
    public void undo() {
        while (it.hasPrevious()) {
            it.previous().undo();
        }
    }

    @Override
    public String toString() {
        return (children != null) ? children.toString() : "empty StepList";
    }
}
