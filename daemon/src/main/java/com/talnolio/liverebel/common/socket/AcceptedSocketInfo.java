package com.talnolio.liverebel.common.socket;

import java.net.InetSocketAddress;

/**
 * The local and remote address of an accepted socket as the peer daemon saw them. An empty
 * instance is filled later by setInfo, which wakes the threads waiting in waitForInfo.
 */
public class AcceptedSocketInfo {

    private volatile InetSocketAddress localAddr;
    private volatile InetSocketAddress remoteAddr;

    public AcceptedSocketInfo() {
    }

    public AcceptedSocketInfo(InetSocketAddress localAddr, InetSocketAddress remoteAddr) {
        this.localAddr = localAddr;
        this.remoteAddr = remoteAddr;
    }

    public synchronized void setInfo(InetSocketAddress localAddr, InetSocketAddress remoteAddr) {
        this.localAddr = localAddr;
        this.remoteAddr = remoteAddr;
        notifyAll();
    }

    public boolean hasInfo() {
        return remoteAddr != null;
    }

    /**
     * Returns once the info is set or the timeout has passed; an interrupt ends the wait early.
     */
    public synchronized void waitForInfo(long timeout) {
        long end = System.currentTimeMillis() + timeout;
        long remains;
        try {
            while (!hasInfo() && (remains = end - System.currentTimeMillis()) > 0) {
                wait(remains);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public InetSocketAddress getLocalAddr() {
        return localAddr;
    }

    public InetSocketAddress getRemoteAddr() {
        return remoteAddr;
    }

    public String toString() {
        return "localAddr=" + localAddr + ", remoteAddr=" + remoteAddr;
    }
}
