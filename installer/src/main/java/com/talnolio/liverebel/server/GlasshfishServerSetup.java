/*
 * Installs the LiveRebel agent into GlassFish by patching the GFLauncher class inside
 * modules/launcher.jar. init locates the GlassFish directory and sets launcher, which isFound()
 * tests, only when it succeeds. prepare() parses each domain's domain.xml and registers one
 * lr-agent home per domain and per non-admin server. setup() checks the needed files, then
 * rewrites GFLauncher.setCommandLine so that every launch appends the LiveRebel daemon to the
 * command line when an enable file exists under the instance root. A launcher.jar.original backup
 * lets a later run restore the clean jar and patch it again, and instruct() prints how to start
 * and toggle the agent.
 */
package com.talnolio.liverebel.server;

import com.talnolio.liverebel.AgentDir;
import com.talnolio.liverebel.BaseServerSetup;
import com.talnolio.liverebel.InstallerException;
import com.talnolio.liverebel.SetupContext;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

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
import org.zeroturnaround.zip.ZipUtil;

public class GlasshfishServerSetup extends BaseServerSetup {

  private boolean isInstallationRoot = false;

  private File glassfish;

  private File startScript;

  private File launcher;

  private File glassfishApiJar;

  private File originalLauncher;

  private File nodesHome;

  private File[] domains;

  private boolean hasNodes;

  protected String glassfishDasDaemonPath;
  protected String glassfishDasEnableFilePath;

  public void init(SetupContext context) {
    super.init(context);

    // Tried in order: ./glassfish (installation root), then serverHome/glassfish, then
    // serverHome/../.., which fits a server home that is a domain directory two levels below the
    // glassfish folder.
    glassfish = new File("glassfish");
    if (glassfish.exists()) {
      isInstallationRoot = true;
    } else {
      glassfish = new File(context.getServerHome(), "glassfish");
      if (glassfish.exists()) {
        isInstallationRoot = false;
      } else {
        glassfish = new File(new File(context.getServerHome(), ".."), "..");
        glassfishApiJar = new File(new File(glassfish, "modules"), "glassfish-api.jar");
        // When none of the three matches, the method returns before setting launcher, so isFound()
        // is false; if a domain.xml here mentions GlassFish, the user is first told to pass
        // serverHome pointing at the GlassFish root.
        if (!glassfish.exists() || !glassfishApiJar.exists()) {
          File domainConfig = new File(new File(context.getServerHome(), "config"), "domain.xml");
          if (!domainConfig.exists()) return;
          try {
            String domainXmlContent = FileUtils.readFileToString(domainConfig);
            if (domainXmlContent.indexOf("GlassFish") > -1) {
              System.out.println("You're running installer in the Glassfish domain directory.");
              System.out.println("To install the agent successfully, I need access to the installation root ");
              System.out.println("of the GlassFish server.");
              System.out.println("Please run the installer againg, with:");
              System.out.println("\t\"-DserverHome=path/to/GF/root\"");
              System.out.println("property specified");
            }
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
          return;
        }
        isInstallationRoot = false;
      }
    }

    launcher = new File(new File(glassfish, "modules"), "launcher.jar");
    glassfishApiJar = new File(new File(glassfish, "modules"), "glassfish-api.jar");
    // asadmin lives in the bin folder beside glassfish, for example root/bin/asadmin, or
    // asadmin.bat on Windows.
    startScript = new File(new File(new File(glassfish, ".."), "bin"), context.isWindows() ? "asadmin.bat" : "asadmin");
    // Backup path such as modules/launcher.jar.original; apply() moves the unpatched jar here.
    originalLauncher = new File(launcher.getAbsolutePath() + ".original");
    if (isInstallationRoot) {
      domains = new File(glassfish, "domains").listFiles();
      nodesHome = new File(glassfish, "nodes");
    } else {
      // Outside an installation root, only the working directory is treated as a domain, and
      // nodesHome stays null.
      domains = new File[] { new File(".") };
    }
  }

  public void prepare() throws IOException {
    context.setAdminScriptEnabled(true);
    Set agentHomes = new LinkedHashSet();
    Collection domainInfos = parseDomains();
    boolean domainsHaveNodes = false;
    for (Iterator iter = domainInfos.iterator(); iter.hasNext();) {
      GlassfishDomainInfo info = (GlassfishDomainInfo) iter.next();
      agentHomes.add(new File(info.domainHome, "lr-agent"));
      if (!info.hasNodes()) continue;
      domainsHaveNodes = true;
      for (Iterator it = info.servers.iterator(); it.hasNext();) {
        GlassFishServer node = (GlassFishServer) it.next();
        // The admin server runs from the domain directory, whose lr-agent home was already added
        // above.
        if (info.adminServerName.equals(node.getName())) continue;
        File home = null;
        // Example at an installation root: instance i1 on node n1 gets
        // glassfish/nodes/n1/i1/lr-agent; otherwise the node home comes from the domain's
        // install-dir mapping.
        if (isInstallationRoot) {
          home = new File(new File(new File(nodesHome, node.getNodeRef()), node.getName()), "lr-agent");
        } else {
          home = new File(new File((File) info.nodeHomes.get(node.getNodeRef()), node.getName()), "lr-agent");
        }
        agentHomes.add(home);
      }
    }
    hasNodes = domainsHaveNodes;
    context.setAgentHomes((File[]) agentHomes.toArray(new File[agentHomes.size()]));
  }

  private Collection parseDomains() {
    Collection domainInfos = new LinkedList();
    for (int i = 0; i < domains.length; i++) {
      // Files and folders without config/domain.xml are skipped, but a domain.xml that fails in
      // parse() aborts preparation with an InstallerException.
      if (domains[i].isDirectory()) {
        File config = new File(new File(domains[i], "config"), "domain.xml");
        if (config.exists()) {
          GlassfishDomainInfo info = GlassfishDomainInfo.parse(domains[i], config, glassfish);
          domainInfos.add(info);
        }
      }
    }
    return domainInfos;
  }

  public String getName() {
    return "Glasshfish";
  }

  public boolean isFound() {
    return launcher != null;
  }

  public void setup() throws IOException {
    if (glassfishApiJar == null || !glassfishApiJar.exists()) {
      throw new InstallerException("Didn't find glassfish-api.jar");
    }
    if (!launcher.exists()) throw new InstallerException("File " + launcher + " does not exist.");
    if (!startScript.exists()) throw new InstallerException("Necessary script " + startScript + " does not exist.");
    if (!glassfishApiJar.exists()) throw new InstallerException("Necessary for install file " + glassfishApiJar + " does not exist.");
    patchAdminLauncher();
  }

  private void patchAdminLauncher() throws IOException {
    try {
      // The pool starts from the system class path; importing java.io lets the injected source use
      // File, BufferedReader and FileReader unqualified.
      ClassPool cp = new ClassPool(true);
      cp.importPackage("java.io");
      ClassPath launcherPath = cp.appendClassPath(launcher.getAbsolutePath());
      cp.appendClassPath(glassfishApiJar.getAbsolutePath());
      CtClass ctClass = cp.get("com.sun.enterprise.admin.launcher.GFLauncher");
      final String fieldName = "liverebel";

      // The marker field named liverebel, added below, is how an already patched launcher is
      // recognised.
      boolean alreadyPatched = true;
      try {
        ctClass.getDeclaredField(fieldName);
      } catch (NotFoundException e) {
        alreadyPatched = false;
      }

      if (alreadyPatched) {
        // With a backup present, the patched jar is replaced by it and setup() runs again, so the
        // new patch starts from the clean class; the class path is removed and the class detached
        // first so the pool stops reading the old jar.
        if (originalLauncher.exists()) {
          cp.removeClassPath(launcherPath);
          ctClass.detach();
          launcher.delete();
          FileUtils.moveFile(originalLauncher, launcher);
          setup();
          return;
        }
        // Without a backup, the jar is left as is rather than patched a second time.
        System.out.println("WARNING! " + launcher + " is already patched but could not find " + originalLauncher);
        return;
      }

      CtField field = new CtField(CtClass.booleanType, fieldName, ctClass);
      ctClass.addField(field);

      process(ctClass);

      // The launcher jar is dropped from the pool before apply() moves and replaces that file.
      cp.removeClassPath(launcherPath);
      apply(ctClass);
    } catch (CannotCompileException e) {
      e.printStackTrace();
      throw new InstallerException("Could not patch " + launcher + ": " + e);
    } catch (NotFoundException e) {
      e.printStackTrace();
      throw new InstallerException("Could not patch " + launcher + ": " + e);
    }
  }

  private void process(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("setCommandLine");
    method.instrument(new ExprEditor() {
      // ExprEditor visits every call in setCommandLine; this flag limits the rewrite to the first
      // addIgnoreNull call.
      private boolean instrumented = false;

      public void edit(MethodCall m) throws CannotCompileException {
        if (instrumented) return;
        if (m.getMethodName().equals("addIgnoreNull")) {
          // The injected block runs the original call first. Then, if lr-agent/conf/enable exists
          // under the instance root, it adds to the same list ($1): for a domain, each non-empty
          // space-separated piece of LR_DAEMON_OPTS; then each non-empty line of
          // lr-agent/conf/lr-daemon.options; then -jar and the lr-daemon.jar path. These land
          // right after whatever the first call adds. The enable file is checked at every launch,
          // so creating or removing it switches the agent without repatching.
          String instruction = "{"
          // call original first
              + "  $_ = $proceed($$);"
              + "  File agentHomeParent = info.getInstanceRootDir();"
              + "  String enablePath = new File(agentHomeParent, \"lr-agent/conf/enable\").getAbsolutePath(); "
              + "  boolean enabled = new File(enablePath).exists();"
              + "  if (enabled) {"
              + "    String daemonJarPath = new File(agentHomeParent, \"lr-agent/lib/lr-daemon.jar\").getAbsolutePath(); "
              + ""
              + "    com.sun.enterprise.admin.launcher.GFLauncherLogger.info(\"Enabling LiveRebel agent for this server. Agent home parent = \" + agentHomeParent.getAbsolutePath(), new Object[0]);"
              + ""
              + "    if(info.isDomain()) {"
              + "       String opts = System.getenv(\"LR_DAEMON_OPTS\");"
              + "      if (opts != null) {"
              + "        String[] array = opts.split(\" \");"
              + "        for (int i = 0; i < array.length; i++) {"
              + "          if (array[i].length() > 0) addIgnoreNull($1, array[i]);"
              + "        }"
              + "       }"
              + "    }"
              + "    File daemonOpts = null;"
              + "    BufferedReader in = null;"
              + "    try {"
              + "       daemonOpts = new File(agentHomeParent, \"lr-agent/conf/lr-daemon.options\");"
              + "      if(daemonOpts.exists()) {"
              + "        in = new BufferedReader(new FileReader(daemonOpts));"
              + "        String line = \"\";"
              + "        while((line = in.readLine()) != null) {"
              + "          if(line.length() == 0) continue;"
              + "          addIgnoreNull($1, line);"
              + "        }"
              + "        in.close();"
              + "      }"
              + "    }"
              + "    catch(IOException e) {"
              + "      if (in != null) { try { in.close(); } catch(IOException e2) {} }"
              + "    }"
              + "    addIgnoreNull($1, \"-jar\");"
              + "    addIgnoreNull($1, daemonJarPath);"
              + "  }"
              + "}";
          m.replace(instruction);
          instrumented = true;
        }
      }
    });
  }

  public String getRunCommand() {
    // The agent run script followed by, for example, root/bin/asadmin start-domain.
    return context.getAgentDir().getRunScript() + " " + getDefaultRunningCommand();
  }

  private String getDefaultRunningCommand() {
    return startScript + " start-domain";
  }

  private void apply(CtClass ctClass) throws IOException {
    File tmp = null;
    try {
      tmp = File.createTempFile("launcher", ".jar");
      String classFile = getResourceName(ctClass);
      byte[] bytes = ctClass.toBytecode();
      // replaceEntry writes into tmp a copy of launcher.jar with the class entry (for example
      // com/sun/enterprise/admin/launcher/GFLauncher.class) swapped, and reports whether it
      // replaced anything.
      boolean updated = ZipUtil.replaceEntry(launcher, classFile, bytes, tmp);
      if (updated) {
        // Any older backup is dropped so the unpatched jar becomes the new backup and the patched
        // copy takes its place.
        FileUtils.deleteQuietly(originalLauncher);
        FileUtils.moveFile(launcher, originalLauncher);
        FileUtils.moveFile(tmp, launcher);
      }
    } catch (CannotCompileException ex) {
      // A compile failure is only printed, leaving launcher.jar unchanged.
      ex.printStackTrace();
    } finally {
      FileUtils.deleteQuietly(tmp);
    }
  }

  private static String getResourceName(CtClass klass) {
    return klass.getName().replace('.', '/') + ".class";
  }

  public void instruct() {
    AgentDir dir = context.getAgentDir();
    // hasNodes comes from prepare(), so instruct() must run after it.
    if (!hasNodes) {
      System.out.println("To run " + getName() + " with LiveRebel execute the following command:");
      System.out.println();
      System.out.println(getDefaultRunningCommand());
      System.out.println();
      System.out.println("To enable/disable LiveRebel (currently enabled) execute:");
      System.out.println();
      System.out.println(dir.getAdminScript() + " [enable | disable]");
    } else {
      System.out.println("To run " + getName() + " admin-server with LiveRebel execute the following command:");
      System.out.println();
      System.out.println(getDefaultRunningCommand());
      System.out.println();
      System.out.println("To run " + getName() + " managed server with LiveRebel execute:");
      System.out.println();
      System.out.println(startScript + " start-instance server_name");
      System.out.println();
      System.out.println("To enable/disable LiveRebel (currently enabled for managed servers) execute:");
      System.out.println();
      String s = File.separator;
      // Outside an installation root nodesHome is null, so the printed path begins with "<node
      // home>" instead.
      String nodePath = nodesHome != null ? nodesHome + s + "<node-ref>" : "<node home>";
      System.out.println(nodePath + s + "<server name>" + s + "lr-agent" + s + dir.getBin().getName() + s + dir.getAdminScript().getName() + " [enable | disable]");
    }
    System.out.println();
  }

}
