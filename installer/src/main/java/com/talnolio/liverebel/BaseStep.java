/*
 * Gives installer steps their shared SetupContext. init stores it and returns the step.
 * getAgentDir asks the context on every call, so the step follows whichever agent home is current.
 */
package com.talnolio.liverebel;

import java.io.IOException;

/**
 * Superclass for installer steps.
 */
public abstract class BaseStep implements Step {

    protected SetupContext context;
    
    public BaseStep() {
    }

    public Step init(SetupContext context) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        this.context = context;
        return this;
    }

    protected AgentDir getAgentDir() {
        return context.getAgentDir();
    }

    /**
    * The default implementation is no-op.
    */
    public void finish() throws Throwable {
    }

}
