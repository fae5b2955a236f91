/*
 * During Play bytecode enhancement, the three listed classes keep their plain compiled bytecode
 * instead of enhanced bytecode.
 */
package util;

import java.util.HashSet;
import java.util.Set;

import play.Logger;
import play.PlayPlugin;
import play.classloading.ApplicationClasses;

public class BypassEnhancerPlugin extends PlayPlugin {

    private final static Set<String> classNames = new HashSet<String>();

    static {
        classNames.add("models.FastResource");
        classNames.add("models.util.ArchiveScannerImpl");
        // The $1 name is an anonymous inner class of ArchiveScannerImpl, which is enhanced as its
        // own class.
        classNames.add("models.util.ArchiveScannerImpl$1");
    }

    @Override
    public void enhance(ApplicationClasses.ApplicationClass applicationClass) throws Exception {
        if (classNames.contains(applicationClass.name)) {
            Logger.trace("Bypassed enhancers for %s", applicationClass.name);
            applicationClass.enhancedByteCode = applicationClass.javaByteCode;
        }
    }
}
