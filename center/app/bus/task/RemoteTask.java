package bus.task;

import java.util.HashMap;
import java.util.Map;

public class RemoteTask implements PollResult {
    public long id;
    public String agentId;
    public String command;
    public Map<String, Object> params;
    public Map<String, Object> args; // just internal params which are not taken into account in RemoteTaskSerializer
    public boolean traceLevel;

    /**
     * The shorter constructors start params and args as fresh empty mutable maps and draw a new
     * id.
     */
    public RemoteTask(String agentId, String command) {
        this(agentId, command, new HashMap<String, Object>());
    }
    public RemoteTask(String agentId, String command, Map<String, Object> params) {
        this(agentId, command, params, new HashMap<String, Object>());
    }
    public RemoteTask(String agentId, String command, Map<String, Object> params, Map<String, Object> args) {
        this(nextId(), agentId, command, params, args);
    }
    /**
     * Takes the id as given and does not touch the shared counter.
     */
    public RemoteTask(long id, String agentId, String command, Map<String, Object> params, Map<String, Object> args) {
        this.id = id;
        this.agentId = agentId;
        this.command = command;
        this.params = params;
        this.args = args;
    }


    /**
     * One counter per JVM, starting at 0, so ids from nextId are unique and increasing, e.g. 0, 1,
     * 2.
     */
    private static long lastId = 0;
    private static synchronized long nextId() {
        return lastId++;
    }

    @Override
    public boolean isTask() {
        return true;
    }

    @Override
    public boolean isException() {
        return false;
    }

    @Override
    public RemoteTask asTask() {
        return this;
    }

    @Override
    public TaskException asException() {
        return null;
    }

    public String toString() {
        return String.format("RemoteTask %d %s %s %s", id, command, params, args);
    }
}
