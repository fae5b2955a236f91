/*
 * Common view of an activation's timing, mode, state flags, log and running future, plus cancel;
 * the stored Activation entity and the task returned by Activation.resume both provide it.
 */
package models;

import java.util.Date;
import java.util.concurrent.Future;

import models.exceptions.ActivatingException;

public interface ActivationStatus {

    Long getId();

    Date getStart();

    Date getFinish();

    Version getVersion();

    boolean hasPause();

    UpdateMode getMode();

    boolean isPaused();

    boolean isCanceled();

    boolean hasWarnings();

    boolean hasErrors();

    String getLog();
    
    Future getFuture();
    
    public void cancel() throws ActivatingException;

}
