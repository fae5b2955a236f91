package util;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MiscUtil {

    /**
     * In case you want to throw an exception, but the compiler complains about return values.
     *
     * @param e
     * @return
     */
    public static RuntimeException rethrow(Throwable e) {
        // Never returns normally. The RuntimeException return type lets callers write "throw
        // rethrow(e)". Unchecked exceptions pass through unchanged and InvocationTargetException
        // is unwrapped recursively; any other checked exception is wrapped.
        if (e instanceof Error) {
            throw (Error) e;
        } else if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        } else if (e instanceof InvocationTargetException) {
            rethrow(((InvocationTargetException) e).getTargetException());
        }
        throw new RuntimeException(e);
    }

    public static <T> List<T> union(List<T> l1, List<T> l2) {
        // If only one list is null, the other list itself is returned, not a copy. Both null gives
        // an immutable empty list; only two non-null lists produce a new list.
        if (l1 == null && l2 != null) {
            return l2;
        } else if (l1 != null && l2 == null) {
            return l1;
        } else if (l1 == null && l2 == null) {
            return Collections.emptyList();
        }
        ArrayList<T> results = new ArrayList<T>(l1.size() + l2.size());
        results.addAll(l1);
        results.addAll(l2);
        return results;
    }

    /**
     * Replaces the given addresses with wildcard {@link InetAddress}
     * per {@link InetAddress#isAnyLocalAddress()} by the given alternative.
     *
     * @param checkedAddresses
     * @param betterAddress
     * @return list of updated addresses
     */
    public static List<InetSocketAddress> replaceAnyLocalAddresses(
            List<InetSocketAddress> checkedAddresses,
            InetAddress betterAddress) {
        // Null input yields null. Entries must be resolved, since getAddress() is dereferenced.
        if (checkedAddresses == null) {
            return null;
        }
        List<InetSocketAddress> result = new ArrayList<InetSocketAddress>();
        for (InetSocketAddress isa : checkedAddresses) {
            if (isa.getAddress().isAnyLocalAddress()) {
                result.add(new InetSocketAddress(betterAddress, isa.getPort()));
            } else {
                result.add(isa);
            }
        }
        return result;
    }

}
