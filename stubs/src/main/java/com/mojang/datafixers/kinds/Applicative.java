// Stand-in for DataFixerUpper (Mojang serialization library): written from galroro's call sites.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

/** The one operation the products need: combine several {@code F<?>} parts into {@code F<R>}. */
public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    interface Mu extends K1 {}

    /** {@code fn} receives the parts' values in order. */
    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<Object[], R> fn);
}
