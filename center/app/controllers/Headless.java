package controllers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import jobs.FailoverDBPusher;
import jobs.RuntimePropertiesPusher;

import models.AboutInfo;
import models.failover.FailoverConfiguration;
import models.failover.RuntimeMutableProperty;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

import play.Logger;
import play.Play;
import play.db.DB;
import play.mvc.Controller;

import util.RandomString;

/**
 * The calls between a primary Command Center and its fallback. A fallback registers with the auth
 * token of a primary user and gets a token, which it gives with every later call; the primary
 * pushes its files and its database to the fallback with the same token.
 */
public class Headless extends Controller {

    public static final String FAILOVER_HOST = "failoverNextServerHost";
    public static final String FAILOVER_PORT = "failoverNextServerPort";

    /**
     * The fallback's URL that agents switch to when this center is down, or null without one.
     */
    public static URI getFailoverUrl(Map<String, String> properties) {
        String host = properties.get(FAILOVER_HOST);
        String port = properties.get(FAILOVER_PORT);
        if (StringUtils.isBlank(host) || StringUtils.isBlank(port)) {
            return null;
        }
        try {
            return new URI("https", null, host, Integer.parseInt(port), null, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // Called on the primary by its fallback

    public static void registerAsFailover(int port, String version) {
        String user = request.user == null ? null : LRSecurity.authenticateByToken(request.user);
        if (user == null) {
            unauthorized("LiveRebel");
        }
        if (!AboutInfo.getInstance().getVersion().equals(version)) {
            error(409, String.format("Fallback version %s differs from %s.", version, AboutInfo.getInstance().getVersion()));
        }
        FailoverConfiguration conf = new FailoverConfiguration(request.remoteAddress, port);
        conf.iAmSecondaryServer = false;
        conf.token = RandomString.generate(32);
        conf.save();
        RuntimeMutableProperty.add(FAILOVER_HOST, request.remoteAddress);
        RuntimeMutableProperty.add(FAILOVER_PORT, String.valueOf(port));
        Logger.info("%s registered as fallback (by %s).", conf.getURL(), user);
        RuntimePropertiesPusher.pushNow();
        FailoverDBPusher.addAllFiles();
        FailoverDBPusher.pushNow();
        renderText(conf.token);
    }

    public static void unregisterAsFailover(String token) {
        FailoverConfiguration conf = checkToken(FailoverConfiguration.getSecondaryInfoConf(), token);
        conf.delete();
        RuntimeMutableProperty.add(FAILOVER_HOST, "");
        RuntimeMutableProperty.add(FAILOVER_PORT, "");
        RuntimePropertiesPusher.pushNow();
        renderText("OK");
    }

    public static void heartbeat(long time, String type, String token) {
        checkToken(FailoverConfiguration.getSecondaryInfoConf(), token);
        Logger.debug("Heartbeat of %s fallback sent at %d.", type, time);
        renderText(System.currentTimeMillis());
    }

    // Called on the fallback by its primary

    /**
     * Stores a file of the primary under the same path relative to the working directory.
     */
    public static void pushFile(String token, String filename, File file) throws IOException {
        checkPushToken(token);
        File target = new File(filename).getAbsoluteFile();
        if (!target.getCanonicalPath().startsWith(new File("data").getCanonicalPath() + File.separator)) {
            error(409, "Only files under data/ are taken: " + filename);
        }
        FileUtils.copyFile(file, target);
        renderText("OK");
    }

    /**
     * Replaces the database with the primary's, keeping this fallback's own configuration.
     */
    public static void pushDB(String token, String base64EncodedScript) throws IOException {
        FailoverConfiguration mine = new FailoverConfiguration(checkPushToken(token));
        File script = File.createTempFile("failover-db-", ".sql", Play.tmpDir);
        try {
            FileUtils.writeByteArrayToFile(script, Base64.decodeBase64(base64EncodedScript.getBytes("US-ASCII")));
            DB.execute("RUNSCRIPT FROM '" + script.getAbsolutePath().replace("'", "''") + "'");
        } finally {
            FileUtils.deleteQuietly(script);
        }
        FailoverConfiguration.deleteAll();
        mine.save();
        renderText("OK");
    }

    private static FailoverConfiguration checkPushToken(String token) {
        FailoverConfiguration conf = checkToken(FailoverConfiguration.getPrimaryInfoConf(), token);
        if (!conf.acceptPushes) {
            error(409, "This fallback takes no pushes.");
        }
        return conf;
    }

    private static FailoverConfiguration checkToken(FailoverConfiguration conf, String token) {
        if (conf == null || token == null || !token.equals(conf.token)) {
            forbidden("Unknown fallback token.");
        }
        return conf;
    }
}
