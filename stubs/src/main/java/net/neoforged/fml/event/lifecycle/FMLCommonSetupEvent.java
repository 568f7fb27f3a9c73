// Stand-in for NeoForge FML (FancyModLoader): written from galroro's call sites.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Mod-bus event posted once after registration, on both sides. */
public class FMLCommonSetupEvent extends Event {
}
