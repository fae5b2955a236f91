package jobs.update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import models.Activation;
import models.Event;
import models.EventType;
import models.LocalActivation;
import models.LocalApplication;
import models.Server;
import models.UpdateMode;
import models.Version;
import models.exceptions.ActivatingException;

import play.Logger;
import play.db.jpa.Transactional;
import play.jobs.Job;


/**
 * One run of an activation: updates a version on its servers through the steps that StepFactory
 * builds for the mode, and keeps the outcome in the Activation row. A run stops at a pause, and a
 * later task resumes the paused activation, or cancels it by undoing its steps.
 */
public class ActivationTask implements ActivationContext {

    private final Long id;
    private final String applicationId;
    private final String versionId;
    private final UpdateMode mode;
    private final boolean pause;
    private final Long timeout;
    private final boolean cancelRequested;
    private final Date start;
    private final Map<String, String> oldVersionIds = new HashMap<String, String>();

    private final ActivationLog log;
    private final List<UpdateListener> listeners = new ArrayList<UpdateListener>();
    private volatile boolean paused;
    private volatile boolean canceled;
    private volatile boolean critical;
    private volatile Date finish;
    private volatile Future future;

    /**
     * Stores a new activation of the version on the servers (in its own transaction, so the run
     * finds it); a null timeout means the mode's default.
     */
    public ActivationTask(final Version version, final Collection<Server> servers, final Long timeoutMs, final boolean pause,
            final UpdateMode mode) throws ActivatingException {
        this.applicationId = version.application.id;
        this.versionId = version.versionId;
        this.mode = mode;
        this.pause = pause;
        this.timeout = timeoutMs;
        this.cancelRequested = false;
        this.start = new Date();
        this.log = new ActivationLog();
        final List<String> serverIds = new ArrayList<String>();
        for (Server server : servers) {
            serverIds.add(server.id);
        }
        try {
            this.id = new Job<Long>() {
                @Override
                public Long doJobWithResult() {
                    return create(serverIds);
                }
            }.now().get();
        } catch (Exception e) {
            throw new ActivatingException("Could not store the activation: " + e.getMessage());
        }
    }

    /**
     * Resumes a paused activation, or undoes its steps when cancel is set.
     */
    public ActivationTask(Activation activation, boolean cancel) {
        this.id = activation.id;
        this.applicationId = activation.version.application.id;
        this.versionId = activation.version.versionId;
        this.mode = activation.mode;
        this.pause = activation.pause;
        this.timeout = activation.timeout;
        this.cancelRequested = cancel;
        this.start = activation.start;
        this.paused = activation.paused;
        this.canceled = activation.canceled;
        this.critical = activation.critical;
        this.log = new ActivationLog(activation.log == null ? "" : activation.log, activation.failed);
        for (LocalActivation local : activation.locals) {
            oldVersionIds.put(local.server.id, local.oldVersionId);
        }
    }

    private Long create(List<String> serverIds) {
        Version ver = Version.get(applicationId, versionId);
        Activation activation = new Activation();
        activation.start = start;
        activation.version = ver;
        activation.pause = pause;
        activation.timeout = timeout;
        activation.mode = mode;
        activation.save();
        for (String serverId : serverIds) {
            Server server = Server.findById(serverId);
            LocalActivation local = new LocalActivation();
            local.activation = activation;
            local.server = server;
            Version old = ver.application.getActiveVersion(server);
            local.oldVersionId = old == null ? null : old.versionId;
            LocalApplication app = LocalApplication.find(ver.application, server);
            local.contextPath = app == null ? null : app.contextPath;
            local.save();
            oldVersionIds.put(serverId, local.oldVersionId);
        }
        return activation.id;
    }

    public void run() {
        setActivating(true);
        try {
            ActivationStep step = createStep();
            paused = false;
            if (cancelRequested) {
                log.info("Canceling the update of %s to %s...", applicationId, versionId);
                step.undo();
                canceled = true;
            } else {
                log.info("Updating %s to %s (%s)...", applicationId, versionId, mode);
                if (!step.run()) {
                    log.error("Updating %s to %s failed, undoing...", applicationId, versionId);
                    step.undo();
                }
            }
        } catch (ActivationPause e) {
            paused = true;
            log.info("Update of %s to %s is paused.", applicationId, versionId);
        } catch (ActivationCancel e) {
            canceled = true;
            log.info("Update of %s to %s was canceled.", applicationId, versionId);
        } catch (Exception e) {
            paused = false;
            log.error(e, "Updating %s to %s failed:", applicationId, versionId);
        } finally {
            if (!paused) {
                finish = new Date();
                log.info("Finished.");
            }
            try {
                save();
            } finally {
                setActivating(false);
            }
            Event.add(paused ? EventType.ACTIVATION_PAUSED : canceled ? EventType.ACTIVATION_CANCELED
                    : log.hasErrors() ? EventType.ACTIVATION_FAILED : EventType.ACTIVATION, applicationId, versionId, this);
        }
    }

    @Transactional(readOnly = true)
    private ActivationStep createStep() throws ActivatingException {
        Activation activation = Activation.findById(id);
        StepFactory factory = new StepFactory();
        factory.setActivation(this);
        factory.setServersFromLocals(activation.locals);
        return factory.createStep(activation.locals);
    }

    @Transactional
    private void save() {
        Activation activation = Activation.findById(id);
        activation.log = log.getLog();
        activation.failed = log.hasErrors();
        activation.critical = critical;
        activation.paused = paused;
        activation.canceled = canceled;
        activation.finish = finish;
        activation.save();
    }

    @Transactional
    private void setActivating(boolean activating) {
        Version ver = Version.get(applicationId, versionId);
        ver.activating = activating;
        ver.save();
    }

    public void cancel() {
        canceled = true;
        List<UpdateListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<UpdateListener>(listeners);
        }
        for (UpdateListener listener : copy) {
            try {
                listener.onCancel();
            } catch (RuntimeException e) {
                Logger.error(e, "Could not cancel %s.", listener);
            }
        }
    }

    public void addListener(UpdateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(UpdateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public Long getId() {
        return id;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getOldVersionId(String serverId) {
        return oldVersionIds.get(serverId);
    }

    public long getTimeout() {
        if (timeout != null) {
            return timeout;
        }
        switch (mode) {
            case ROLLING:
                return UpdateConstants.ROLLING_DEFAULT_SESSION_DRAIN_TIMEOUT_IN_MILLIS;
            case OFFLINE:
                return UpdateConstants.OFFLINE_DEFAULT_CONNECTION_TIMEOUT_IN_MILLIS;
            default:
                return UpdateConstants.HOTPATCH_DEFAULT_REQUEST_TIMEOUT_IN_MILLIS;
        }
    }

    public ActivationLog getActivationLog() {
        return log;
    }

    public void setCritical() {
        critical = true;
    }

    public Date getStart() {
        return start;
    }

    public Date getFinish() {
        return finish;
    }

    /**
     * Read in the caller's transaction.
     */
    public Version getVersion() {
        return Version.get(applicationId, versionId);
    }

    public boolean hasPause() {
        return pause;
    }

    public UpdateMode getMode() {
        return mode;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean hasWarnings() {
        return log.hasErrors();
    }

    public boolean hasErrors() {
        return critical;
    }

    public String getLog() {
        return log.getLog();
    }

    public Future getFuture() {
        return future;
    }

    public void setFuture(Future future) {
        this.future = future;
    }

    @Override
    public String toString() {
        return String.format("Activation %d of %s %s", id, applicationId, versionId);
    }
}
