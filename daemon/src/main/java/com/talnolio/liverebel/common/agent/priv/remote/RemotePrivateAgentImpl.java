/*
 * Client side of the accepted-socket call: it packs the three addresses into an AcceptedSocketBean
 * and posts the bean's JSON to the accepted-socket path through the wrapped remote.
 */
package com.talnolio.liverebel.common.agent.priv.remote;

import com.talnolio.liverebel.common.agent.priv.PrivateAgent;
import com.talnolio.liverebel.common.remote.IRemote;
import com.talnolio.liverebel.common.remote.RemoteError;
import com.talnolio.liverebel.common.remote.base.AbstractRemoteApiClient;

import java.net.InetSocketAddress;

public class RemotePrivateAgentImpl extends AbstractRemoteApiClient implements PrivateAgent, RemotePrivateAgentConstants {

    public RemotePrivateAgentImpl(IRemote remote) {
        super(remote);
    }

    public void acceptedSocket(InetSocketAddress socketAddrOnDaemon, InetSocketAddress localAddr, InetSocketAddress remoteAddr) throws Exception {
        checkRemote();
        try {
            AcceptedSocketBean bean = new AcceptedSocketBean(socketAddrOnDaemon, localAddr, remoteAddr);
            // The response goes through checkResult; a RemoteError from the post or the check is
            // passed to handleRemoteError and is not rethrown here directly.
            checkResult( remote.getConnection().post( PATH_ACCEPTED_SOCKET, bean.toJSONString()));
        }
        catch (RemoteError e) {
            handleRemoteError( e);
        }
    }

}
