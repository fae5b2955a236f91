/*
 * Step that fails, and logs an error, when the server's commands report no connection; there is
 * nothing to undo.
 */
package jobs.update;

public class CheckOnline extends BaseStep {
    @Override
    public boolean run() {
        boolean result = server.getCommands().isConnected();
        if (!result) {
            log.error("Server %s is not connected.", server.getName());
        }
        return result;
    }

    @Override
    public void undo() {
    }
}
