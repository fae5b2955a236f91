/*
 * Defers work until a Play invocation ends: beforeInvocation gives the current thread a fresh
 * list, add queues Runnables on it, and invocationFinally detaches the list and runs each action
 * in order.
 */
package util;

import java.util.ArrayList;
import java.util.List;

import play.Logger;
import play.PlayPlugin;

public class BackgroundPlugin extends PlayPlugin {

    private static final ThreadLocal<List<Runnable>> actions = new ThreadLocal<List<Runnable>>();

    @Override
    public void beforeInvocation() {
        init();
    }

    @Override
    public void invocationFinally() {
        finish();
    }

    public static void init() {
        Logger.trace("beforeInvocation");
        actions.set(new ArrayList<Runnable>());
    }

    public static void finish() {
        Logger.trace("invocationFinally");
        List<Runnable> list = actions.get();
        actions.set(null);
        if (list != null) {
            for (Runnable action : list) {
                Logger.info("Running [%s]", action);
                // A failing action is logged and the remaining actions still run.
                try {
                    action.run();
                } catch (Exception e) {
                    Logger.error("Error occured while invoking %s", action);
                }
            }
        }
    }

    /**
     * Only works after init on the same thread; otherwise actions.get() is null and the call
     * fails.
     */
    public static void add(Runnable action) {
        Logger.info("Adding [%s]", action);
        actions.get().add(action);
    }

}
