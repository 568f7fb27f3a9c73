// Stand-in for DataFixerUpper (Mojang serialization library): written from galroro's call sites.
package com.mojang.datafixers.kinds;

/** A value of type {@code F<A>} where F is known only by its witness. */
public interface App<F extends K1, A> {}
