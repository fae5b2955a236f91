/*
 * Handles a newer server layout: the launcher class is in com.ibm.ws.admin.services.jar,
 * plugins/com.ibm.ws.runtime.jar must also exist and be on the Javassist class path, and the
 * argument vector is read through getLaunchParams instead of reflection.
 */
package com.talnolio.liverebel.server;

import com.talnolio.liverebel.SetupContext;

import java.io.File;

import javassist.ClassPath;
import javassist.ClassPool;
import javassist.NotFoundException;

public class WebsphereServerSetup extends Websphere6ServerSetup {

    private File runtime;
	
	public void init(SetupContext context) {
        super.init(context);
        // The second initInternal call overwrites the launcher fields that super.init set from the
        // older jar path.
        initInternal(context, "plugins/com.ibm.ws.admin.services.jar");
    }
	
	protected void initHomeExists(File wasHome, String launcherPath) {
		super.initHomeExists(wasHome, launcherPath);
        runtime = new File(wasHome, "plugins/com.ibm.ws.runtime.jar");
	}
	
	public boolean isFound() {
		if (launcher == null || startScript == null || runtime == null) {
			return false;
		}
		if (!launcher.exists() || !startScript.exists() || !runtime.exists()) {
            return false;
        }
		return true;
	}
	
    protected ClassPath createClassPath(ClassPool cp) throws NotFoundException {
        ClassPath path = super.createClassPath(cp);
        // The runtime entry is appended but not returned, so setupInternal removes only the
        // launcher entry.
        cp.appendClassPath(runtime.getAbsolutePath());
        return path;
    }
    
    protected String getArgsVector() {
        return "    java.util.Vector args = $0.getLaunchParams().getCommandLineArguments();";
    }
    
    public String getRunCommand() {
        // The run command also passes server1 to the start script.
        return super.getRunCommand() + " server1";
    }

}
