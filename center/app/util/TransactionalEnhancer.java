package util;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.MemberValue;

import play.Logger;
import play.classloading.ApplicationClasses;
import play.classloading.enhancers.Enhancer;
import play.db.jpa.JPA;
import play.db.jpa.JPAPlugin;
import play.exceptions.JPAException;

/** Scans class bytecode for JPA {@link Transactional} annotation and enhances such methods appropriately
 * (starts and closes the JPA transaction accordingly).
 *
 * <p>
 * Also checks there is no nested calls or possibly other mis-usages of this annotation.
 *
 */
public class TransactionalEnhancer extends Enhancer {

    @Override
    public void enhanceThisClass(ApplicationClasses.ApplicationClass applicationClass) throws Exception {
        boolean changed = false;
        final CtClass ctClass = makeClass(applicationClass);
        final CtMethod[] methods = ctClass.getDeclaredMethods();
        for (CtMethod method : methods) {
            final AnnotationsAttribute annotations = getAnnotations(method);
            // Only methods declared in this class are examined, not inherited ones.
            Annotation transactional = annotations.getAnnotation("play.db.jpa.Transactional");
            if (transactional != null) {
                Logger.trace("Found %s %s %s", applicationClass.name, method.getName(), transactional);
                MemberValue value = transactional.getMemberValue("readOnly");
                // Annotation defaults are not stored in the bytecode, so readOnly is true only
                // when written explicitly as true.
                boolean readOnly = value != null && "true".equals(value.toString());
                enhanceThisMethod(method, readOnly);
                changed = true;
            }
        }
        // Bytecode is replaced only if some method changed. toBytecode freezes the CtClass, and
        // defrost allows it to be modified again.
        if (changed) {
            byte[] bs = ctClass.toBytecode();
            applicationClass.enhancedByteCode = bs;
            ctClass.defrost();
        }
    }


    /**
     * Inserts code at the beginning as well as on end of the given method.
     *
     * <p>
     * Also perform a check if the method calls other method marked as
     * {@link Transactional}
     *
     * @param method
     * @param readOnly
     * @throws CannotCompileException
     */
    private void enhanceThisMethod(CtMethod method, boolean readOnly) throws CannotCompileException {
        // The inserted code is source compiled by Javassist, so startTx is named by its fully
        // qualified class and must stay public static.
        method.insertBefore(this.getClass().getName() + ".startTx(" + readOnly + ");");
        // closeTx(false) runs on normal return. The next insertion is a finally block, so
        // closeTx(true) also runs when the method throws, and after closeTx(false) on normal
        // return.
        method.insertAfter("play.db.jpa.JPAPlugin.closeTx(false);");
        method.insertAfter("play.db.jpa.JPAPlugin.closeTx(true);", true);
    }

    /** Actual call of {@link JPAPlugin#startTx(boolean)}.
     * Plus checks there is no JPA transaction already running.
     * <p>
     * The check effectively prohibits usage of
     * 1) nested calls of transactional methods
     * <br/>
     * 2) multiple transactions with different query parameters e.g.
     * readOnly and not readOnly in one stack
     *
     * @param readOnly
     */
    public static void startTx(boolean readOnly) {
        // Rejects nesting: a transactional method that calls another transactional method on the
        // same thread gets an IllegalStateException.
        if (hasTx()) {
            throw new IllegalStateException("JPA transaction is already started.");
        }
        JPAPlugin.startTx(readOnly);
    }

    /** Checks whether there is a context of running JPA transaction.
     *
     * @return true if there is a open JPA transaction
     */
    private static boolean hasTx() {
        boolean result = false;
        try {
            // JPA.em() throws JPAException when no entity manager is bound to the current thread.
            JPA.em();
            result = true;
        } catch (JPAException e) {
            // do nothing
        }
        return result;
    }


}
