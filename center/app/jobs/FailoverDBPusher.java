/*
 * Job that copies this server's state to a configured secondary server; it runs at application
 * start and then every hour. Each run holds one static lock. If no secondary configuration exists,
 * the run does nothing. Otherwise it builds the shared REST connection if needed and uploads every
 * queued file. It then dumps the database to an SQL script, posts the script Base64-encoded, and
 * records a FAILOVER_SYNC event.
 */
package jobs;

import bus.ApplicationLock;

import com.talnolio.liverebel.api.impl.RestConnection;

import controllers.util.AppUrlPlugin;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import models.Event;
import models.EventType;
import models.failover.FailoverConfiguration;

import org.bouncycastle.util.encoders.Base64;

import play.Logger;
import play.db.DB;
import play.jobs.Every;
import play.jobs.Job;
import play.jobs.OnApplicationStart;

import util.ErrorUtil;
import util.FileUtil;
import util.StringUtil;

@OnApplicationStart
@Every("1h")	
public class FailoverDBPusher extends Job<Void> {

	/**
	 * Relative path where the database dump is written and read back; the file is deleted after
	 * every dump attempt.
	 */
	private static final String TMP_DB_SCRIPT_FILENAME = "data/db/tmp_db_script.sql";
	private final static Object lock = new Object();
	/**
	 * Insertion-ordered set of absolute files, so a file queued twice is pushed once; every access
	 * synchronizes on the set itself.
	 */
	private static Collection<File> filesToPush = new LinkedHashSet<File>();
	/**
	 * Set only by doJob when it is null, so once built it is reused for every later run.
	 */
	private static RestConnection staticConnection;
	
	public static void pushNow() {
		try {
			new FailoverDBPusher().now();
		} catch (Exception e) {
			Logger.debug(e, "exception e = " +e);			
		}
	}
	
	@SuppressFBWarnings(value="ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification="here should not be problems with concurrent initialization of staticConnection")
	@Override
	public void doJob() throws Exception {
		synchronized (lock) {
			FailoverConfiguration secondaryInfoConf = FailoverConfiguration.getSecondaryInfoConf();
			if (secondaryInfoConf == null) {
				return;
			} else {
				Logger.debug("I have secondary server, I'm gonna push." + secondaryInfoConf);
				if (staticConnection == null) {
					staticConnection = getRestConnection(secondaryInfoConf);
				}
				pushFiles(secondaryInfoConf.token);
				pushSql(secondaryInfoConf.token);
				Event.add(EventType.FAILOVER_SYNC);
			}
		}
	}

	private void pushSql(String token) {
		String script = getDBScript();
		byte[] base64EncodedBytes;
		try {
			// The script is encoded as UTF-8 bytes, then as Base64, then turned back into a string
			// so it can travel as a form parameter.
			base64EncodedBytes = Base64.encode(script.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("base64EncodedScript", StringUtil.utf8String(base64EncodedBytes));
		staticConnection.post("/Headless/pushDB", params);
	}

	private void pushFiles(String token) {
		synchronized (filesToPush) {
			// Each iteration removes the head before uploading, so a file whose upload throws is
			// logged and dropped rather than retried, and the loop ends once the set is empty.
			while (!filesToPush.isEmpty()) {
				try {
					Iterator<File> it = filesToPush.iterator();
					File pushMe = it.next();
					it.remove();
					uploadFile(token, FileUtil.getRelativePath(pushMe), pushMe);
				} catch (Exception e) {
					Logger.debug(e, "unable to push file e = " + e);
				}
			}
		}
	}
	
	@SuppressFBWarnings(value="OBL_UNSATISFIED_OBLIGATION", justification="Connection is closed in DBPlugin#invocationFinally()")
	public static String getDBScript() {
		// All application locks are held while the database is dumped and are released in the
		// finally block however the dump ends.
		ApplicationLock.lockAll();		
		PreparedStatement pst = null;
		try {
			// dump the database to a temporary script and read it back
			pst = DB.getConnection().prepareStatement("SCRIPT DROP TO '" + TMP_DB_SCRIPT_FILENAME + "'");
			pst.execute();
			String script = FileUtil.read(TMP_DB_SCRIPT_FILENAME);
			return script;
		} catch (SQLException e) {
			Logger.debug(e, "Unable to create script of the database!");
			// On SQL failure an empty script is returned instead of an exception.
			return "";
		} finally {
			ApplicationLock.unlockAll();
			FileUtil.delete(TMP_DB_SCRIPT_FILENAME);
			ErrorUtil.closeQuietly(pst);
		}
	}

	private static RestConnection getRestConnection(FailoverConfiguration configuration ) {
		String primaryHost = configuration.partnerHost;
		if (!primaryHost.startsWith("http")) {
			primaryHost = "https://" + primaryHost;
		}
		primaryHost += ":" + configuration.partnerPort;
		primaryHost += AppUrlPlugin.path;
		return new RestConnection(primaryHost, configuration.partnerPort, true);
	}
	
	private void uploadFile(String token, String filename, File file) {
		Logger.debug("Pushing file = " + filename);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("filename", filename);
		params.put("file", file);
		staticConnection.post("/Headless/pushFile", params);
	}

	public static void addToQueue(File file) {
		synchronized (filesToPush) {
			filesToPush.add(file.getAbsoluteFile());
		}
	}

	public static void addAllFiles() {
		synchronized (filesToPush) {
			Logger.debug("Adding all files to push");
			File dir = new File("data/archives");
			if (!dir.exists()) {
				return;
			}
			for (File f : dir.listFiles()) {
				if (f.getAbsolutePath().endsWith("cache1") == false) {
					addToQueue(f);
				}
			}
		}
	}
	
}
