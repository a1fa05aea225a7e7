/*
 * Callback receiving one event of type T, as delivered by Listeners.fire.
 */
package nl.ixvodex.util;

public interface Listener<T> {

    void performed(T event);
}
