package com.talnolio.liverebel.common;

/**
 * Owners call close when finished; implementations may throw any exception.
 */
public interface ZtClosable {
    
    /**
     * Closes all associated resources.
     */
    public void close() throws Exception;
}
