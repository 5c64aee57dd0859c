/*
 * Keeps a map from a path key to the listeners subscribed under it and passes nodes or events to
 * them. subscribe and unsubscribe add or remove one listener under several paths and move a shared
 * depth counter; both dispatch methods return at once while that counter is not above zero. A key
 * holds a single Listener until a second arrives, then a Listener[] that grows by one slot and
 * reuses slots nulled by unregister. EventRegistry looks up by a node's description, KeyedRegistry
 * by the event id's path string, and NumericKeyedRegistry by Integer keys parsed from the path
 * strings.
 */
package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.event.BaseProbeEvent;

import java.util.concurrent.ConcurrentHashMap;

public abstract class ListenerRegistry
{
    // each value is either a single Listener or a Listener[] whose slots may be null
    protected ConcurrentHashMap<Object, Object> listeners = new ConcurrentHashMap();
    private int depth = 0;

    /**
     * The first listener for a key is stored bare; a second one turns the value into a two-slot
     * array. Example: adding A then B gives [A, B], removing A leaves [null, B], and adding C then
     * fills slot 0 to give [C, B] without growing the array.
     */
    protected void register(Object path, Listener listener)
    {
        Object list = this.listeners.get(path);
        if (list == null)
            this.listeners.put(path, listener);
        else if ((list instanceof Listener))
        {
            Listener[] newList = new Listener[2];
            newList[0] = ((Listener)list);
            newList[1] = listener;
            this.listeners.put(path, newList);
        }
        else if ((list instanceof Listener[]))
        {
            Listener[] oldList = (Listener[])list;
            for (int i = 0; i < oldList.length; i++)
            {
                if (oldList[i] == null)
                {
                    oldList[i] = listener;
                    return;
                }
            }
            Listener[] newList = new Listener[oldList.length + 1];
            System.arraycopy(oldList, 0, newList, 0, oldList.length);
            newList[oldList.length] = listener;
            this.listeners.put(path, newList);
        }
    }

    /**
     * Matches by identity. A bare entry is removed from the map. In an array, every slot holding
     * this listener is nulled but the array stays mapped, and dispatch skips the null slots.
     */
    protected void unregister(Object path, Listener listener)
    {
        Object list = this.listeners.get(path);
        if (list == listener)
            this.listeners.remove(path);
        else if ((list instanceof Listener[]))
        {
            Listener[] array = (Listener[])list;
            for (int i = 0; i < array.length; i++)
                if (array[i] == listener)
                    array[i] = null;
        }
    }

    /**
     * Each call raises depth by one whatever the paths, so isActive stays true until as many
     * unsubscribe calls have run, or until reset.
     */
    public void subscribe(String[] paths, Listener listener)
    {
        this.depth += 1;

        for (String path : paths)
            register(path, listener);
    }

    public void unsubscribe(String[] paths, Listener listener)
    {
        this.depth -= 1;

        for (String path : paths)
            unregister(path, listener);
    }

    public boolean isActive()
    {
        return this.depth > 0;
    }

    public void reset()
    {
        this.depth = 0;
        this.listeners.clear();
    }

    public static class EventRegistry extends ListenerRegistry
    {
        public void dispatch(MetricsNode node)
        {
            if (!isActive())
                return;

            Object listeners = this.listeners.get(node.getDescription());
            if (listeners != null)
            {
                if ((listeners instanceof Listener))
                    ((Listener)listeners).onNode(node);
                else
                {
                    for (Listener listener : (Listener[])listeners)
                        if (listener != null)
                            listener.onNode(node);
                }
            }
        }
    }

    /**
     * Turns an EventId into a map key through keyOf; when keyOf returns null, nothing is
     * dispatched.
     */
    public static class KeyedRegistry extends ListenerRegistry
    {
        public void dispatch(EventId eventId, int key, BaseProbeEvent event)
        {
            if (!isActive())
                return;

            Object path = keyOf(eventId);
            if (path == null)
                return;

            Object listeners = this.listeners.get(path);
            if (listeners != null)
            {
                if ((listeners instanceof Listener))
                    ((Listener)listeners).onEvent(key, event);
                else
                {
                    for (Listener listener : (Listener[])listeners)
                        if (listener != null)
                            listener.onEvent(key, event);
                }
            }
        }

        protected Object keyOf(EventId eventId) {
            if (eventId.getPath() != null)
                return eventId.getPath().toString();
            return null;
        }
    }

    /**
     * Path strings passed to subscribe must parse as decimal integers, because Integer.valueOf
     * throws NumberFormatException otherwise. A lookup only matches when getPathId returns a value
     * equal to the stored Integer.
     */
    public static class NumericKeyedRegistry extends KeyedRegistry
    {
        @Override
        protected void register(Object path, Listener listener)
        {
            super.register(Integer.valueOf((String)path), listener);
        }

        @Override
        protected void unregister(Object path, Listener listener)
        {
            super.unregister(Integer.valueOf((String)path), listener);
        }

        @Override
        protected Object keyOf(EventId eventId) {
            return eventId.getPathId();
        }
    }
}
