/*
 * Instruments a socket implementation class with Javassist, sending its SocketAddress bind and
 * connect, its kill, and its localAddress and remoteAddress methods through the same SocketHooks
 * entry points used for socket classes. As a result, kill is handled as a close.
 */
package com.talnolio.javarebel;

import java.net.SocketAddress;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Bytecode processor that routes bind, connect, kill and address lookups
 * of a socket implementation through SocketHooks.
 */
public class SocketImplProcessor extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool pool, ClassLoader loader, CtClass classToProcess) throws Exception {
    
    // The CtClass for SocketAddress serves only as the parameter list that picks the one-argument
    // overloads below. The lookups throw if no such method is declared.
    CtClass socketAddressClass = pool.get(SocketAddress.class.getName());

    // bind and connect are overloaded, select the SocketAddress variants

    CtMethod bindMethod   = classToProcess.getDeclaredMethod("bind", new CtClass[]{socketAddressClass});
  	bindMethod.insertBefore("$1 = " + SocketHooks.class.getName() + ".transformSocketBindAddress($0, $1);");

    CtMethod connectMethod = classToProcess.getDeclaredMethod("connect", new CtClass[]{socketAddressClass});
    connectMethod.insertBefore("$1 = " + SocketHooks.class.getName() + ".transformSocketConnectAddress($0, $1);");

    CtMethod killMethod = classToProcess.getDeclaredMethod("kill");
    killMethod.insertBefore(SocketHooks.class.getName() + ".onClose($0);");

    CtMethod localAddressMethod = classToProcess.getDeclaredMethod("localAddress");
    // localAddress maps to the local-socket-address hook, so a tracked pair's full local address,
    // port included, replaces the result.
    localAddressMethod.insertAfter("return " + SocketHooks.class.getName() + ".onGetLocalSocketAddress($0,$_);");

    CtMethod remoteAddressMethod = classToProcess.getDeclaredMethod("remoteAddress");
    remoteAddressMethod.insertAfter("return " + SocketHooks.class.getName() + ".onGetRemoteSocketAddress($0,$_);");

  }

}
