package util;

import java.sql.SQLException;
import java.sql.Statement;

import models.Application;
import models.Resource;
import models.Version;

import play.Logger;
import play.mvc.results.NotFound;

/** Check methods that throw appropriate {@link NotFound} exceptions when DB lookup (Java Persistence) fails and entities are {@code null}.
 *
 */
public abstract class ErrorUtil {

    /**
     * Calls {@link Statement#close()} if argument isn't null.
     *
     * @param pst
     */
    public static void closeQuietly(Statement pst) {
        // A close failure is logged rather than thrown, so this can run in a finally block without
        // hiding the original exception.
        if (pst != null) {
            try {
                pst.close();
            } catch (SQLException e) {
                Logger.error(e, "failed to close prepared statement");
            }
        }
    }

    /**
     * Throwing NotFound ends the request with a 404 response. The ids appear in the message
     * exactly as given.
     */
    public static void checkAppExists(String appId, Application app) {
        if (app == null) {
            throw new NotFound("application '" + appId + "'");
        }
    }

    public static void checkVersionExists(String appId, String verId, Version version) {
        if (version == null) {
            throw new NotFound("application '" + appId + "', version '" + verId + "'");
        }
    }

    public static void checkResourceExists(String appId, String verId, String path, Resource res) {
        if (res == null) {
            throw new NotFound("application '" + appId + "', version '" + verId + "', path '" + path + "'");
        }
    }
}
