/*
 * Holds an ArchiveDiff together with the Future of its work, and gives each instance a distinct
 * sequential id.
 */
package jobs.archive;

import java.util.concurrent.Future;

import models.ArchiveDiff;

public class ZipDiffTask{
    private static long lastId = 0;

    /**
     * Synchronized so that two instances built concurrently never get the same id; ids count up
     * from 0.
     */
    private static synchronized long createId(){
        return lastId++;
    }

    public final long id = createId();
    public ArchiveDiff archiveDiff;
    public Future<ZipDiffTask> future;

    public ArchiveDiff getArchiveDiff() {
        return archiveDiff;
    }

    public void setArchiveDiff(ArchiveDiff archiveDiff) {
        this.archiveDiff = archiveDiff;
    }

    public Future getFuture() {
        return future;
    }

    public void setFuture(Future future) {
        this.future = future;
    }
}
