package com.talnolio.liverebel;

import java.io.IOException;

/**
 * Provides installation methods for a server.
 *
 */
public interface ServerSetup {

    /**
     * Gives this object the installation context.
     */
    public void init(SetupContext context);

    /**
     * Returns name of this server.
     */
    public String getName();

    /**
     * Checks if the server could be installed.
     */
    public boolean isFound();

    /**
     * Prepares the installation.
     */
    public void prepare() throws IOException;

    /**
     * Installs the agent to work with the server.
     */
    public void setup() throws IOException;

    /**
     * Instructs the user how to run the server.
     */
    public void instruct();

    /**
     * Configures the app server to run as a service.
     */
    public boolean setupForService() throws IOException;

}
