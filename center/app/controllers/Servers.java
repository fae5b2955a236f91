/*
 * Play controller for the servers tab: it lists servers, starts them, shows a server's system
 * environment, renames and deletes them, and reports a status hash. Each action answers JSON when
 * the request asks for it and otherwise renders a page or flashes a message and returns to index.
 * In Play, render, renderJSON, a thrown Conflict and a call to another action such as index all
 * end the request, so the code after them doesn't run.
 */
package controllers;

import com.google.gson.JsonPrimitive;

import controllers.util.At;
import controllers.util.Check;
import controllers.util.Tab;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.NoResultException;

import models.Application;
import models.Permission;
import models.Server;
import models.ServerState;
import models.util.Conflict;
import models.util.ServerJsonSerializer;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

import play.Logger;
import play.db.jpa.Transactional;
import play.mvc.Scope;
import play.mvc.With;

/**
 * Every action goes through Secure, and actions marked with Check also need the named permission.
 */
@With(Secure.class)
@At(Tab.SERVERS)
public class Servers extends BaseController {

    /**
     * Lists all servers sorted. For a JSON request it returns them through ServerJsonSerializer;
     * otherwise the page also gets every application, the status hash, and the server named by
     * serverId, if one is given.
     */
    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true)
    public static void index(String serverId) {
        List<Server> servers = Server.getAllSorted();

        Applications.checkServerAdded();

        // True if at least one server is disconnected; the loop stops at the first one it finds.
        boolean anyDisconnected = false;

        for (Server server : servers) {
            if (!server.isConnected()) {
                anyDisconnected = true;
                break;
            }
        }

        // Ends the request here, so JSON clients get no render args.
        if (isJsonRequest()) {
            renderJSON(servers, new ServerJsonSerializer());
        }

        if (serverId != null) {
            // May be null when no server has this id; the template gets it as is.
            Server initMe = Server.findById(serverId);
            Scope.RenderArgs.current().put("serverToInit", initMe);
        }

        List<Application> all = Application.findAll();
        Scope.RenderArgs.current().put("allApps", all);

        // The same hash that getStatus returns, so a page can compare it with later polls to see
        // whether any server state changed.
        Scope.RenderArgs.current().put("status", getStatusHex());
        render(servers, anyDisconnected);
    }

    @Check(Permission.MANAGE_SERVERS)
    public static void start(String serverId) {
        Server server = Server.<Server>findById(serverId);
        if (server != null) {
            ServerState state = server.getState();

            // A server whose state refuses to start gets an error flash with the state's message.
            // An unknown id flashes nothing and just goes back to the list.
            if (state.canStart()) {
                server.getCommands().start();
                Scope.Flash.current().success("Server %s is successfully started!",
                        serverId);
            } else {
                Scope.Flash.current().error("Server %s can not be started (%s)!",
                        serverId, state.getMessage());
            }
        }

        index(null);
    }

    /**
     * Shows a connected server's system environment. The TreeMap sorts the variables by name. A
     * missing or disconnected server gives a Conflict for JSON, or a return to index otherwise.
     */
    @Transactional(readOnly = true)
    public static void sysEnv(String serverId, boolean simple) {
        Logger.info("isJSONRequest = " + isJsonRequest());
        Server server = Server.<Server>findById(serverId);

        if (server == null) {
            if (isJsonRequest()) {
                throw new Conflict("Server not found");
            }

            index(null);
        }

        if (!server.isConnected()) {
            if (isJsonRequest()) {
                throw new Conflict("Server is not connected");
            }

            Scope.Flash.current().error("Server %s is not connected!", serverId);

            index(null);

        }

        Map<String, String> env = new TreeMap<>(server.getSystemEnvironment());

        if (!isJsonRequest()) {
            Scope.RenderArgs.current().put("server", server);
            Scope.RenderArgs.current().put("env", env);

            render();
        }

        Logger.info("Going to json env " + env);
        renderJSON(env);
    }

    /**
     * Rename server: changes server's name and description.
     *
     * @param serverId
     *            server id.
     * @param alias
     *            server new name.
     * @param description
     *            server new description.
     */
    @Check(Permission.MANAGE_SERVERS)
    public static void rename(String serverId, String alias, String description) {
        Server server = Server.findById(serverId);

        if (server == null) {
            Scope.Flash.current().error("Server not found");
            index(null);
        }

        BaseController.MessageHelper messageHelper = new MessageHelper();
        // A new name must not match another server's name or any server's id. For example,
        // renaming to an existing id is refused even when no server has that name.
        if (!StringUtils.equals(server.name, alias)) {
            if (Server.findByName(alias) != null) {
                messageHelper
                        .addErrorMessage("Server with name '%s' already exists", alias);
            } else if (Server.findById(alias) != null) {
                messageHelper.addErrorMessage("Can't use '%s' as server name because server with given id already exists",
                        alias);
            } else {
                server.name = alias;
                messageHelper.addSuccessMessage("Server %s aliased successfully.", alias);
            }
        }

        if (!StringUtils.equals(server.description, description)) {

            // No message when going from a null description to an empty one, though the empty
            // string is still stored.
            if (server.description != null || !"".equals(description)) {
                messageHelper.addSuccessMessage("Server description successfully updated.");
            }

            server.description = description;
        }

        server.save();

        messageHelper.flashMessages();

        if (isJsonRequest()) {
            renderJSON("Server's info updated successfully");
        }

        // Passing serverId back makes index open this server as serverToInit.
        index(serverId);
    }

    /**
     * Delete server.
     *
     * @param serverId
     *            server id.
     */
    @Check(Permission.MANAGE_SERVERS)
    public static void delete(String serverId) {

        Server server;

        try {
            server = Server.findById(serverId);

            if (server == null) {
                // For an unknown id this returns to the list, so the connected check below always
                // sees a server.
                index(null);
            }

            if (server.isConnected()) {
                String message = "Cannot remove a connected server.";
                if (isJsonRequest()) {
                    throw new Conflict(message);
                }

                Scope.Flash.current().error(message);
                index(null);
            }

            server.delete();
        } catch (NoResultException e) {
            throw new Conflict("Server not found.");
        }

        if (!isJsonRequest()) {
            // server.name is read from the object already in memory after delete.
            Scope.Flash.current().success("Server %s removed successfully.", server.name);
            index(null);
        }

    }

    /**
     * Delete disconnected servers.
     */
    @Check(Permission.MANAGE_SERVERS)
    public static void deleteDisconnected() {
        Logger.debug("deleteDisconnected");
        int count = 0;
        List<Server> servers = Server.getAll();

        for (Server server : servers) {
            if (!server.isConnected()) {
                server.delete();
                count++;
            }
        }

        // With one removed it says "One server removed.", with 3 removed it says "3 servers
        // removed.", and with none it shows an error.
        if (count == 1) {
            Scope.Flash.current().success("One server removed.");
        } else if (count > 0) {
            Scope.Flash.current().success("%d servers removed.", count);
        } else {
            Scope.Flash.current().error("No servers to remove.");
        }

        index(null);
    }

    public static void getStatus() {
        renderJSON(new JsonPrimitive(getStatusHex()).toString());
    }

    /**
     * Hash of the state of all servers, changes whenever any server's state changes.
     */
    private static String getStatusHex() {
        List<Server> servers = Server.getAll();
        Map<String, ServerState> status = new HashMap<>();

        for (Server server : servers) {
            status.put(server.id, server.getState());
        }

        // The digest covers each id with its state's toString, so it changes when a server is
        // added or removed or when any printed state changes.
        return DigestUtils.md5Hex(status.toString());
    }

}
