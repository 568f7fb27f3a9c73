// Stand-in for ManasCore (network): written from galroro's call sites.
package io.github.manasmods.manascore.network.api.util;

import org.jetbrains.annotations.Nullable;

/** A value that listeners may replace; the caller reads it back after the listeners ran. */
public final class Changeable<T> {
    @Nullable
    private T value;

    private Changeable(@Nullable T value) { this.value = value; }

    public static <T> Changeable<T> of(@Nullable T value) { return new Changeable<>(value); }

    @Nullable
    public T get() { return value; }

    public void set(@Nullable T value) { this.value = value; }

    public boolean isPresent() { return value != null; }

    public boolean isEmpty() { return value == null; }
}
