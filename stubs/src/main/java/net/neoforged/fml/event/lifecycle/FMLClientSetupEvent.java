// Stand-in for NeoForge FML (FancyModLoader): written from galroro's call sites.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Mod-bus event posted once after common setup, for the client side. */
public class FMLClientSetupEvent extends Event {
}
