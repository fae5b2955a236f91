/*
 * Checks for a newer release at startup and every 24 hours by posting the current version to a
 * configured URL. The first line of the reply is taken as the latest version. A changed version is
 * stored as a property and compared with the running one, and the result is kept in static
 * volatile fields for the getters. If nothing could be fetched and nothing is known in memory, the
 * stored value is loaded instead.
 */
package jobs;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.AboutInfo;
import models.StoredProperty;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

import play.Logger;
import play.Play;
import play.jobs.Every;
import play.jobs.Job;
import play.jobs.OnApplicationStart;

import util.StringUtil;
import util.VersionComparator;

@Every("24h")
public class UpdateCheckJob extends Job {

    @OnApplicationStart
    public static class Initializer extends Job {
        @Override
        public void doJob() throws Exception {
            new UpdateCheckJob().now();
        }
    }

    /**
     * Configuration is read once at class load. A missing or non-numeric timeout fails only when
     * post parses it.
     */
    private static final String UPDATE_URL = Play.configuration.getProperty("updateCheck.updateUrl");
    private static final String SOCKET_TIMEOUT = Play.configuration.getProperty("updateCheck.timeout");
    public static final String GET_URL = Play.configuration.getProperty("updateCheck.getUrl");

    private static final String latestVersionPropertName = "updateCheck.latestVersion";

    private static volatile String latestVersion;
    private static volatile boolean updateAvailable;

    private static String getCurrentVersion() {
        return AboutInfo.getInstance().getVersion();
    }

    public static String getLatestVersion() {
        return latestVersion;
    }

    public static boolean isUpdateAvailable() {
        return updateAvailable;
    }

    private static void compareVersions() {
        // Reset first, so an unknown latest version always reads as no update.
        updateAvailable = false;
        if (latestVersion == null) {
            return;
        }
        String currentVersion = getCurrentVersion();
        // Sign decides the case: 0 means the same version, positive means the running build is
        // newer than the latest stable one, and negative means an update exists.
        int compare = VersionComparator.getInstance().compare(currentVersion, latestVersion);
        if (compare == 0) {
            Logger.debug("You have the latest version (%s) of LiveRebel running.", currentVersion);
            
        } else if (compare > 0) {
            Logger.debug("You have beta version (%s) of LiveRebel running (%s is the latest stable).", currentVersion, latestVersion);
            
        } else {
            Logger.info("There is new version (%s) of LiveRebel available (you have %s). Please visit %s to get the new version.", latestVersion, currentVersion, GET_URL);
            updateAvailable = true;
        }
    }

    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification = "here should be no problems with concurrent initialization of staticConnection")
    @Override
    public void doJob() throws Exception {
        String version = null;
        try {
            version = findLatestVersion();
        } catch (IOException e) {
            Logger.debug("Could not check the latest version: %s: %s", e.getClass().getName(), e.getMessage());
        } catch (Throwable t) {
            Logger.error(t, "Could not check the latest version:");
        }
        // The stored property and flag change only when a fetched version differs from the one in
        // memory. A failed fetch leaves version null and falls to the branch below.
        if (version != null && !version.equals(latestVersion)) {
            latestVersion = version;
            StoredProperty.setProperty(latestVersionPropertName, version);
            compareVersions();
        } else if (latestVersion == null) {
            // This may still be null, and then compareVersions leaves updateAvailable false.
            latestVersion = StoredProperty.getProperty(latestVersionPropertName);
            compareVersions();
        }
    }

    /**
     * Exceptions reach the caller. True is returned only when the fetched version is new to memory
     * and newer than the running one; an unchanged version returns false even if an update was
     * already known.
     */
    public static boolean checkForUpdate() throws Exception {
        String version = findLatestVersion();
        if (!version.equals(latestVersion)) {
            latestVersion = version;
            StoredProperty.setProperty(latestVersionPropertName, version);
            compareVersions();
            return updateAvailable;
        }
        return false;
    }

    private static String findLatestVersion() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("liverebel-version", getCurrentVersion());
        String result = post(UPDATE_URL, params);
        // Example: a reply of "2.5\nnotes" yields "2.5". A reply without a newline is used whole.
        return StringUtils.substringBefore(result, "\n").trim();
    }

    private static String post(String url, Map<String, String> params) throws IOException {
        DefaultHttpClient client = new DefaultHttpClient();
        // The configured value is applied as the connection timeout in milliseconds.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), Integer.valueOf(SOCKET_TIMEOUT));
        // Zero retries: a failed request fails the check at once.
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        HttpPost method = new HttpPost(url);
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            form.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        method.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
        HttpResponse response = client.execute(method);
        StatusLine statusLine = response.getStatusLine();
        // A missing status line leaves -1, which fails the 200 check below.
        int statusCode = -1;
        if (statusLine != null) {
            statusCode = statusLine.getStatusCode();
        }
        if (statusCode != HttpStatus.SC_OK) {
            client.getConnectionManager().shutdown();
            throw new IOException(String.format("Status code %d expected but was %d.", HttpStatus.SC_OK, statusCode));
        }
        return getStringFromResponse(response.getEntity());
    }

    private static String getStringFromResponse(final HttpEntity entity) throws IOException {
        // An unknown length comes back as -1, so 4096 is used as the starting capacity. The buffer
        // still grows past it if needed.
        int length = (int) entity.getContentLength();
        if (length < 0) {
            length = 4096;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream(length);
        entity.writeTo(os);
        // Consuming the entity after copying releases its stream for the connection.
        entity.consumeContent();
        return StringUtil.utf8String(os.toByteArray());
    }
}
