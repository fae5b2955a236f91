/*
 * Closes the given object from a JVM shutdown hook thread.
 */
package com.talnolio.liverebel.common.util;

import com.talnolio.liverebel.common.ZtClosable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownUtil {
    private static final Logger log = LoggerFactory.getLogger(ShutdownUtil.class);

    public static void registerShutdownHook(final ZtClosable closable){
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                // Any exception from close is logged rather than thrown, so it cannot escape the
                // hook thread.
                try {
                    closable.close();
                } catch (Exception e) {
                    log.error("Failed on shutdown:", e);
                }
            }
        });
    }
}
