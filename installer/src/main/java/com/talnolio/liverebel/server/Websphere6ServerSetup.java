/*
 * Finds the server's home directory by reading WAS_HOME from the profile's setupCmdLine script,
 * locates a launcher jar under it, and patches the WsServerLauncher class inside that jar with
 * Javassist. When the LIVEREBEL environment variable is true, the patched class puts
 * LR_DAEMON_OPTS and "-jar <LR_AGENT_HOME>/lib/lr-daemon.jar" in front of each launched process's
 * arguments. init must run before isFound and setup because it sets the launcher fields. setup
 * serializes patching through a lock file next to the jar. A patched jar replaces the launcher,
 * the previous jar is kept with a ".original" suffix, and a field named liverebel added to the
 * class marks it as patched. Subclasses change the launcher path, the class path and how the
 * argument vector is reached.
 */
package com.talnolio.liverebel.server;

import com.talnolio.liverebel.BaseServerSetup;
import com.talnolio.liverebel.InstallerException;
import com.talnolio.liverebel.SetupContext;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javassist.CannotCompileException;
import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.zeroturnaround.zip.ZipUtil;

public class Websphere6ServerSetup extends BaseServerSetup {

	/**
	 * With a one-second sleep between attempts, 30 attempts wait about 29 seconds at most.
	 */
	private final static int LOCK_RETRY_COUNT = 30;

    protected File startScript;
    protected File launcher;
    /**
     * Both paths sit next to the launcher: <launcher>.original keeps the unpatched jar and
     * <launcher>.lock is the file that gets locked.
     */
    private File originalLauncher;
    private File launcherLockFile;
    private Lock launcherLock;

    public void init(SetupContext context) {
        super.init(context);
        initInternal(context, "plugins/com.ibm.ws.runtime_6.1.0.jar");
    }

    protected void initInternal(SetupContext context, String launcherPath) {

        File setupCmdLineScript = new File(new File(context.getServerHome(), "bin"),
                context.isWindows() ? "setupCmdLine.bat" : "setupCmdLine.sh");

        // If WAS_HOME is not found or its directory is missing, launcher stays null and isFound
        // returns false.
        String wasHomePath = findWasHome(setupCmdLineScript);

        File wasHome = wasHomePath != null ? new File(wasHomePath) : null;

        if (wasHome != null && wasHome.exists()) {
        	initHomeExists(wasHome, launcherPath);
        }

        startScript = new File(new File(context.getServerHome(), "bin"),
                context.isWindows() ? "startServer.bat" : "startServer.sh");
    }

	protected void initHomeExists(File wasHome, String launcherPath) {
		launcher = new File(wasHome, launcherPath);
        originalLauncher = new File(launcher.getAbsolutePath() + ".original");
        launcherLockFile = new File(launcher.getAbsolutePath() + ".lock");
        launcherLock = new Lock(launcherLockFile);
	}

    protected String findWasHome(File setupCmdLine) {
        if (setupCmdLine.exists()) {
            try {
                List lines = FileUtils.readLines(setupCmdLine);
                for (Iterator i = lines.iterator(); i.hasNext();) {
                    String line = (String) i.next();
                    // Matches the first line containing WAS_HOME= anywhere, so set and export
                    // forms both work. Spaces and double quotes are stripped from both ends, for
                    // example WAS_HOME="/opt/was" gives /opt/was. On a read error it prints the
                    // error and returns null.
                    if (line.indexOf("WAS_HOME=") != -1) {
                        return StringUtils.strip(StringUtils.substringAfter(line, "WAS_HOME="), " \"");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getName() {
        return "WebSphere";
    }

    public boolean isFound() {
    	// The null checks cover the case where init found no home and left the launcher unset.
    	if (launcher == null || startScript == null) {
    		return false;
    	}
        if (!launcher.exists() || !startScript.exists()) {
            return false;
        }
        return true;
    }

    public void setup() throws IOException {
        boolean locked = false;
        int cnt = 0;
        try {
            // An interrupt can only come from the sleep, which happens while locked is still
            // false, so an interrupted wait always ends in the failure warning.
            while (!locked && cnt < LOCK_RETRY_COUNT) {
                if (cnt != 0) {
                    Thread.sleep(1000);
                }
                // Let's try to acquire a lock which would
                // avoid patching ws runtime launcher in
                // many threads at the same time.
                locked = launcherLock.tryLock();
                cnt++;
            }
        } catch (InterruptedException e) {
            System.out.println("WARNING! Aquireing lock for patching " + launcher
                    + " was interrupted after " + cnt + " attempts");
        }
        
        // The lock is released in finally, so it is freed even when patching throws.
        if (locked) {
            try {
            	setupInternal();
            } finally {
                // Release the lock
                launcherLock.release();
            }
        } else {
            System.out.println("WARNING! Failed to aquire lock for patching " + launcher);
        }
    }
	
	public void setupInternal() throws IOException { 
       
       if (!context.isWindows()) {
            configureInitScript();
        }

        try {
            // A fresh pool each time means the recursive re-patch does not see the class cached
            // from the already-patched jar.
            ClassPool cp = new ClassPool(true);

            ClassPath path = createClassPath(cp);

            CtClass ctClass = cp.get("com.ibm.ws.management.tools.WsServerLauncher");

            String fieldName = "liverebel";

            boolean alreadyPatched = true;
            try {
                ctClass.getDeclaredField(fieldName);
            } catch (NotFoundException e) {
                alreadyPatched = false;
            }

            if (alreadyPatched) {
                // A patched jar modified within the last 60 seconds is taken as the work of a
                // parallel run. An older one is replaced by its .original copy and patched again.
                // The pool's class path entry and the cached class are dropped first to release
                // the jar.
                if (launcher.lastModified() > System.currentTimeMillis() - 60000) {
                    // already processed within the last minute - certainly one of the
                    // parallel threads has done the job
                    System.out.println("Skipped patching " + launcher + " because it was already patched "
                            + ((System.currentTimeMillis() - launcher.lastModified()) / 1000)
                            + " seconds ago");
                } else if (originalLauncher.exists()) {
                    // remove location from CP
                    cp.removeClassPath(path);
                    // detach the class
                    ctClass.detach();
                    // delete the "fixed" launcher
                    launcher.delete();
                    // rename the original
                    if (originalLauncher.renameTo(launcher)) {
                        // redo from scratch
                    	setupInternal();
                    } else {
                        // couldn't rename - give up
                        System.out.println(launcher + " is already patched and was not be patched again");
                    }
                } else {
                    System.out.println(launcher + " is already patched but could not find " + originalLauncher);
                }
                return;
            }

            // The marker field is added before the class is written, so later runs detect the
            // patch through getDeclaredField.
            CtField field = new CtField(CtClass.booleanType, fieldName, ctClass);
            ctClass.addField(field);

            process(ctClass);

            // release file handle
            cp.removeClassPath(path);

            apply(ctClass);
        } catch (CannotCompileException e) {
            e.printStackTrace();
            throw new InstallerException("Could not patch " + launcher + ": " + e);
        } catch (NotFoundException e) {
            e.printStackTrace();
            throw new InstallerException("Could not patch " + launcher + ": " + e);
        }
	}

    /**
     * Returns the launcher's class path entry so that setupInternal can remove it later. Overrides
     * may append more entries but must return this one.
     */
    protected ClassPath createClassPath(ClassPool cp) throws NotFoundException {
        return cp.appendClassPath(launcher.getAbsolutePath());
    }

    private void configureInitScript() throws IOException {
        File init = context.getAgentDir().getInitScript();
        // Only the first line ending in "LR_NO_PATH=" gets "true" appended and the file is
        // rewritten. Once set, the line no longer matches, so repeated runs leave it alone.
        List lines = FileUtils.readLines(init);
        for (ListIterator it = lines.listIterator(); it.hasNext();) {
            String line = (String) it.next();
            if (line.endsWith("LR_NO_PATH=")) {
                it.set(line + "true");
                FileUtils.writeLines(init, lines);
                break;
            }
        }
    }

    private void process(CtClass ctClass) throws NotFoundException, CannotCompileException {
        // Every launchProcess call inside runTool is wrapped; the original call always runs
        // afterwards.
        CtMethod method = ctClass.getDeclaredMethod("runTool");
        method.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("launchProcess")) {
                    // LR_DAEMON_OPTS is split on single spaces, and an existing
                    // -Djava.net.preferIPv4Stack flag is copied, not moved, ahead of -jar. For
                    // example, opts "-Xmx64m -Dx=1" and args [A, -Djava.net.preferIPv4Stack=true,
                    // B] become [-Xmx64m, -Dx=1, -Djava.net.preferIPv4Stack=true, -jar,
                    // <home>/lib/lr-daemon.jar, A, -Djava.net.preferIPv4Stack=true, B].
                    String instruction = "{" +
						"  if (Boolean.valueOf(System.getenv(\"LIVEREBEL\")).booleanValue()) {" +
						"    String daemonOpts = System.getenv(\"LR_DAEMON_OPTS\");" + 
						"    String[] opts;" +
						"    if (daemonOpts != null && daemonOpts.length() > 0) opts = daemonOpts.split(\" \"); else opts = new String[0];" +
						"    int optsLen = opts.length;" +
						getArgsVector() + 
						"    String preferIPv4StackArg = null;" +
						"    for (java.util.Iterator iter = args.iterator(); iter.hasNext();) {" +
						"      String arg = (String) iter.next();" +
						"      if (arg.startsWith(\"-Djava.net.preferIPv4Stack=\")) {" +
						"        preferIPv4StackArg = arg;" +
						"        break;" +
						"      }" +
						"    }" +
						"    args.addAll(0, java.util.Arrays.asList(opts));" +
						"    int additionalArgs = 0;" +
						"    if (preferIPv4StackArg != null) {" +
						"      args.add(optsLen + additionalArgs++, preferIPv4StackArg);" +
						"    }" +
						"    args.add(optsLen + additionalArgs++, \"-jar\");" +
						"    String agentHome = System.getenv(\"LR_AGENT_HOME\");" +
						"    String daemon = new java.io.File(new java.io.File(agentHome, \"lib\"), \"lr-daemon.jar\").getCanonicalPath();" +
						"    args.add(optsLen + additionalArgs++, daemon);" +
						"  }" +
						"  $_ = $proceed($$);" +
						"}";
                    m.replace(instruction);
                }
            }
        });
    }

    /**
     * Reads the private params field by reflection. Whatever an override returns must declare a
     * variable named args, because the generated code uses it.
     */
    protected String getArgsVector() {
        return "    com.ibm.ws.management.launcher.LaunchParams params = null;" +
                "    java.lang.reflect.Field f = $0.getClass().getDeclaredField(\"params\");" +
                "    f.setAccessible(true);" +
                "    params = (com.ibm.ws.management.launcher.LaunchParams)f.get($0);" +
                "    java.util.Vector args = params.getCommandLineArguments();";
    }

    public String getRunCommand() {
        return context.getAgentDir().getRunScript() + " " + startScript;
    }

    private void apply(CtClass ctClass) throws IOException {
        try {
            String classFile = getResourceName(ctClass);
            // If bytecode generation fails, the error is only printed and the launcher jar stays
            // unchanged.
            byte[] bytes = ctClass.toBytecode();
            apply(classFile, bytes);
        } catch (CannotCompileException e) {
            e.printStackTrace();
        }
    }

    private void apply(String classFile, byte[] bytes) throws IOException {
        // The modified jar is built in a temp file first. Only when the entry was replaced does
        // the current launcher move to .original, overwriting any older copy, and the temp jar
        // take its place; otherwise the temp file is deleted.
        File tmp = File.createTempFile("launcher", ".jar");
        boolean updated = ZipUtil.replaceEntry(launcher, classFile, bytes, tmp);
        if (updated) {
            FileUtils.deleteQuietly(originalLauncher);
            FileUtils.moveFile(launcher, originalLauncher);
            FileUtils.moveFile(tmp, launcher);
        } else {
            tmp.delete();
        }
    }

    private static String getResourceName(CtClass klass) {
        // For example, a.b.C becomes a/b/C.class, the entry name inside the jar.
        return klass.getName().replace('.', '/') + ".class";
    }

    /**
     * A file lock shared across processes. The channel stays open while the lock is held, because
     * closing the channel releases the lock.
     */
    private static class Lock {

        private final File lockFile;
        private FileLock fileLock;

        Lock(final File lockFile) {
            this.lockFile = lockFile;
        }

        boolean tryLock() throws IOException {
            // Opening the file in "rw" mode creates it if missing. tryLock returns null when
            // another process holds the lock, and an overlapping lock held within this JVM is also
            // treated as not acquired; in both cases the file is closed at once.
            RandomAccessFile file = new RandomAccessFile(lockFile, "rw");
            FileChannel fileChannel = file.getChannel();
            try {
                fileLock = fileChannel.tryLock();
            } catch (OverlappingFileLockException e) {
                fileLock = null;
            } finally {
                if (fileLock == null) {
                    file.close();
                }
            }
            return fileLock != null;
        }

        /**
         * Closing the channel releases the lock, and the lock file is then deleted. The fileLock
         * field is not cleared.
         */
        void release() {
            if (fileLock != null) {
                try {
                    fileLock.channel().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                lockFile.delete();
            }
        }
    }

}
