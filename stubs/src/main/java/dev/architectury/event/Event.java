// Stand-in for Architectury API: written from galroro's call sites.
package dev.architectury.event;

/** A list of listeners of type T; {@link #invoker()} calls them (see {@link EventFactory}). */
public interface Event<T> {
    T invoker();

    void register(T listener);

    void unregister(T listener);

    boolean isRegistered(T listener);

    void clearListeners();
}
