package com.sun.enterprise.web;

/** Test target of VirtualServerCBP (GlassFish 3.0: no serverContext). */
public class VirtualServer {
}
