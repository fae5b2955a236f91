/*
 * Upload request: version, target server, and optional diff base id.
 */
package jobs.archive;

import models.VersionInfo;

class UploadTask {
    VersionInfo version;
    String serverId;
    boolean diff;
    String diffFromVersionId;
}
