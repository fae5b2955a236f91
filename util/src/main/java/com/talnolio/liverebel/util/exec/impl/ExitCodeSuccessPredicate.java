package com.talnolio.liverebel.util.exec.impl;

/**
 * Declares no fields, constructors or methods of its own.
 */
public class ExitCodeSuccessPredicate {

}
