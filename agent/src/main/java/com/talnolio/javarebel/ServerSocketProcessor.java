package com.talnolio.javarebel;

import java.net.SocketAddress;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Bytecode processor that routes bind, accept, close and the address getters of a server socket
 * (java.net.ServerSocket, or with its own method names sun.nio.ch.ServerSocketChannelImpl)
 * through SocketInterceptor.
 */
public class ServerSocketProcessor extends JavassistClassBytecodeProcessor {

  private final String close;
  private final String[] localPortGetters;
  private final String[] localInetAddressGetters;
  private final String[] localAddressGetters;

  /**
   * For java.net.ServerSocket.
   */
  public ServerSocketProcessor() {
    this("close", new String[] {"getLocalPort"}, new String[] {"getInetAddress"}, new String[] {"getLocalSocketAddress"});
  }

  public ServerSocketProcessor(String close, String[] localPortGetters, String[] localInetAddressGetters, String[] localAddressGetters) {
    this.close = close;
    this.localPortGetters = localPortGetters;
    this.localInetAddressGetters = localInetAddressGetters;
    this.localAddressGetters = localAddressGetters;
  }

  public void process(ClassPool pool, ClassLoader loader, CtClass classToProcess) throws Exception {
    String hooks = SocketInterceptor.class.getName();
    String address = "((java.net.InetSocketAddress) $1)";

    CtMethod bindMethod = classToProcess.getDeclaredMethod("bind", new CtClass[] {pool.get(SocketAddress.class.getName()), CtClass.intType});
    // A registered source address is replaced by the agent's own before the original body binds
    // it, and the daemon opens the source address first.
    bindMethod.insertBefore("if ($1 instanceof java.net.InetSocketAddress) {"
        + " $1 = " + hooks + ".transformServerSocketBindAddress($0, $1, $2);"
        + " " + hooks + ".doBeforeBind($0, " + address + ".getAddress(), " + address + ".getPort()); }");
    bindMethod.insertAfter(hooks + ".doAfterBind($0);");
    bindMethod.addCatch("throw " + hooks + ".doCatchException($0, $1, $2, $e);", pool.get(Exception.class.getName()));

    CtMethod acceptMethod = classToProcess.getDeclaredMethod("accept");
    String acceptHook = acceptMethod.getReturnType().getName().equals("java.net.Socket") ? "onAcceptSocket" : "onAcceptChannel";
    // A non-blocking channel returns null when no connection is pending.
    acceptMethod.insertAfter("if ($_ != null) $_ = " + hooks + "." + acceptHook + "($0, $_);");

    classToProcess.getDeclaredMethod(close).insertBefore(hooks + ".onClose($0);");

    insertAfter(classToProcess, localPortGetters, "$_ = " + hooks + ".onGetLocalPort($0, $_);");
    insertAfter(classToProcess, localInetAddressGetters, "$_ = " + hooks + ".onGetLocalInetAddress($0, $_);");
    insertAfter(classToProcess, localAddressGetters, "$_ = " + hooks + ".onGetLocalAddress($0, $_);");
  }

  private static void insertAfter(CtClass classToProcess, String[] methods, String code) throws Exception {
    for (int i = 0; i < methods.length; i++) {
      classToProcess.getDeclaredMethod(methods[i]).insertAfter(code);
    }
  }
}
