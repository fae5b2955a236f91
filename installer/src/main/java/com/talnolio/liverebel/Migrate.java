package com.talnolio.liverebel;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Migrates agent data folder (including the JVM ID) from old agent if it exists.
 */
public class Migrate extends BaseStep {

    public Migrate() {
    }

    /**
     * Migrates agent data folder from old agent if it exists.
     */
    public void execute() throws IOException {
        File home = getAgentDir().getHome();
        // The current layout keeps this jar under lib, so a jar directly in the home marks the old
        // layout.
        File oldAgentJar = new File(home, "lr-agent.jar");
        if (!oldAgentJar.exists()) {
            // no upgrade
            return;
        }

        migrateData();

        migrateLogs(home);

        System.out.println("Deleting " + oldAgentJar);
        // The jar is deleted last, so an exception in an earlier move leaves it in place as the
        // old-layout marker.
        FileUtils.forceDelete(oldAgentJar);
    }

    private void migrateData() throws IOException {
        // Without old data no id is stored, so Configure keeps the file's id or, failing that and
        // the id property, generates a random one.
        File oldData = findOldDataDir();
        if (oldData != null) {
            String oldJvmId = oldData.getName();
            System.out.println("JVM ID found: " + oldJvmId);
            context.setOldJvmId(oldJvmId);

            File newData = getAgentDir().getData();
            System.out.println("Moving " + oldData + " to " + newData);
            FileUtils.moveDirectory(oldData, newData);

            // remove old folder
            File parent = oldData.getParentFile();
            System.out.println("Deleting " + parent);
            // File.delete removes only an empty directory, and its result is ignored here, so a
            // parent that still holds other entries stays.
            parent.delete();

            removeChecksums();
        }
    }

    private File findOldDataDir() {
        File home = getAgentDir().getHome();
        File result = findOldDataSubDir(new File(home, "lr-agent-temp"));
        if (result != null) {
            return result;
        }

        result = findOldDataSubDir(new File(home, "lr-agent-work"));
        return result;
    }

    private File findOldDataSubDir(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // Only a folder with exactly one entry counts. Zero or several entries give null, and
            // the next candidate is tried.
            if (files != null && files.length == 1) {
                return files[0];
            }
        }
        return null;
    }

    private void removeChecksums() {
        File data = getAgentDir().getData();
        File apps = new File(data, "apps");
        File[] appDirs = apps.listFiles();
        if (appDirs != null) {
            for (int i = 0; i < appDirs.length; i++) {
                File appDir = appDirs[i];
                File versions = new File(appDir, "versions");
                File[] files = versions.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".info");
                    }
                });
                if (files != null) {
                    for (int j = 0; j < files.length; j++) {
                        removeChecksum(files[j]);
                    }
                }
            }
        }
    }

    private void removeChecksum(File file) {
        System.out.println("Processing " + file);
        Properties props = new Properties();
        PropertiesUtil.load(props, file);
        // The file is rewritten only when a checksum key was actually present.
        if (props.remove("checksum") != null) {
            PropertiesUtil.write(props, file);
            System.out.println("Removed checksum from " + file);
        }
    }

    private void migrateLogs(File home) throws IOException {
        File[] logFiles = home.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // Matches names such as lr-agent.log or lr-agent-1.log directly in the home,
                    // not in subfolders.
                    return name.startsWith("lr-agent") && name.endsWith(".log");
                }
            });
        if (logFiles != null) {
            final File dir = getAgentDir().getLogs();
            for (int i = 0; i < logFiles.length; i++) {
                File logFile = logFiles[i];
                System.out.println("Moving " + logFile + " to " + dir);
                // The true argument creates the logs directory when it is missing.
                FileUtils.moveFileToDirectory(logFile, dir, true);
            }
        }
    }

}
