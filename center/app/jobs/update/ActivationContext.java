/*
 * Extends ActivationStatus with what steps need: the shared log, the new version, each server's
 * previous version, and a way to flag the run as critical.
 */
package jobs.update;

import models.ActivationStatus;

public interface ActivationContext extends ActivationStatus {

    ActivationLog getActivationLog();

    String getApplicationId();

    String getVersionId();

    String getOldVersionId(String serverId);

    long getTimeout();

    void setCritical();

    void addListener(UpdateListener listener);

    void removeListener(UpdateListener listener);
}
