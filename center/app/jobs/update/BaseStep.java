/*
 * Common base for steps. init binds a step to one server and caches that server's activation and
 * shared log, so init must run before run or undo. Steps use setCritical to flag the whole
 * activation when an effect cannot be undone.
 */
package jobs.update;

import bus.task.ActivationError;

public abstract class BaseStep implements ActivationStep {

    protected ActivationLog log;
    protected ActivationContext activation;
    protected ServerContext server;

    public void init(ServerContext ctx) {
        server = ctx;
        activation = ctx.getActivation();
        log = activation.getActivationLog();
    }

    /**
     * Only an ActivationError flagged as critical escalates; any other exception leaves the
     * activation unchanged.
     */
    protected void checkCritical(Exception e) {
        if (e instanceof ActivationError && ((ActivationError) e).isCritical()) {
            setCritical();
        }
    }

    protected void setCritical() {
        activation.setCritical();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + server + toStringParams() + "]";
    }

    protected String toStringParams() {
        return "";
    }

    /**
     * Yields " -> b" for a server whose target is b, or " -> null" when the server or its target
     * is null.
     */
    protected static String toStringParamsTarget(ServerContext server) {
        ServerContext target = server != null ? server.getTarget() : null;
        return " -> " + target;
    }
}
