/*
 * Per-server step that uploads the activation's version archive unless the version already has a
 * deployment on that server. A failure is logged and returns false; undo does nothing.
 */
package jobs.update;

import jobs.archive.ArchiveUploader;

import models.Server;
import models.Version;
import models.VersionInfo;

import play.db.jpa.Transactional;

public class Upload extends BaseStep {
    @Override
    public boolean run() {
        try {
            if (!isDeploymentAvailable()) {
                log.info("Uploading archive to %s...", server.getName());
                // Passes the server's previous version id along with the new version.
                ArchiveUploader.upload(new VersionInfo(activation.getApplicationId(), activation.getVersionId()), server.getId(), server.getOldVersionId());
            }
        } catch (Exception e) {
            log.error(e, "Could not upload version to %s", server.getName());
            return false;
        }
        return true;
    }

    /**
     * Loads the Server entity by id rather than using the context, and asks the activation's
     * Version whether it is deployed there.
     */
    @Transactional(readOnly = true)
    private boolean isDeploymentAvailable() {
        Server s = Server.findById(server.getId());
        Version version = activation.getVersion();
        return version.hasDeploymentOn(s);
    }

    @Override
    public void undo() {
    }
}
