/*
 * JPA entity recording one activation of a Version: its start and finish times, update mode,
 * outcome flags, log and the per-server LocalActivation rows. It satisfies ActivationStatus mostly
 * by returning its fields directly. Resuming and canceling do not change the entity themselves;
 * each builds an ActivationTask and queues it with ArchiveActivator, and getFuture finds a queued
 * task again by this entity's id. The static deleteAll methods clear dependent rows before
 * removing activations with native SQL.
 */
package models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import jobs.archive.ArchiveActivator;
import jobs.update.ActivationTask;

import models.exceptions.ActivatingException;

import play.db.jpa.JPA;
import play.db.jpa.Model;

@Entity
public class Activation extends Model implements ActivationStatus {

    public Date start;

    public Date finish;

    @ManyToOne
    @JoinColumn(name = "version", nullable = false)
    public Version version;

    /**
     * Stored setting reported by hasPause; it is a separate column from paused, which isPaused
     * reports.
     */
    public boolean pause;
    
    public Long timeout;

    public UpdateMode mode;

    @OneToMany(mappedBy = "activation")
    public List<LocalActivation> locals = new ArrayList<LocalActivation>();

    public boolean failed;

    public boolean critical;

    @Lob
    public String log;

    public boolean paused;

    public boolean canceled;

    public Activation() {
    }

    @Override
    public Date getStart() {
        return start;
    }

    @Override
    public Date getFinish() {
        return finish;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public String getLog() {
        return log;
    }

    @Override
    public boolean hasWarnings() {
        // Warnings map to the failed column and errors to the critical column.
        return failed;
    }

    @Override
    public boolean hasErrors() {
        return critical;
    }


    @Override
    public boolean hasPause() {
        return pause;
    }


    @Override
    public UpdateMode getMode() {
        return mode;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean isPaused() {
         return paused;
    }

    public ActivationStatus resume() throws ActivatingException {
        // The only difference from cancel is the false flag given to the task; the queued task
        // itself is returned, so the caller tracks it rather than this entity.
        ActivationTask task = new ActivationTask(this, false);
        ArchiveActivator.add(task);
        return task;
    }

    @Override
    public void cancel() throws ActivatingException {
        ActivationTask task = new ActivationTask(this, true);
        ArchiveActivator.add(task);
    }

    public Future getFuture() {
        // Returns null when ArchiveActivator holds no task for this id.
        ActivationTask task = ArchiveActivator.getTask(id);
        return task != null ? task.getFuture() : null;
    }


    public static void deleteAll(Application application) {
        // LocalActivation rows and Event references are removed first so nothing is left referring
        // to deleted activations. The native delete bypasses JPA lifecycle handling, so Activation
        // objects already loaded stay in memory.
        LocalActivation.deleteAll(application);
        Event.removeActivationIdsOfApplication(application.id);
        JPA.em().createNativeQuery(
                "delete from Activation where version in (select id from Version where application = ?)").setParameter(1,
                application.id).executeUpdate();
    }

    public static void deleteAll(Version version) {
        LocalActivation.deleteAll(version);
        Event.removeActivationIdsOfVersion(version.id);
        JPA.em().createNativeQuery("delete from Activation where version = :version_id").setParameter("version_id",
                version.id).executeUpdate();
    }

    public static List<Activation> getAllPaused() {
        // Play's find-by-property query on the paused column, returning every matching activation.
        return Activation.find("byPaused", true).fetch();
    }

}
