// Stand-in for DataFixerUpper (Mojang serialization library): written from galroro's call sites.
package com.mojang.datafixers.kinds;

/** Marker for a type constructor witness. */
public interface K1 {}
