/*
 * Client side of PrivateDaemon over HTTP. Each method posts to its own path on the connection
 * taken from the IRemote, with a JSON body when the call has arguments and no body otherwise.
 * Every method runs the same sequence: checkRemote first, then the post, then checkResult on the
 * reply. Any RemoteError goes to handleRemoteError from the base class. Simple arguments go into
 * an ad hoc JSONObject, while the bind and activate calls serialize a bean that the receiving side
 * can rebuild.
 */
package com.talnolio.liverebel.common.daemon.priv.remote;

import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;
import com.talnolio.liverebel.common.remote.IRemote;
import com.talnolio.liverebel.common.remote.RemoteError;
import com.talnolio.liverebel.common.remote.base.AbstractRemoteApiClient;

import java.net.InetSocketAddress;
import java.net.URI;

import org.json.simple.JSONObject;

public class RemotePrivateDaemonImpl extends AbstractRemoteApiClient implements PrivateDaemon, RemotePrivateDaemonConstants {

  public RemotePrivateDaemonImpl(IRemote remote) {
    super(remote);
  }

  public void callMeAt(URI apiURL) throws Exception {
    // The check sits before the try, so anything it throws reaches the caller without passing
    // through handleRemoteError.
    checkRemote();
    try {
      JSONObject params = new JSONObject();
      // The URI is sent in its string form under the apiUrl key.
      params.put(PARAM_API_URL, apiURL.toString());
      checkResult(remote.getConnection().post(PATH_CALL_ME_AT, params.toJSONString()));
    } catch (RemoteError e) {
      handleRemoteError(e);
    }
  }

  public void heartbeat() throws Exception {
    checkRemote();
    try {
      // Calls without arguments use the post overload that takes no body.
      checkResult(remote.getConnection().post(PATH_HEARTBEAT));
    } catch (RemoteError e) {
      handleRemoteError(e);
    }
  }

  public void restartMe() throws Exception {
    checkRemote();
    try {
      checkResult(remote.getConnection().post(PATH_RESTART_ME));
    } catch (RemoteError e) {
      handleRemoteError(e);
    }
  }

  public void serverReady(String name, String version) throws Exception {
    checkRemote();
    try {
      JSONObject params = new JSONObject();
      params.put(PARAM_NAME, name);
      params.put(PARAM_VERSION, version);
      checkResult(remote.getConnection().post(PATH_SERVER_READY, params.toJSONString()));
    } catch (RemoteError e) {
      handleRemoteError(e);
    }
  }

  public void setStateRunning() throws Exception {
    checkRemote();
    try {
      checkResult(remote.getConnection().post(PATH_SET_STATE_RUNNING));
    } catch (RemoteError e) {
      handleRemoteError(e);
    }
  }

  public void setStateStopping() throws Exception {
    checkRemote();
    try {
      checkResult(remote.getConnection().post(PATH_SET_STATE_STOPPING));
    } catch (RemoteError e) {
      handleRemoteError(e);
    }
  }

  public void setStateFailed(String reason) throws Exception {
    checkRemote();
    try {
      JSONObject params = new JSONObject();
      params.put(PARAM_REASON, reason);
      checkResult(remote.getConnection().post(PATH_SET_STATE_FAILED, params.toJSONString()));
    } catch (RemoteError e) {
      handleRemoteError(e);
    }
  }

  public String bindServerSocket(InetSocketAddress bindAddr, int backlog, String protocol) throws Exception {
    checkRemote();
    try {
      BindServerSocketBean bean = new BindServerSocketBean(bindAddr, backlog, protocol);
      // The reply is the new socket ID, returned through checkResult so that the caller can pass
      // it to the later activate and close calls.
      return checkResult(remote.getConnection().post(PATH_BIND_SERVER_SOCKET, bean.toJSONString()));
    } catch (RemoteError e) {
      handleRemoteError(e);
      // This path must end in a return or a throw, so this throw satisfies the compiler after
      // handleRemoteError and keeps the RemoteError as its cause.
      throw new RuntimeException("this is never reached!", e);
    }
  }

  public void activateServerSocket(String socketId, URI connectionUri) throws Exception {
    checkRemote();
    try {
      ActivateServerSocketBean bean = new ActivateServerSocketBean(socketId, connectionUri);
      checkResult(remote.getConnection().post(PATH_ACTIVATE_SERVER_SOCKET, bean.toJSONString()));
    } catch (RemoteError e) {
      handleRemoteError(e);
    }
  }

  public void closeServerSocket(String socketId) throws Exception {
    checkRemote();
    try {
      JSONObject params = new JSONObject();
      // Only the ID is sent, under the same socketId key that ActivateServerSocketBean uses.
      params.put(PARAM_SOCKET_ID, socketId);
      checkResult(remote.getConnection().post(PATH_CLOSE_SERVER_SOCKET, params.toJSONString()));
    } catch (RemoteError e) {
      handleRemoteError(e);
    }
  }

}
