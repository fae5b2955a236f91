/*
 * Queues application versions for download from connected servers and stores a validated archive
 * locally. The static methods feed one shared executor, which runs handle on each queued
 * VersionInfo. precheck returns the ids of the connected servers holding the version, and each
 * server is then tried in order until one yields an archive that validates, is stored and is
 * recorded on the Version. If every server fails, handle throws an IllegalStateException.
 */
package jobs.archive;

import bus.task.TaskException;

import com.talnolio.liverebel.util.LiveRebelXml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import models.Server;
import models.ServerCommands;
import models.Version;
import models.VersionInfo;
import models.exceptions.ArchiveException;
import models.util.ArchiveUtil;

import org.apache.commons.io.FileUtils;

import play.Logger;
import play.db.jpa.NoTransaction;
import play.db.jpa.Transactional;

@NoTransaction
public class ArchiveDownloader implements TaskHandler<VersionInfo> {
	
	/**
	 * One executor is shared by every static method, and its task list is what
	 * isVersionBeingDownloaded and getVersionsBeingDownloaded report.
	 */
	private static final TaskExecutor<VersionInfo> executor = new TaskExecutor<>(new ArchiveDownloader());

	public static void addVersionForDownload(Version v) {
		// A version already marked available is skipped here, and precheck checks the flag again
		// when the task runs, since it can change after queueing.
		if(v.available)
			return;
		
		addVersionForDownload(new VersionInfo(v.application.id, v.versionId));
	}
	
	public static void addVersionForDownload(Collection<VersionInfo> versions) {
		if(versions == null) 
			return;
		
		for(VersionInfo version : versions)
			addVersionForDownload(version);
	}

	public static void addVersionForDownload(String appId, Collection<String> versionIds) {
		if(versionIds == null) 
			return;
		
		for(String versionId : versionIds)
			addVersionForDownload(new VersionInfo(appId, versionId));
	}
	
	public static void addVersionForDownload(VersionInfo v) {
		// A version whose VersionInfo is already among the executor's tasks is skipped, so
		// repeated requests queue it only once.
		if(isVersionBeingDownloaded(v))
			return;

		Logger.info("Adding %s for download.", v);
		executor.add(v);
	}
	
	public static void waitFor(Version v) throws InterruptedException, ExecutionException {
		waitFor(new VersionInfo(v.application.id, v.versionId));
	}
	
	public static void waitFor(VersionInfo task) throws InterruptedException, ExecutionException {
		Logger.info("Waiting for %s being downloaded...", task);
		// Unlike addVersionForDownload, this adds the task without the contains check and blocks
		// until the returned future completes, so a failed download reaches the caller as an
		// ExecutionException.
		Future<?> f = executor.add(task);
		f.get();
	}
	
	public static boolean isVersionBeingDownloaded(Version v) {
		return isVersionBeingDownloaded(v.getVersionInfo());
	}
	
	private static boolean isVersionBeingDownloaded(VersionInfo v) {
		return executor.contains(v);		
	}
	
	public static Collection<VersionInfo> getVersionsBeingDownloaded() {
		return executor.getTasks();
	}

	@Override
	public void handle(VersionInfo task) throws Exception {
		
		// A null list means the version was already available, so nothing is downloaded.
		List<String> serverIds = precheck(task);
		if(serverIds != null)
			doJobInternal(task, serverIds);
	}
	
	// Returns the connected servers to download from, or null if the version is already available.
	@Transactional(readOnly = true)
	private List<String> precheck(VersionInfo task) {
		Version ver = Version.get(task.applicationId, task.versionId);
		if(ver == null)
			throw new IllegalStateException(String.format("Could not find %s %s.", task.applicationId, task.versionId));
		
		if(ver.available) {
			Logger.debug("Application %s is already available.", ver);
			
			// An available version is handed to ArchiveScanner instead of being downloaded again.
			ArchiveScanner.add(ver);
			
			return null;
		}
		
		List<String> serverIds = new ArrayList<>();
		
		List<Server> servers = Server.get(ver);
		Logger.debug("%s is available on %d servers.", ver, servers.size());
		
		for(Server server : servers) {
			// Offline servers are only logged, so only connected ones are tried, in the order
			// Server.get returns them.
			if(server.isConnected())
				serverIds.add(server.id);
			else
				Logger.info("Server %s is offline.", server.id);

			if(server.id == null)
				throw new IllegalStateException("Server Id was missing.");
		}
		
		// If every server holding the version is offline, the task fails before any download
		// starts.
		if(serverIds.isEmpty()) {
			String shortage = String.format("Unable to download %s from any servers.", ver);
			Logger.error(shortage);
			throw new IllegalStateException(shortage);
		}
		
		return serverIds;
	}
	
	private static void doJobInternal(VersionInfo task, List<String> serverIds) throws Exception {
		try {
			// Servers are tried one at a time, and the first success ends the loop, while a
			// failing server just moves on to the next.
			for(String serverId : serverIds)
				if(doJobInternal(task, serverId))
					return;
	
			String shortage = String.format("Unable to download %s from any servers.", task);
			Logger.error(shortage);
			throw new IllegalStateException(shortage);
		} catch(Exception e) {
			Logger.error(e, "Unable to download %s from any servers.", task);
			throw e;
		}
	}
	
	private static boolean doJobInternal(VersionInfo task, String serverId) throws IOException {
		Logger.info("Downloading %s from %s...", task, serverId);
		
		File zipFile = null;
		
		try {
			// Each attempt gets its own temp file, and the finally block deletes it on success or
			// failure, so storing must finish before this method returns.
			zipFile = File.createTempFile(task.applicationId + "-" + task.versionId + "-", null);
			downloadAndStore(task, serverId, zipFile);
		} catch(TaskException e) {
			Logger.error("Download failed from %s: %s", serverId, e.getMessage());
			return false;
		} catch(Exception e) {
			Logger.error(e, "Download failed from %s.", serverId);
			return false;
		} finally {
			FileUtils.deleteQuietly(zipFile);
		}
		
		return true;
	}
		
	private static void downloadAndStore(VersionInfo task, String serverId, File zipFile) throws Exception {
		ServerCommands serverCmd = ServerCommands.get(serverId);
		serverCmd.downloadVersion(task.applicationId, task.versionId, zipFile);
		
		postHandle(task, serverId, zipFile);
	}

	@Transactional
	private static void postHandle(VersionInfo task, String serverId, File zipFile) throws ArchiveException, IOException {
		// Validation comes first, so an archive that doesn't match the expected application and
		// version is never stored and the Version is not marked downloaded.
		LiveRebelXml xml = validate(task, zipFile);
		ArchiveUtil.store(zipFile, xml);
		markDownloaded(task, serverId);
	}
		
	private static LiveRebelXml validate(VersionInfo task, File zipFile) throws ArchiveException, IOException {
		return ArchiveUtil.validate(zipFile, task.applicationId, task.versionId);
	}
		
	private static void markDownloaded(VersionInfo task, String serverId) {
		Server downloadedServer = Server.findById(serverId);
		Version version = Version.get(task.applicationId, task.versionId);
		// Records when the archive came and from which server, setting both the server id and the
		// entity.
		version.downloaded = new Date();
		version.downloadedServerId = serverId;
		version.downloadedServer = downloadedServer;
		version.save();
	}
}
