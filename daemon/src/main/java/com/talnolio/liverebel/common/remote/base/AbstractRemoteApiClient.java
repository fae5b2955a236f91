/*
 * Holds an IRemote connection for API clients and turns error text from remote calls back into
 * exceptions. checkResult runs a response through ExceptionMessageConverter and, on a
 * RemoteException, throws a locally rebuilt exception of the remote class when one can be made.
 * setRemote, close and the shutdown hook all go through closeRemote, which closes the current
 * remote and clears the field.
 */
package com.talnolio.liverebel.common.remote.base;

import com.talnolio.liverebel.common.remote.IRemote;
import com.talnolio.liverebel.common.remote.RemoteError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractRemoteApiClient {
  protected final Logger log = LoggerFactory.getLogger(getClass());

  protected IRemote remote;
  
  public AbstractRemoteApiClient(IRemote remote) {
    this.remote = remote;
  }
  
  public boolean hasRemote() {
    return remote != null;
  }

  public void checkRemote() {
    if (!hasRemote()) {
      throw new IllegalStateException("remote connection is not set!");
    }
  }

  public void setRemote(IRemote remote) {
    closeRemote();
    this.remote = remote;
  }
  
  protected String checkResult(String result) throws Exception {
    try {
      return ExceptionMessageConverter.checkResult(result);
    }
    catch(RemoteException e) {
      Exception original = ExceptionMessageConverter.makeOriginalExceptionIfPossible(e);
      if (original != null) {
        log.debug("remote error, re-throwing original exception", e);
        throw original;
      }
      throw e;
    }
  }
  
  /**
   * The message is checked as a response first, so a recognised remote error is thrown from
   * checkResult; e itself is rethrown only otherwise.
   */
  protected void handleRemoteError(RemoteError e) throws Exception {
    String msg = e.getMessage();
    if (msg != null) {
      checkResult(msg);
    }
    throw e;
  }

  public void close() {
    closeRemote();
  }

  protected void closeRemote() {
    if (remote != null) {
      remote.close();
      remote = null;
    }
  }

  public void registerShutdownHook() {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        close();
      }
    }
    );
  }
  
  public String toString() {
    return "RemoteApiClient ["+remote+"]";
  }
}
