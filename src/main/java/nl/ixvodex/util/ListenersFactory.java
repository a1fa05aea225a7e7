package nl.ixvodex.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates {@link Listeners} and keeps track of them, so all listeners of an owner can be removed at once.
 */
public class ListenersFactory implements Factory<Listeners> {

    private final List<Listeners> list = new CopyOnWriteArrayList<Listeners>();

    public Listeners create() {
        Listeners res = new Listeners();
        list.add(res);
        return res;
    }

    public int removeListeners(Object owner) {
        // A null owner would match every add without an owner, so it removes nothing.
        if (owner == null) return 0;
        int res = 0;
        // Sums removals across all Listeners created by this factory.
        for (Listeners listeners : list)
            res += listeners.remove(owner);
        return res;
    }
}
