package com.talnolio.liverebel;

import java.io.IOException;

/**
 * Lifecycle is init, then execute, then finish. Only execute may change the filesystem.
 */
public interface Step {

    /**
     * Called to initialize. Most of the work should be done here but no changes
     * should be made to filesystem until {@link #execute()} is called.
     */
    Step init(SetupContext context) throws IOException;

    /**
     * Executes the action.
     */
    void execute() throws Throwable;

    /**
     * Called after {@link #execute()}.
     */
    void finish() throws Throwable;

}
