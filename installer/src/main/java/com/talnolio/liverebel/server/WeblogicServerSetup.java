/*
 * Detects a server domain directory from its bin scripts, then reads the domain's
 * config/config.xml to choose between a single server and several servers. In the multi-server
 * case each server gets an agent home at servers/<name>/lr-agent. setup appends shell or batch
 * lines to the domain environment script, so each started server selects its agent home and runs
 * that home's init script when the agent is enabled. It also rewrites the node manager's
 * process-builder class with Javassist, so processes it launches get daemon options and "-jar
 * lr-daemon.jar" put in front of their arguments, and it puts the patch jar first on the node
 * manager's CLASSPATH. setup and instruct read fields that isFound and prepare set, so isFound and
 * prepare must run first.
 */
package com.talnolio.liverebel.server;

import com.talnolio.liverebel.AgentDir;
import com.talnolio.liverebel.BaseServerSetup;
import com.talnolio.liverebel.InstallerException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class WeblogicServerSetup extends BaseServerSetup {
	private File setEnvScript;
	private File startScript;
	private File startManagedScript;
	private File servers;
	private WeblogicDomainInfo info;
	/**
	 * Agent home used when no server name is known: the installer's agent home in single-server
	 * mode, otherwise servers/<admin name>/lr-agent. It is written into the patched scripts and
	 * into the generated bytecode.
	 */
	private File adminServerAgentHome;
	/**
	 * True in single-server mode, or when the admin server's conf/enable marker already exists at
	 * prepare time; when false, setup deletes any marker it finds there.
	 */
	private boolean adminServerAgentEnabled;

	public String getName() {
		return "Weblogic";
	}
	
	public boolean isFound() {
		// A wlserver directory holding common/bin/wlst means the install root was chosen rather
		// than a domain, so this throws to tell the user instead of just returning false.
		File wlserver = new File(context.getServerHome(), "wlserver");
		if (wlserver.exists()) {
			File wlstScript = new File(new File(new File(wlserver, "common"), "bin"), context.isWindows() ?
					"wlst.cmd":
					"wlst.sh");
			if (wlstScript.exists()) {
				throw new InstallerException("Weblogic server found instead of a domain. Please go to a Weblogic domain directory!");				
			}
		}
		
		File bin = new File(context.getServerHome(), "bin");
		if (!bin.exists()) {
			return false;
		}
		setEnvScript = new File(bin, context.isWindows() ?
			"setDomainEnv.cmd":
			"setDomainEnv.sh");
		if (!setEnvScript.exists()) {
			return false;
		}
		startScript = new File(bin, context.isWindows() ?
			"startWebLogic.cmd":
			"startWebLogic.sh");
		if (!startScript.exists()) {
			return false;
		}
		startManagedScript = new File(bin, context.isWindows() ?
			"startManagedWebLogic.cmd":
			"startManagedWebLogic.sh");
		// A missing managed-server script is only reported and detection still succeeds; instruct
		// prints this path in multi-server mode.
		if (!startManagedScript.exists()) {
			System.out.println("Could not find " + startManagedScript);
		}
		return true;
	}

	public void prepare() throws IOException {
		File config = new File(new File(context.getServerHome(), "config"), "config.xml");
		if (!config.exists()) {
			throw new InstallerException("config.xml not found at " + config);
		}
		info = WeblogicDomainInfo.parse(config);
		if (info.isSingleServer()) {
			adminServerAgentHome = context.getAgentDir().getHome();
			adminServerAgentEnabled = true;
		} else {
			servers = new File(context.getServerHome(), "servers");
			// One agent home per server name, in iteration order. For example, servers admin and
			// ms1 give servers/admin/lr-agent and servers/ms1/lr-agent.
			File homes[] = new File[info.serverNames.size()];
			int i = 0;
			for (Iterator it = info.serverNames.iterator(); it.hasNext();) {
				String name = (String) it.next();
				File home = new File(new File(servers, name), "lr-agent");
				if (info.adminServerName.equals(name)) {
					adminServerAgentHome = home;
				}
				homes[i++] = home;
			}
			context.setAgentHomes(homes);
			// For several servers, the admin agent counts as enabled only if its enable marker was
			// already present.
			File enable = new File(new File(adminServerAgentHome, "conf"), "enable");
			if (enable.exists()) {
				adminServerAgentEnabled = true;
			}	
		}
		context.setAdminScriptEnabled(true);
	}
	
	public void setup() throws IOException {
		if (!adminServerAgentEnabled) {
			File enable = new File(new File(adminServerAgentHome, "conf"), "enable");
			if (enable.exists()) {
				FileUtils.forceDelete(enable);
			}			
			
		}
		// Script patch errors propagate to the caller, while node manager patch errors are only
		// logged. IllegalStateException covers the expected missing-file cases and prints one
		// line; any other error prints a stack trace.
		patchScript();
		try {
			patchNodeManager();
		}
		catch (IllegalStateException e) {
			System.err.println("Could not patch Weblogic Node Manager: " + e.getMessage());
		}
		catch (Exception e) {
			System.err.println("Could not patch Weblogic Node Manager:");
			e.printStackTrace();
		}
	}
	
	private void patchScript() throws IOException {
		// The whole block is built in memory so that it is handed to addCommandToEnd in a single
		// call.
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);	
		if (context.isWindows()) {
			patchWindowsScript(out);
		} else {
			patchUnixScript(out);
		}
		out.flush();
		addCommandToEnd(setEnvScript, sw.getBuffer().toString());
	}
	
	private void patchWindowsScript(PrintWriter out) {		
		// Defaults to the admin home and switches to servers\<SERVER_NAME>\lr-agent when
		// SERVER_NAME is set. The init script runs if the marker file exists or if LIVEREBEL was
		// already true in the environment.
		out.println("set LR_AGENT_HOME=" + adminServerAgentHome);
		if (!info.isSingleServer()) {
			out.println("if not \"%SERVER_NAME%\" == \"\" (");
			out.println("  set LR_AGENT_HOME=" + servers + "\\%SERVER_NAME%\\" + "lr-agent");
			out.println(")");
		}
		out.println("echo Using LR_AGENT_HOME:     %LR_AGENT_HOME%");
		out.println("if exist \"%LR_AGENT_HOME%\\conf\\enable\" (");
		out.println("  set LIVEREBEL=true");
		out.println(")");
		out.println("if \"%LIVEREBEL%\" == \"true\" (");
		out.println("  call \"%LR_AGENT_HOME%\\bin\\init.cmd\"");
		out.println(")");
	}

	private void patchUnixScript(PrintWriter out) {		
		// Paths are quoted because they may contain spaces. The same rule holds as on Windows: the
		// init script is sourced when LIVEREBEL is already true or the enable marker exists.
		out.println("export LR_AGENT_HOME=\"" + adminServerAgentHome + "\"");
		if (!info.isSingleServer()) {
			out.println("if [ \"${SERVER_NAME}\" != \"\" ] ; then");
			out.println("  export LR_AGENT_HOME=\"" + servers + "/${SERVER_NAME}/" + "lr-agent\"");
			out.println("fi");
		}
		out.println("echo \"Using LR_AGENT_HOME:     ${LR_AGENT_HOME}\"");
		out.println("if [ \"${LIVEREBEL}\" = \"true\" -o -f \"${LR_AGENT_HOME}/conf/enable\" ] ; then");
		out.println("  export LIVEREBEL=true");
		out.println("  . \"${LR_AGENT_HOME}/bin/init.sh\"");
		out.println("fi");
	}
	
	private void patchNodeManager() throws Exception {
		File home = findWeblogicHome();		
		System.out.println("Found Weblogic home at " + home);
		
		File server = new File(home, "server");
		File lib = new File(server, "lib");
		File weblogicJar = new File(lib, "weblogic.jar");
		if (!weblogicJar.exists()) {
			throw new IllegalStateException("Could not find " + weblogicJar);
		}
		
		File startNodeManagerScript = new File(new File(server, "bin"), context.isWindows()?
			"startNodeManager.cmd":
			"startNodeManager.sh"
		);
		if (!startNodeManagerScript.exists()) {
			throw new IllegalStateException("Could not find " + startNodeManagerScript);
		}
		
		// The patch jar is written next to weblogic.jar, in server/lib.
		File patchJar = new File(lib, "liverebel-patch.jar");
		patchNodeManager(weblogicJar, patchJar);
		patchStartNodeManagerScript(startNodeManagerScript, patchJar);
	}

	private void patchNodeManager(File weblogicJar, File patchJar)
		throws Exception {
		
		// The default pool is shared within the JVM. The imported packages let the generated
		// source use File, List, ArrayList and the reader types without qualifying them.
		ClassPool cp = ClassPool.getDefault();
		cp.appendClassPath(weblogicJar.getAbsolutePath());
		cp.importPackage("java.io");
		cp.importPackage("java.util");
		
		CtClass ctClass = cp.get("weblogic.nodemanager.server.WLSProcessBuilder");
		
		// create __prependArguments method
		{
			// escape doubles backslashes, so Windows paths stay valid inside the Java string
			// literal compiled by Javassist.
			String body = "List result = new ArrayList();" +
				"File lrAgentHome = new File(\"" + escape(adminServerAgentHome) + "\");";
			
			if (!info.isSingleServer()) {
				// serverMgr is resolved as a member of the patched class. A non-null server name
				// switches the home to that server's lr-agent directory.
				body += "String serverName = serverMgr.getServerName();" +
					"if (serverName != null) { " +
					"  lrAgentHome = new File(new File(new File(\"" + escape(servers) + "\"), serverName), \"" + "lr-agent" + "\");" +
					"}";
			}
			// When the enable marker exists, each line of lr-daemon.options becomes one argument,
			// followed by "-jar" and the daemon jar path. Without the marker the list is empty and
			// the command line is unchanged.
			body += "File conf = new File(lrAgentHome, \"conf\");" +
				"if (new File(conf, \"enable\").exists()) { " +
				" File file = new File(conf, \"lr-daemon.options\"); " +
				" if (file.exists()) { " +
				"   BufferedReader in = new BufferedReader(new FileReader(file));" +
				"   try {" +
				"     String line;" +
				"     while ((line = in.readLine()) != null) {" +
				"       result.add(line);" +
				"     } " +
				"   } " +
				"   finally {" +
				"     try { in.close(); } catch (IOException e) {}" +
				"   } " +
				" } " +
				" File daemonJar = new File(new File(lrAgentHome, \"lib\"), \"lr-daemon.jar\");" +
				" result.add(\"-jar\");" +
				" result.add(daemonJar.getAbsolutePath());" +
				"}" +
				"return result;";
			String methodName = "__prependArguments";
			ctClass.addMethod(CtNewMethod.make("private List " + methodName + "() {" + body + "}", ctClass));
		}
		
		// modify WLSProcessBuilder.getJavaCommandLine() method
		{
			CtMethod m;
			try {
				// The exact descriptor is tried first; if it is absent, the first declared method
				// with that name is used instead.
				m = ctClass.getMethod("getJavaCommandLine", "(Lweblogic/nodemanager/server/ServerManagerI;Lweblogic/nodemanager/common/StartupConfig;)[Ljava/lang/String;");
			}
			catch (NotFoundException e) {
				m = ctClass.getDeclaredMethod("getJavaCommandLine");
			}
			// A one-element array lets the anonymous editor record a hit, because it can only
			// capture final locals.
			final boolean found[] = new boolean[1];
			m.instrument(
				new ExprEditor() {							
					public void edit(MethodCall m) throws CannotCompileException {
						// Every toArray call in the method is rewritten. $0 is the list being
						// converted, and addAll(1, ...) inserts after its first element; for
						// example, [a, b] with [-jar, d.jar] becomes [a, -jar, d.jar, b]. $proceed
						// then runs the original toArray.
						if ("toArray".equals(m.getMethodName())) {
							String methodName = "__prependArguments";
							m.replace(
								"List args = " + methodName + "();" +
								"$0.addAll(1, args);" +
								"$_ = $proceed($$);"
							);
							found[0] = true;
						}
					}
				}
			);
			// With no toArray call nothing was inserted, so no patch jar is written and setup logs
			// this message.
			if (!found[0]) {
				throw new IllegalStateException("Could not find toArray() invocation in " + m.getName() + m.getSignature() + " ");
			}
		}
		// Only the modified class goes to patchJar; weblogic.jar itself is not rewritten here.
		ClassUtil.writeJar(ctClass, patchJar);
	}	

	private static String escape(File file) {
		// For example, C:\wl\servers becomes C:\\wl\\servers.
		return StringUtils.replace(file.getAbsolutePath(), "\\", "\\\\");
	}
	
	private void patchStartNodeManagerScript(File script, File patchJar)
		throws Exception
	{
		// The new line puts the patch jar ahead of the existing CLASSPATH entries, so its copy of
		// the class is found before the copies in later entries.
		if (context.isWindows()) {
			addCommandAfter(script, "set CLASSPATH=",
				"set CLASSPATH=" + patchJar.getAbsolutePath() + File.pathSeparator + "%CLASSPATH%"
			);
		} else {
			addCommandAfter(script, "CLASSPATH=",
				"CLASSPATH=" + patchJar.getAbsolutePath() + "${CLASSPATHSEP}${CLASSPATH}"
			);
		}
	}

	private File findWeblogicHome() throws IOException {
		// Takes the first line that starts exactly with the prefix and strips surrounding double
		// quotes, so WL_HOME="/opt/wl/wlserver" yields /opt/wl/wlserver. Indented lines do not
		// match.
		String prefix = context.isWindows() ?
			"set WL_HOME=":
			"WL_HOME=";
		List lines = FileUtils.readLines(setEnvScript);
		for (Iterator it = lines.iterator(); it.hasNext();) {
			String line = (String) it.next();
			if (line.startsWith(prefix)) {
				String value = line.substring(prefix.length());
				if (value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return new File(value);
			}
		}
		throw new IllegalStateException("Could not detect Weblogic Home from " + setEnvScript);
	}
	
	public void instruct() {
		AgentDir dir = context.getAgentDir();
		if (info.isSingleServer()) {
			System.out.println("To run " + getName() + " with LiveRebel execute the following command:");
			System.out.println();
		    System.out.println(startScript);
		    System.out.println();
		    System.out.println("To enable/disable LiveRebel (currently enabled) execute:");
		    System.out.println();
		    System.out.println(dir.getAdminScript() + " [enable | disable]");
		} else {
			System.out.println("To run " + getName() + " " + info.adminServerName + " with LiveRebel execute the following command:");
			System.out.println();
		    System.out.println(startScript);			
		    System.out.println();			
			System.out.println("To run " + getName() + " managed server with LiveRebel execute:");
		    System.out.println();
		    System.out.println(startManagedScript + " <server name> <admin URL>");
		    System.out.println();
			
			System.out.println("To enable/disable LiveRebel (currently enabled for managed servers) execute:");
		    System.out.println();
		    String s = File.separator;
		    // Prints a path template, because every managed server has its own admin script under
		    // its own lr-agent home.
		    System.out.println(servers + s + "<server name>" + s + "lr-agent" + s + dir.getBin().getName() + s + dir.getAdminScript().getName() + " [enable | disable]");
		}
		System.out.println();
	}

}
