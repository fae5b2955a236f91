/*
 * Listener with one cancel callback, registered through ActivationContext.addListener.
 */
package jobs.update;

public interface UpdateListener {

    void onCancel();
}
