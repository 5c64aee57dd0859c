/*
 * Keeps probe events in an ArrayList in insertion order for use by one thread. iterator wraps the
 * list's iterator in an adapter whose remove throws. copy returns a new empty list rather than a
 * copy of the contents.
 */
package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.base.event.BaseProbeEvent;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Single-thread implementation of a probe list.
 */
public class ProbeList extends ProbeCollection {

    /**
     * Not synchronized; adding while an iterator is in use makes the ArrayList iterator fail on
     * its next step.
     */
    private final ArrayList<BaseProbeEvent> probes = new ArrayList<>();

    @Override
    public void add(BaseProbeEvent obj) {
        probes.add(obj);
    }

    @Override
    @NotNull
    public Iterator<BaseProbeEvent> iterator() {
        return new ProbeIterator(probes.iterator());
    }

    @Override
    public int size() {
        return probes.size();
    }

    /**
     * Creates a new, empty {@link ProbeList}.
     * 
     * @return empty probe list
     */
    @Override
    public ProbeCollection copy() {
        return new ProbeList();
    }

    /**
     * Wrapper for probe iterator, adds "nextProbe" method to avoid a cast.
     */
    private static class ProbeIterator implements Iterator {

        private Iterator<BaseProbeEvent> delegate;

        protected ProbeIterator(Iterator<BaseProbeEvent> delegate) {
            super();
            this.delegate = delegate;
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        public BaseProbeEvent nextProbe() {
            return delegate.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Delegates to nextProbe so both paths advance the same underlying iterator.
         */
        @Override
        public Object next() {
            return nextProbe();
        }
    }
}
