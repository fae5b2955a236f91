package jobs.update;

public interface ActivationStep {

    void init(ServerContext ctx);

    /**
     * Returns false on failure; StepList stops there so undo also covers that step.
     */
    boolean run();

    /**
     * Try to undo all server side effects made by the step.
     * If effects cannot be undone then invoke {@link ActivationContext#setCritical()}
     */
    void undo();
}
