// Stand-in for ManasCore (config): written from galroro's call sites.
package io.github.manasmods.manascore.config.api;

/** A table of a {@link ManasConfig}: its public fields are the table's entries. */
public abstract class ManasSubConfig {
}
