/*
 * Turns an activation and its chosen servers into one StepList tree to run. The setters and
 * addServer collect input. createStep checks that input, builds one ServerContext per server, then
 * appends steps for the activation's mode and wraps them in a top-level list that can resume after
 * a pause. Most step classes fan out into a nested StepList with one instance per server, so each
 * phase finishes on all servers before the next one starts. Rolling mode instead appends a full
 * sequence per server. Built state is kept, so a second createStep call appends to the lists
 * already filled.
 */
package jobs.update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jobs.update.hotpatch.Activate;
import jobs.update.hotpatch.Finish;
import jobs.update.hotpatch.Pause;
import jobs.update.hotpatch.Prepare;
import jobs.update.offline.BlockRequests;
import jobs.update.offline.Deploy;
import jobs.update.offline.Start;
import jobs.update.offline.Stop;
import jobs.update.offline.UnblockRequests;
import jobs.update.offline.Undeploy;
import jobs.update.rolling.StartRouting;
import jobs.update.rolling.StopRouting;

import models.LocalActivation;
import models.Server;
import models.exceptions.ActivatingException;

import play.Logger;

public class StepFactory {

    private ActivationContext activation;
    /**
     * Starts as an empty list so addServer works without setServers; after setServers, addServer
     * adds to the collection the caller passed.
     */
    private Collection<Server> servers = new ArrayList<Server>();

    private final List<ActivationStep> steps = new ArrayList<ActivationStep>();
    private List<ServerContext> serverContexts = new ArrayList<ServerContext>();

    /**
     * The Pause step to resume after; it is set only when the activation is already paused while
     * the steps are built.
     */
    private ActivationStep continueAfter;

    public void setActivation(ActivationContext activation) {
        this.activation = activation;
    }

    public void setServers(Collection<Server> servers) {
        this.servers = servers;
    }

    /**
     * Adds to the current collection, so a server listed in two locals is added twice.
     */
    public void setServersFromLocals(Collection<LocalActivation> locals) {
        for (LocalActivation local : locals) {
            addServer(local.server);
        }
    }

    public void addServer(Server server) {
        servers.add(server);
    }

    /**
     * Order matters: check rejects missing input before any context exists, and create reads the
     * continueAfter value that addSteps sets.
     */
    public ActivationStep createStep(List<LocalActivation> locals) throws ActivatingException {
        check();
        addSteps(locals);
        return create();
    }

    private void check() {
        if (activation == null) {
            throw new IllegalArgumentException("Activation must be provided.");
        }
        if (servers == null || servers.isEmpty()) {
            throw new IllegalArgumentException("Servers must be provided.");
        }
    }

    private void addSteps(List<LocalActivation> locals) throws ActivatingException {
        // Contexts come first because every step's init needs one.
        createSimpleServerContexts(locals);

        // Every mode begins by checking the connection and uploading on all servers.
        addPrepareSteps();
        switch (activation.getMode()) {
            // Each class becomes one StepList across all servers; Pause is a single step for the
            // whole activation.
            case HOTPATCH:
                addStep(Prepare.class);
                addStep(Activate.class);
                addStep(Pause.class);
                addStep(Finish.class);
                break;
            case ROLLING:
                // At least two are needed so the routing ring pairs each server with a different
                // one.
                if (servers.size() < 2) {
                    throw new ActivatingException("At least 2 servers must be chosen.");
                }
                if (activation.hasPause()) {
                    throw new ActivatingException("Rolling update cannot have pause.");
                }
                // Runs before assignRouting so that a server without sockets fails the build with
                // a clear message.
                validateAddresses();
                assignRouting();
                // Servers run in list order, and one server's whole sequence finishes before the
                // next server's starts.
                for (ServerContext server : serverContexts) {
                    addRollingSteps(server);
                }
                break;
            case OFFLINE:
                // Requests are blocked and the app is undeployed and stopped on every server, then
                // an optional pause, then the same actions are reversed.
                addStep(BlockRequests.class);
                addStep(Undeploy.class);
                addStep(Stop.class);
                addStep(Pause.class);
                addStep(Start.class);
                addStep(Deploy.class);
                addStep(UnblockRequests.class);
                break;
        }
        Logger.debug("added steps for %s mode: %s", activation.getMode(), steps);
    }

    private void addPrepareSteps() {
        addStep(CheckOnline.class);
        addStep(Upload.class);
    }

    private void validateAddresses() throws ActivatingException {
        for (ServerContext server : serverContexts) {
            if (server.getAddresses() == null) {
                throw new ActivatingException("No address found for server " + server.getName() + ".");
            }
        }
    }

    /**
     * Links the contexts into a ring: each targets the next, and the last targets the first, e.g.
     * A, B, C give A->B, B->C, C->A. The casts hold because createSimpleServerContexts builds only
     * ServerContextImpl, and check ensures the list is non-empty.
     */
    private void assignRouting() {
        Iterator<ServerContext> it = serverContexts.iterator();
        ServerContextImpl prev = (ServerContextImpl) it.next();
        ServerContextImpl first = prev;
        while (it.hasNext()) {
            ServerContextImpl next = (ServerContextImpl) it.next();
            prev.setTarget(next);
            prev = next;
        }
        prev.setTarget(first);
    }

    /**
     * StartRouting and StopRouting bracket the server's undeploy-to-deploy sequence.
     */
    private void addRollingSteps(ServerContext server) {
        addStep(StartRouting.class, server);
        addStep(Undeploy.class, server);
        addStep(Stop.class, server);
        addStep(Start.class, server);
        addStep(Deploy.class, server);
        addStep(StopRouting.class, server);
    }

    /**
     * Pause is bound to the activation rather than a server, and it becomes the resume point when
     * the activation is paused now; every other class fans out over all servers.
     */
    private void addStep(Class<? extends ActivationStep> stepClass) {
        ActivationStep step;
        if (Pause.class.equals(stepClass)) {
            Pause pause = new Pause();
            pause.init(activation);
            step = pause;
            if (activation.isPaused()) {
                continueAfter = step;
            }
        } else {
            step = createStep(serverContexts, stepClass);
        }
        steps.add(step);
    }

    /**
     * Per-server variant: one instance bound to the given server, added directly without a
     * StepList wrapper.
     */
    private void addStep(Class<? extends ActivationStep> stepClass, ServerContext server) {
        ActivationStep step = createInstance(stepClass);
        step.init(server);
        steps.add(step);
    }

    /**
     * Keyed by server id, so a later LocalActivation for the same server replaces an earlier one,
     * and a server with no entry gets null.
     */
    private void createSimpleServerContexts(List<LocalActivation> locals) {
        Map<String, LocalActivation> localActivationsByServer = new HashMap<String, LocalActivation>();
        for (LocalActivation localActivation : locals) {
            localActivationsByServer.put(localActivation.server.id, localActivation);
        }

        for (Server server : servers) {
            serverContexts.add(new ServerContextImpl(activation, server, localActivationsByServer.get(server.id)));
        }
    }

    /**
     * The wrapper receives the activation so it can check for cancellation between servers.
     */
    private ActivationStep createStep(Collection<ServerContext> servers, Class<? extends ActivationStep> stepClass) {
        List<ActivationStep> steps = new ArrayList<ActivationStep>();
        for (ServerContext server : servers) {
            ActivationStep step = createInstance(stepClass);
            step.init(server);
            steps.add(step);
        }
        StepList result = new StepList(steps);
        result.init(activation);
        return result;
    }

    /**
     * newInstance needs an accessible no-argument constructor; reflection failures are rethrown as
     * unchecked RuntimeException.
     */
    private <E> E createInstance(Class<? extends E> klass) {
        try {
            return klass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passing continueAfter makes the top-level list skip to just past the paused step.
     */
    private StepList create() {
        StepList result = new StepList(steps, continueAfter);
        result.init(activation);
        return result;
    }
}
