package util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import play.PlayPlugin;
import play.exceptions.UnexpectedException;
import play.utils.Java;

/**
 * Play 1.2.7 keeps one list of the @Before/@After/@Finally methods of each controller and sorts
 * that very list on every request (ActionInvoker.handleBefores), so two requests to one controller
 * at once could fail with a ConcurrentModificationException (seen with agents' results coming in
 * together). The list is kept as a copy, and each request gets a copy of it.
 */
public class ActionMethodsPlugin extends PlayPlugin {

    @Override
    public void onApplicationStart() {
        try {
            Method getCache = Java.class.getDeclaredMethod("getJavaWithCaching");
            getCache.setAccessible(true);
            Object cache = getCache.invoke(null);
            Field lists = cache.getClass().getDeclaredField("classAndAnnotation2Methods");
            lists.setAccessible(true);
            lists.set(cache, new HashMap<Object, List<Method>>() {
                @Override
                public List<Method> put(Object key, List<Method> found) {
                    return super.put(key, new ArrayList<Method>(found));
                }

                @Override
                public List<Method> get(Object key) {
                    List<Method> kept = super.get(key);
                    return kept == null ? null : new ArrayList<Method>(kept);
                }
            });
        } catch (Exception e) {
            throw new UnexpectedException(e);
        }
    }
}
