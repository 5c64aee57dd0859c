package com.torrenex.agent.base.interception2;

import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.common.collections.IntMap;

import java.util.Iterator;

/**
 * Holds the active interceptor set in an {@link IntMap}.
 */
public class InterceptorRegistry extends AbstractProbe implements MethodInterceptor {

    private IntMap<MethodInterceptor[]> interceptors = new HashIntMap<>();
    private IntMap<MethodInterceptor[]> savedInterceptors;

    public InterceptorRegistry() {
        super(true);
    }

    @Override
    public void release() {
        // nothing
    }

    /**
     * Replaces the entire interceptor registry. All interceptors in the current registry are released.
     * 
     * @param interceptors registry
     */
    public void replaceInterceptors(IntMap<MethodInterceptor[]> interceptors) {
        // The new map is published before the old interceptors are released, so calls that arrive
        // during release already see the new set.
        IntMap<MethodInterceptor[]> old = this.interceptors;
        this.interceptors = interceptors;

        // A Throwable from one release stops releasing the rest of the old set, but the swap stays
        // in place.
        try {
            if (old != null) {
                Iterator iterator = old.values().iterator();
                while (iterator.hasNext()) {
                    MethodInterceptor[] methodInterceptors = (MethodInterceptor[]) iterator.next();
                    if (methodInterceptors != null) {
                        for (MethodInterceptor interceptor : methodInterceptors) {
                            interceptor.release();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void reset() {
        // Swapping in an empty map releases every current interceptor.
        replaceInterceptors(new HashIntMap<>());
    }

    /**
     * Forgets a set saved by pushInterceptors; the current interceptors stay.
     */
    public void clear() {
        savedInterceptors = null;
    }

    /**
     * Saves the current set of interceptors and replaces them with an empty set of interceptors.
     */
    public void pushInterceptors() {
        // Only one level is kept. A second push before a pop overwrites the saved set.
        savedInterceptors = interceptors;
        interceptors = new HashIntMap<MethodInterceptor[]>();
    }

    /**
     * Replaces the current pushed set of interceptors with the old saved set.
     */
    public void popInterceptors() {
        // A pop without a matching push leaves the current set unchanged.
        if (savedInterceptors != null) {
            interceptors = savedInterceptors;
            savedInterceptors = null;
        }
    }

    /**
     * Appends an interceptor to the interceptors registered for a method id in the given map.
     * 
     * @param interceptors interceptor map
     * @param id method id
     * @param interceptor interceptor
     */
    public static void addInterceptor(IntMap<MethodInterceptor[]> interceptors, int id, MethodInterceptor interceptor) {
        // A new array one element longer is stored instead of changing the old one, so an array
        // already fetched by a running call stays as it was. For example, adding c to [a, b]
        // stores a new [a, b, c].
        MethodInterceptor[] prior = interceptors.get(id);
        if (prior == null) {
            prior = new MethodInterceptor[1];
        } else {
            MethodInterceptor[] n = new MethodInterceptor[prior.length + 1];
            System.arraycopy(prior, 0, n, 0, prior.length);
            prior = n;
        }
        prior[prior.length - 1] = interceptor;
        interceptors.put(id, prior);
    }

    @Override
    public void onEnter(Class c, ScriptResolver resolver, Object o, Object[] args, int id) throws Exception {
        // A null entry means nothing is registered for this id, and the call does nothing.
        MethodInterceptor[] methodInterceptors = interceptors.get(id);
        if (methodInterceptors != null) {
            for (MethodInterceptor interceptor : methodInterceptors) {
                interceptor.onEnter(c, resolver, o, args, id);
            }
        }
    }

    @Override
    public void onExit(Object retVal, Class c, ScriptResolver resolver, int id) throws Exception {
        MethodInterceptor[] methodInterceptors = interceptors.get(id);
        if (methodInterceptors != null) {
            // Exit runs in reverse of enter order, so the interceptor entered last leaves first.
            // With [a, b], enter runs a then b, and exit runs b then a.
            for (int i = methodInterceptors.length - 1; i >= 0; i--) {
                methodInterceptors[i].onExit(retVal, c, resolver, id);
            }
        }
    }

    @Override
    public void onError(Throwable t, Class c, ScriptResolver resolver, int id) throws Exception {
        MethodInterceptor[] methodInterceptors = interceptors.get(id);
        if (methodInterceptors != null) {
            for (int i = methodInterceptors.length - 1; i >= 0; i--) {
                methodInterceptors[i].onError(t, c, resolver, id);
            }
        }
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return null;
    }
}
