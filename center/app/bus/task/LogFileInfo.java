package bus.task;

import models.LogFileType;

/**
 * Plain data holder; null Long fields print as "null" in toString, since %d accepts null.
 */
public class LogFileInfo {
    public String id;
    public Long jvmStarted;
    public Long started;
    public Long finished;
    public boolean active;
    public LogFileType type;

    public LogFileInfo() {
    }

    @Override
    public String toString() {
        return String.format("{id=%s, jvmStarted=%d, started=%d, finished=%d, active=%b, type=%s}", id, jvmStarted, started, finished, active, type);
    }
}
