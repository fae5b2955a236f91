/*
 * Reconciles a server's stored application records with the applications the server currently
 * reports. The constructor snapshots both lists: reported ids go into existingApps, and stored ids
 * not reported go into removedAppIds. run() deletes the removed records, then refreshes the rest,
 * each under that application's lock, and finally marks the server refreshed under the server
 * lock. While a refresh runs, its instance sits in a static map, so other code can exclude an
 * application from it and that id is then skipped.
 */
package jobs;

import bus.ApplicationLock;
import bus.ServerLock;
import bus.task.ApplicationInfo;

import controllers.OrbitalCommand;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import models.Application;
import models.LocalApplication;
import models.Server;

import play.Logger;
import play.db.jpa.Transactional;

public class SingleServerRefresher implements Runnable {

    /**
     * Keyed by server id; put replaces any earlier entry for the same id.
     */
    private static final Map<String, SingleServerRefresher> instances = Collections.synchronizedMap(new HashMap<String, SingleServerRefresher>());

    /**
     * Runs on the caller's thread. The map entry is removed in finally even if run throws.
     */
    public static void refreshServer(String id) {
        SingleServerRefresher instance = new SingleServerRefresher(id);
        instances.put(id, instance);
        try {
            instance.run();
        } finally {
            instances.remove(id);
        }
    }

    public static void excludeApplication(String serverId, String appId) {
        SingleServerRefresher instance = instances.get(serverId);
        if (instance != null) {
            instance.excludeApplication(appId);
        }
    }

    private String id;
    private Map<String, ApplicationInfo> infos;
    private Queue<String> removedAppIds;
    private Queue<String> existingApps;

    private SingleServerRefresher(String id) {
        Logger.debug("Refreshing server %s...", id);
        this.id = id;
        this.infos = OrbitalCommand.getApplications(id);
        this.existingApps = new ConcurrentLinkedQueue<String>(infos.keySet());
        List<String> applicationIds = findApplicationIds(id);
        this.removedAppIds = new ConcurrentLinkedQueue<String>(applicationIds);
        // Example: stored {a,b,c} and reported {b,c,d} give removed {a} and existing {b,c,d}.
        this.removedAppIds.removeAll(existingApps);
    }

    @Transactional(readOnly = true)
    private List<String> findApplicationIds(String id) {
        return Application.getIds(id);
    }

    @Override
    public void run() {
        String appId;
        // Peeking and then removing under the app lock means an id excluded mid-run is simply skipped.
        while ((appId = removedAppIds.peek()) != null) {
            // The loop moves on only because this call removes the head, either here or through an
            // earlier exclusion; peek keeps returning the same id until it is gone.
            removeApplicationDeployments(appId);
        }
        while ((appId = existingApps.peek()) != null) {
            updateApplicationDeployments(appId);
        }
        infos.clear();

        ServerLock.lock(id);
        try {
            markRefreshed();
        } finally {
            ServerLock.unlock(id);
        }

        Logger.debug("Refreshed server %s.", id);
    }

    private void excludeApplication(String appId) {
        // An id can sit in at most one queue, since removed ids exclude reported ones, so the
        // short-circuit misses nothing.
        if (removedAppIds.remove(appId) || existingApps.remove(appId)) {
            Logger.debug("Excluded %s on %s from being refreshed.", appId, id);
        }
    }

    private void removeApplicationDeployments(String appId) {
        ApplicationLock.lock(appId);
        try {
            // False means the id was excluded between peek and taking the lock, so the delete is
            // skipped.
            if (removedAppIds.remove(appId)) {
                remove(appId);
            }
        } finally {
            ApplicationLock.unlock(appId);
        }
    }

    @Transactional
    private void remove(String appId) {
        Logger.debug("Application %s no longer found on %s", appId, id);
        LocalApplication.find(appId, id).delete();
    }

    private void updateApplicationDeployments(String appId) {
        ApplicationLock.lock(appId);
        try {
            if (existingApps.remove(appId)) {
                // infos has an entry for every id in existingApps, since that queue was built from
                // its key set.
                refresh(id, infos.get(appId), false);
            }
        } finally {
            ApplicationLock.unlock(appId);
        }
    }

    /**
     * With exclude true, the app is also pulled from any refresh already running for this server.
     * That happens while this lock is held, so the running refresher blocks on the lock, then
     * finds the id gone and does not refresh it a second time.
     */
    public static void updateApplicationDeployments(String id, ApplicationInfo info, boolean exclude) {
        ApplicationLock.lock(info.id);
        try {
            refresh(id, info, exclude);
        } finally {
            ApplicationLock.unlock(info.id);
        }
    }

    @Transactional
    private static void refresh(String id, ApplicationInfo info, boolean exclude) {
        if (exclude) {
            excludeApplication(id, info.id);
        }
        LocalApplication.refreshInternal(id, info);
    }

    @Transactional
    private void markRefreshed() {
        Server.setRefreshed(id, true);
    }
}
