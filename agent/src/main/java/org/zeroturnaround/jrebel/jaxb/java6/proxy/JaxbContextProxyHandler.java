/*
 * Routes calls on a proxied JAXBContextImpl to a real context that is rebuilt after bound classes
 * change. Each call passes through findContext, which at most once per check interval asks JRebel
 * to check each class in the context's typeMap. A reload event sets reloadHappened, and the next
 * findContext builds a fresh context and copies its instance fields into the proxy. Marshallers
 * and unmarshallers are made on the proxy; other methods are forwarded reflectively.
 */
package org.zeroturnaround.jrebel.jaxb.java6.proxy;

import com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl;
import com.sun.xml.internal.bind.v2.runtime.JaxBeanInfo;
import com.sun.xml.internal.bind.v2.runtime.MarshallerImpl;
import com.sun.xml.internal.bind.v2.runtime.unmarshaller.UnmarshallerImpl;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class JaxbContextProxyHandler implements MethodHandler, ClassEventListener {

    private static final Logger log = LoggerFactory.getInstance().productPrefix("JAXB");

    private JaxbContextFactory contextFactory;
    
    /** this is the proxy handed out to callers. Its fields are overwritten whenever the context is rebuilt. */
    private JAXBContextImpl proxy;
    
    /** this is the dirty context. This object will be rebuilt upon first access after reloading */
    private JAXBContextImpl context;

    private List updatableFields;
    private Field typeMapField;
    
    /**
     * Set by onClassEvent and cleared in findContext; volatile so a write from any thread is seen.
     */
    private volatile boolean reloadHappened;
    private volatile long lastReloadCheck = System.currentTimeMillis();
    
    /**
     * Read once at class load and compared against System.currentTimeMillis differences.
     */
    private static final int reloadCheckInterval = ConfigurationFactory.getInstance().getCheckInterval();

    public JaxbContextProxyHandler(JaxbContextFactory contextFactory, JAXBContextImpl proxy) throws Exception {
        this.contextFactory = contextFactory;
        this.proxy = proxy;
        // Building here also fills the proxy's own fields before its first use.
        context = buildContext();
        // Registered wrapped in a WeakReference so reload events can mark this handler dirty.
        ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(this));
        if (log.isTraceEnabled()) {
            log.trace("Create context '"+MiscUtil.identityToString(this)+"'");
        }
    }
    
    /**
     * Synchronized so concurrent callers check and rebuild one at a time. The check runs before
     * the flag is read, so a reload event delivered during it can be acted on in this same call.
     */
    private synchronized JAXBContextImpl findContext(Method method) throws Exception {
        flushClassReloads();
        if (reloadHappened) {
            log.log("Rebuilding context '"+MiscUtil.identityToString(this)+"'");
            // Cleared before rebuilding, so an event arriving during buildContext sets it again
            // and forces a later rebuild.
            reloadHappened = false;
            context = buildContext();
        }
        return context;
    }

    private JAXBContextImpl buildContext() throws Exception {
        JAXBContextImpl context = contextFactory.buildContext();
        updateFields(context);
        return context;
    }

    /**
     * Copy JAXBContext fields to preserve the instance of the proxy object
     */
    private void updateFields(JAXBContextImpl newContext) throws Exception {
        // Only instance fields are collected, once, and reused for every rebuild.
        if (updatableFields == null) {
            // we need to do this only once, the first time
            Field[] fields = JAXBContextImpl.class.getDeclaredFields();
            updatableFields = new ArrayList(fields.length);
            for (Field field : fields) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    updatableFields.add(field);
                }
            }
        }

        for (Field field : (List<Field>) updatableFields) {
            // Each value is copied by reference onto the proxy, which takes on the new state while
            // keeping its identity.
            field.set(proxy, field.get(newContext));
        }
    }
    
    private void flushClassReloads() throws Exception {
        // reload checks are done only once per check interval
        if (lastReloadCheck + reloadCheckInterval < System.currentTimeMillis()) {
            if (log.isTraceEnabled()) {
                log.trace("Buffer has expired, gonna check JAXB classes for changes");
            }
            // let's check if any JAXB classes have changed. Any change means that we have to rebuild the context
            // tell JRebel that all JAXB classes need to be checked for changes
            if (typeMapField == null) {
                typeMapField = JAXBContextImpl.class.getDeclaredField("typeMap");
                typeMapField.setAccessible(true);
            }
            // The current context's map is used, so the classes checked are those it was built
            // from.
            HashMap typeMap =(HashMap) typeMapField.get(context);
            for (JaxBeanInfo info : (Collection<JaxBeanInfo>) typeMap.values()) {
                Class jaxbType = info.jaxbType;
                ReloaderFactory.getInstance().checkAndReload(jaxbType);
            }
            lastReloadCheck = System.currentTimeMillis();
        }
    }

    public Object invoke(Object self, Method m, Method proceed, Object[] args) throws Throwable {
        log.trace("Invoking method on proxy '"+MiscUtil.identityToString(this)+"'");
        JAXBContextImpl context = findContext(m);
        // Built on the proxy rather than forwarded, so they are tied to the object callers hold.
        if (m.getName().equals("createMarshaller")) {
            return createMarshaller();
        }
        boolean yes = true;
        if (m.getName().equals("createUnmarshaller") && yes) {
            return createUnmarshaller();
        }
        try {
            // An exception thrown inside the target is rethrown as is, not wrapped.
            return m.invoke(context, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    public MarshallerImpl createMarshaller() {
        return new MarshallerImpl(proxy, null);
    }
    
    public UnmarshallerImpl createUnmarshaller() {
        return new UnmarshallerImpl(proxy, null);
    }
    
    /**
     * Any event type or class marks the context dirty; the rebuild waits for the next call on the
     * proxy.
     */
    public void onClassEvent(int eventType, Class klass) {
        if (log.isTraceEnabled()) {
            log.trace("Marked context dirty '"+MiscUtil.identityToString(this)+"'");
        }
        reloadHappened = true;
    }

    public int priority() {
        return 0;
    }
}
