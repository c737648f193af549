/*
 * A List of ServerInfo backed by an ArrayList for order and a HashMap for lookup by id. Reads
 * delegate to the ArrayList. Only appending and clear change contents, and both keep the two
 * collections in step; every insert, remove, set, bulk add and subList call throws
 * UnsupportedOperationException.
 */
package com.dranenor.speedtestengine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ServerList implements List<ServerInfo> {

    private final ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
    /**
     * With duplicate ids the map holds the server added last, while the list keeps all of them.
     */
    private final HashMap<Long, ServerInfo> serversById = new HashMap<Long, ServerInfo>();

    @Override
    public void add(int location, ServerInfo object) {
        // Positional insert is routed to insert, which always throws.
        insert(location, object);
    }

    @Override
    public boolean add(ServerInfo object) {
        return addServer(object);
    }

    @Override
    public ServerInfo get(int location) {
        return getAt(location);
    }

    @Override
    public ServerInfo remove(int location) {
        return removeAt(location);
    }

    @Override
    public ServerInfo set(int location, ServerInfo object) {
        return setAt(location, object);
    }

    /**
     * Returns null for an id that was never added.
     */
    public ServerInfo getById(long id) {
        return serversById.get(id);
    }

    public void insert(int index, ServerInfo si) {
        throw new UnsupportedOperationException();
    }

    /**
     * ArrayList.add always returns true, so every appended server is also indexed by its id.
     */
    public boolean addServer(ServerInfo object) {
        boolean result;
        result = servers.add(object);
        if (result) {
            serversById.put(object.getId(), object);
        }
        return result;
    }

    @Override
    public boolean addAll(int arg0, Collection<? extends ServerInfo> arg1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends ServerInfo> arg0) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // Both collections are cleared so getById finds nothing afterwards.
        serversById.clear();
        servers.clear();
    }

    @Override
    public boolean contains(Object object) {
        // ServerInfo does not override equals, so membership and index lookups compare object
        // identity.
        return servers.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> arg0) {
        return servers.containsAll(arg0);
    }

    public ServerInfo getAt(int arg0) {
        return servers.get(arg0);
    }

    @Override
    public int indexOf(Object arg0) {
        return servers.indexOf(arg0);
    }

    @Override
    public boolean isEmpty() {
        return servers.isEmpty();
    }

    @Override
    public Iterator<ServerInfo> iterator() {
        // Iterators come straight from the backing ArrayList.
        return servers.iterator();
    }

    @Override
    public int lastIndexOf(Object arg0) {
        return servers.lastIndexOf(arg0);
    }

    @Override
    public ListIterator<ServerInfo> listIterator() {
        return servers.listIterator();
    }

    @Override
    public ListIterator<ServerInfo> listIterator(int arg0) {
        return servers.listIterator(arg0);
    }

    public ServerInfo removeAt(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object arg0) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> arg0) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> arg0) {
        throw new UnsupportedOperationException();
    }

    public ServerInfo setAt(int location, ServerInfo object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return servers.size();
    }

    /**
     * No view of a sublist is offered.
     */
    @Override
    public List<ServerInfo> subList(int arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object[] toArray() {
        // Returns a fresh array, so changing it does not affect the list.
        return servers.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return servers.toArray(array);
    }

}
