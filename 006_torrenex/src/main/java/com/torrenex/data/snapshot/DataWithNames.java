/*
 * Gives snapshot data a map from integer ids to display names. Subclasses expose their ids through
 * getIdIterator. addNames walks those ids, asks a NameProvider for each name and stores it, and
 * getNameForId then reads the map.
 */
package com.torrenex.data.snapshot;

import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.util.collections.IntIterator;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * Superclass for {@link StorableData} whose entries can be assigned meaningful names.
 */
public abstract class DataWithNames implements StorableData {
    private HashIntMap<String> names = new HashIntMap<>();

    protected abstract IdIterator getIdIterator();

    protected String getNameForId(int id) {
        return names.get(id);
    }

    public String setNameForId(int id, String name) {
        return names.put(id, name);
    }

    /**
     * Names are fetched one id at a time. An SQLException from the provider stops the loop, and
     * names already stored stay in the map. A repeated id is simply overwritten by its later name.
     */
    public void addNames(NameProvider nameProvider) throws SQLException {
        IdIterator iterator = getIdIterator();
        while (iterator.hasNext()) {
            int id = iterator.nextInt();
            names.put(id, nameProvider.getName(id));
        }
    }

    /**
     * Adapts an Iterator of entries into an IntIterator by mapping each element through getId;
     * removal is not supported.
     */
    protected static abstract class IdIterator<T> implements IntIterator {
        private Iterator<T> iterator;

        public IdIterator(Iterator<T> iterator) {
            this.iterator = iterator;
        }

        protected abstract int getId(T object);

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public int nextInt() {
            return getId(iterator.next());
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public interface NameProvider {
        String getName(int id) throws SQLException;
    }
}
