/*
 * Keeps listeners, each with an optional owner object, and delivers events to them in the order
 * they were added. Each entry is a Box holding the owner first and the listener second. Removal
 * matches by identity on either the owner or the listener, so one call can drop everything an
 * owner registered. A static helper walks an object's non-static fields reflectively and collects
 * every listener held in Listeners fields across the reachable object graph.
 */
package nl.ixvodex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Listeners<T> {

    /**
     * Copy-on-write lets fire iterate over a snapshot, so listeners may add or remove entries
     * while an event is being delivered without disturbing the current round.
     */
    private final List<Box<Object, Listener<T>>> list = new CopyOnWriteArrayList<Box<Object, Listener<T>>>();

    /**
     * An exception thrown by a listener stops delivery to the listeners after it.
     */
    public void fire(T event) { for (Box<Object, Listener<T>> box : list) box.getObject1().performed(event); }

    public void add(Object owner, Listener<T> listener) { list.add(new Box<Object, Listener<T>>(owner, listener)); }

    /**
     * These entries have a null owner, so remove(null) removes all of them.
     */
    public void add(Listener<T> listener) { list.add(new Box<Object, Listener<T>>(null, listener)); }

    /**
     * Returns how many entries were removed, 0 when nothing matched. Matches are gathered first
     * and removed in one removeAll call.
     */
    public int remove(Object ownerOrListener) {
        if (list.isEmpty()) return 0;
        List<Box<Object, Listener <T>>> removeList = null;
        for (Box<Object, Listener<T>> box : list)
            if (box.getObject0() == ownerOrListener || box.getObject1() == ownerOrListener) {
                if (removeList == null) removeList = new ArrayList<Box<Object, Listener<T>>>();
                removeList.add(box);
            }
        if (removeList == null) return 0;
        boolean successful = list.removeAll(removeList);
        // Only checked when assertions are enabled.
        assert successful;
        return removeList.size();
    }

    public int size() { return list.size(); }

    public Listener<T> get(int index) { return list.get(index).getObject1(); }

    public boolean isEmpty() { return list.isEmpty(); }

    /**
     * Listeners are returned depth-first in field declaration order. A reflection access failure
     * is rethrown unchecked.
     */
    public static Listener[] getEventListenersInObjectHierarchy(Object object) {
        final List<Listener> res = new ArrayList<Listener>();
        IdentityHashMap checked = new IdentityHashMap();
        try { findEventListeners(object, res, checked); } catch (IllegalAccessException e) {throw new RuntimeException(e); }
        return res.toArray(new Listener[res.size()]);
    }

    /**
     * getDeclaredFields covers only fields declared by the object's own class, not inherited ones.
     * A field counts only if its runtime class is exactly Listeners; subclasses are descended into
     * like other objects.
     */
    private static void findEventListeners(Object object, List<Listener> res, IdentityHashMap alreadyChecked) throws IllegalAccessException {
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            if (Modifier.isStatic(field.getModifiers())) continue;
            Object fieldValue = field.get(object);
            if (fieldValue == null) continue;
            else if (fieldValue.getClass() == Listeners.class) {
                // Reads the private list of another Listeners instance directly, taking the
                // listener half of each entry.
                List<Box<Object,Listener>> list = ((Listeners)fieldValue).list;
                if (list != null) {
                    for (int i = 0, listSize = list.size(); i < listSize; i++) {
                        Box<Object, Listener> box = list.get(i);
                        res.add(box.getObject1());
                    }
                }
            }
            else {
                Package pack = fieldValue.getClass().getPackage();
                // Objects from java.* packages are not searched; each object is visited only once
                if (pack == null || !pack.getName().startsWith("java"))
                    if (alreadyChecked.put(fieldValue, fieldValue) == null)
                        findEventListeners(fieldValue, res, alreadyChecked);
            }
        }
    }

}
