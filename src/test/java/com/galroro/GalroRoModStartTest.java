/*
 * Starts the mod once through StandInHost, then checks seven deferred registers: each must have
 * entries, and each of its holders must be bound. It then checks that every skill's icon exists on
 * the classpath, checks exact entry counts, and looks up two skills by id. Last, it checks the
 * number and one default of the mod's game rules and that the config files were written. Assertion
 * messages carry the holder id or icon location, so a failure names the entry at fault.
 */
package com.galroro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.ability.skill.ciel.CielSkill;
import com.galroro.config.GalroRoConfig;
import com.galroro.registry.GalroRoDataComponents;
import com.galroro.registry.GalroRoEntityTypes;
import com.galroro.registry.GalroRoItems;
import com.galroro.registry.GalroRoLootModifiers;
import com.galroro.registry.GalroRoMobEffects;
import com.galroro.registry.GalroRoSkills;
import com.galroro.registry.GalroRoSounds;
import com.galroro.world.FoxAblazeGameRules;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.StandInHost;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.junit.jupiter.api.Test;

/** The mod starts through the stand-in loader and every registry holds its entries. */
class GalroRoModStartTest {
    @Test
    void modLoadsWithEveryRegistryFilled() {
        // Everything asserted below reads state that the host fills in when it starts.
        StandInHost.start();

        for (DeferredRegister<?> register : new DeferredRegister<?>[] {GalroRoSkills.SKILLS, GalroRoItems.ITEMS,
                GalroRoEntityTypes.ENTITY_TYPES, GalroRoMobEffects.MOB_EFFECTS, GalroRoSounds.SOUNDS,
                GalroRoDataComponents.DATA_COMPONENTS, GalroRoLootModifiers.LOOT_MODIFIERS}) {
            assertTrue(register.getEntries().size() > 0);
            // A holder that is listed but unbound fails here with its own id as the message.
            register.getEntries().forEach(holder -> assertTrue(holder.isBound(), holder.getId().toString()));
        }
        for (var skill : GalroRoSkills.SKILLS.getEntries()) {
            ResourceLocation icon = skill.get().getSkillIcon();
            // The icon is looked up as a classpath resource under /assets/<namespace>/<path>, so a
            // skill whose icon file is absent fails with that location.
            assertTrue(GalroRoModStartTest.class.getResource("/assets/" + icon.getNamespace() + "/" + icon.getPath()) != null, icon.toString());
        }
        // 15 matches the fifteen register calls in GalroRoSkills, the private Yog Sothoth one
        // included.
        assertEquals(15, GalroRoSkills.SKILLS.getEntries().size());
        assertEquals(11, GalroRoItems.ITEMS.getEntries().size());
        assertInstanceOf(CielSkill.class, SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("galroro", "ciel")));
        // The holder and a registry lookup by the id beelzebuth must return the very same object.
        assertEquals(GalroRoSkills.BEELZEBUB.get(), SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("galroro", "beelzebuth")));
        // 13 is the twelve truly-unique rules plus protectUltimateOnReset.
        assertEquals(13, StandInHost.modGameRules().size());
        // The rule is registered with default true, so a fresh server reads it as true.
        assertTrue(StandInHost.server().getGameRules().getBoolean(FoxAblazeGameRules.VELDORA_TRULY_UNIQUE));
        assertTrue(GalroRoConfig.get() != null && Files.exists(Path.of("config", "fox_ultimate", "general.toml")));
        assertTrue(Files.exists(Path.of("config", "fox_ultimate", "samael.toml")));
    }
}
