package com.galroro.mammon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** MAM-1..6: Mammon from Greed, its Greed modes, barrier, Life Steal, Skill Steal and thought acceleration. */
class MammonTest {
    private static ResourceLocation id(String path) {
        // Builds ids in the galroro namespace with a mammon/ prefix; for example,
        // id("thought_acceleration") names the attack-speed modifier checked in mam6.
        return ResourceLocation.fromNamespaceAndPath("galroro", "mammon/" + path);
    }

    private static ManasSkill mammon() {
        return GalroRoSkills.MAMMON.get();
    }

    /**
     * Reads current magicule from Tensura's existence storage, unlike the MAX_MAGICULE attribute
     * that mam1 reads directly.
     */
    private static double magicule(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity).getMagicule();
    }

    private static boolean told(ServerPlayer player, String key) {
        // True if any chat message sent to the player so far is translatable with exactly this
        // key. Messages accumulate, so a key sent earlier in a test still matches later.
        return player.messages.stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    private static boolean press(ServerPlayer player, ManasSkillInstance skill, int mode) {
        // Fires a press with key number 0 and the given mode. It returns false when the press is
        // refused, which mam3 and mam4 check right after a successful use.
        return SkillAPI.getSkillsFrom(player).handleSkillPress(skill, 0, mode);
    }

    /** A witch straight ahead of a player at the origin who looks along +Z. */
    private static Witch ahead(double z) {
        return TestHost.spawn(EntityType.WITCH, 0, 0, z);
    }

    private static ServerPlayer greedy(double maxMagicule, boolean trueDemonLord) {
        // TestHost.player takes the max magicule. Greed is granted with its flag set, which mam1's
        // name calls mastered, and true demon lord status is also required before Mammon appears.
        ServerPlayer player = TestHost.player(maxMagicule);
        TestHost.grant(player, UniqueSkills.GREED.get(), true);
        TensuraStorages.getExistenceFrom(player).setTrueDemonLord(trueDemonLord);
        return player;
    }

    @Test
    void mam1MasteredGreedAwakensMammonForAMillionMaxMagicule() {
        TestHost.reset();
        // With 1,500,000 max magicule and true demon lord status, after 20 ticks Mammon is added
        // and Greed stays. Max and current magicule both read 500,000, so exactly 1,000,000 is
        // taken.
        ServerPlayer player = greedy(1_500_000, true);
        TestHost.tick(20);

        assertTrue(TestHost.has(player, mammon()));
        assertTrue(TestHost.has(player, UniqueSkills.GREED.get()));
        assertEquals(500_000, player.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue(), 1e-6);
        assertEquals(500_000, magicule(player), 1e-6);
        assertTrue(told(player, "galroro.skill.mammon.acquisition.success"));
    }

    @Test
    void mam1RefusedWithoutTrueStatusOrHeadroom() {
        TestHost.reset();
        // One player lacks only true demon lord status; the other lacks only headroom, being 1
        // short of the 1,000,000 that would be taken. Neither awakens, and the poor player's max
        // is untouched.
        ServerPlayer plain = greedy(1_500_000, false), poor = greedy(999_999, true);
        TestHost.tick(20);
        assertFalse(TestHost.has(plain, mammon()) || TestHost.has(poor, mammon()));
        assertEquals(999_999, poor.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue(), 1e-6);
    }

    @Test
    void mam2HeartControlTamesOneMobAndDeathWishKillsAnother() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000);
        ManasSkillInstance skill = TestHost.grant(player, mammon(), false);
        Witch tamed = ahead(8);

        // 10 s at a middle distance: the charge completes on the tick after the tenth second.
        press(player, skill, 0);
        // The witch is unowned after 181 ticks and owned after one more, which pins Heart Control
        // completion to the 182nd tick after the press. Any change to charge timing moves this
        // boundary.
        TestHost.tick(181);
        assertNull(TensuraStorages.getExistenceFrom(tamed).getTemporaryOwner());
        TestHost.tick(1);
        assertEquals(player.getUUID(), TensuraStorages.getExistenceFrom(tamed).getTemporaryOwner());
        // Releases the held mode so the next press starts a fresh charge.
        SkillAPI.getSkillsFrom(player).handleSkillRelease(skill, 0, 0, false);

        tamed.discard();
        Witch doomed = ahead(2);
        // Death Wish: 5 s within reach.
        press(player, skill, 2);
        // Death Wish at z=2 completes on the 82nd tick. Afterwards no skill is left held, so a
        // finished Death Wish releases itself.
        TestHost.tick(81);
        assertTrue(doomed.isAlive());
        TestHost.tick(1);
        assertFalse(doomed.isAlive());
        assertTrue(SkillAPI.getSkillsFrom(player).getHeldSkills().isEmpty());
    }

    @Test
    void mam2ChargeDecaysWhenTheAimWandersAndCreativePlayersResist() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(1_000);
        ManasSkillInstance skill = TestHost.grant(player, mammon(), false);
        ahead(3);
        press(player, skill, 0);
        // After 61 ticks on the witch and then 40 looking away, the stored charge is 2 held
        // seconds, read from the inner tag of the mammon_greed compound. The count falls while the
        // aim is off target rather than resetting to zero.
        TestHost.tick(61);
        player.setYRot(180);
        TestHost.tick(40);
        assertEquals(2, skill.getTag().getCompound("mammon_greed").getCompound("tag").getInt("heldSeconds"));
        SkillAPI.getSkillsFrom(player).handleSkillRelease(skill, 0, 0, false);

        // A Death Wish charge does not carry over to another witch that the aim moves to.
        Witch behind = TestHost.spawn(EntityType.WITCH, 0, 0, -2);
        ahead(2);
        player.setYRot(0);
        press(player, skill, 2);
        // The charge runs 61 ticks on the witch at z=2, then 60 with the aim on the one at z=-2.
        // That is 121 ticks, more than the 82 Death Wish needs, yet the witch behind survives.
        TestHost.tick(61);
        player.setYRot(180);
        TestHost.tick(60);
        assertTrue(behind.isAlive());
        SkillAPI.getSkillsFrom(player).handleSkillRelease(skill, 0, 2, false);
        behind.discard();

        // Yaw is still 180 from the section above, so the creative player placed at z=-3 is the
        // target. The press fails with Tensura's activation_failed key and leaves nothing held.
        ServerPlayer creative = TestHost.player();
        creative.setGameMode(GameType.CREATIVE);
        creative.teleportTo(0, 0, -3);
        press(player, skill, 0);
        TestHost.tick(1);
        assertTrue(told(player, "tensura.ability.activation_failed"));
        assertTrue(SkillAPI.getSkillsFrom(player).getHeldSkills().isEmpty());
    }

    @Test
    void mam3MultilayerBarrierOnAnAllyOrSelfButNotOnAStranger() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        ManasSkillInstance skill = TestHost.grant(player, mammon(), false);
        Witch stranger = ahead(3);
        // Sneaking aims the barrier at the looked-at entity. A witch with no owner link is refused
        // and gets no layers.
        player.setShiftKeyDown(true);
        press(player, skill, 3);
        assertTrue(told(player, "galroro.skill.mammon.target.invalid"));
        assertEquals(0.0, stranger.getAttributeValue(TensuraAttributes.MULTILAYER_BARRIER));

        // Once the player is its permanent owner, the same witch gets 13 layers, and an immediate
        // second press returns false.
        TensuraStorages.getExistenceFrom(stranger).setPermanentOwner(player.getUUID());
        press(player, skill, 3);
        assertEquals(13.0, stranger.getAttributeValue(TensuraAttributes.MULTILAYER_BARRIER), 1e-6);
        assertFalse(press(player, skill, 3));

        // After 600 ticks, pressing without sneaking shields the player itself with 20 layers.
        // Forgetting Mammon then drops the attribute back to 0.
        TestHost.tick(600);
        player.setShiftKeyDown(false);
        press(player, skill, 3);
        assertEquals(20.0, player.getAttributeValue(TensuraAttributes.MULTILAYER_BARRIER), 1e-6);
        SkillAPI.getSkillsFrom(player).forgetSkill(mammon());
        assertEquals(0.0, player.getAttributeValue(TensuraAttributes.MULTILAYER_BARRIER));
    }

    @Test
    void mam4LifeStealTakesMaxEpFromAWeakerTarget() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(10_000);
        ManasSkillInstance skill = TestHost.grant(player, mammon(), false);
        Witch weak = ahead(3);
        TestHost.magicules(weak, 1_000);

        // Against a witch with 1,000 magicule, the witch loses 10 max EP and the player gains 10.
        // Current magicule falls to 7,010, which fits a 3,000 cost taken from 10,000 plus the 10
        // gained.
        press(player, skill, 4);
        assertEquals(990, EnergyHelper.getMaxEP(weak), 1e-6);
        assertEquals(10_010, EnergyHelper.getMaxEP(player), 1e-6);
        assertEquals(7_010, magicule(player), 1e-6);
        assertFalse(press(player, skill, 4));

        TestHost.tick(200);
        weak.discard();
        // A witch with 20,000, double the player's 10,000, is refused with ep_too_low and leaves
        // cooldown 3 on mode 4.
        TestHost.magicules(ahead(3), 20_000);
        press(player, skill, 4);
        assertTrue(told(player, "galroro.skill.mammon.life_steal.ep_too_low"));
        assertEquals(3, skill.getCoolDown(4));

        TestHost.tick(60);
        player.setYRot(180);
        press(player, skill, 4);
        assertTrue(told(player, "galroro.skill.mammon.target.missing"));

        TestHost.tick(60);
        // At 2,999 magicule, one short of the 3,000 above, the press fails before any cooldown is
        // set.
        TensuraStorages.getExistenceFrom(player).setMagicule(2_999);
        player.setYRot(0);
        press(player, skill, 4);
        assertEquals(0, skill.getCoolDown(4));
    }

    @Test
    void mam5SkillStealTakesASkillOnceAndFindsNothingOnAnEmptyMob() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(30_000);
        ManasSkillInstance skill = TestHost.grant(player, mammon(), false);
        ManasSkill sage = ExtraSkills.SAGE.get();
        Witch empty = ahead(3);

        // A mob with no skills still costs 10,000 magicule, taking the player from 30,000 to
        // 20,000, and reports empty.
        press(player, skill, 5);
        assertTrue(told(player, "galroro.skill.mammon.skill_steal.empty"));
        assertEquals(20_000, magicule(player), 1e-6);

        TestHost.tick(60);
        empty.discard();
        Witch holder = ahead(3);
        TestHost.grant(holder, sage, false).setMastery(40);
        TestHost.grant(holder, UniqueSkills.WRATH.get(), false);
        // At 9,999 magicule, one under that cost, the steal takes nothing.
        TensuraStorages.getExistenceFrom(player).setMagicule(9_999);
        press(player, skill, 5);
        assertTrue(TestHost.has(holder, sage));

        TensuraStorages.getExistenceFrom(player).setMagicule(30_000);
        // With enough magicule only Sage is taken and Wrath stays. The player's Sage keeps the
        // holder's mastery of 40, and mode 5 gets a cooldown of 30.
        press(player, skill, 5);
        assertFalse(TestHost.has(holder, sage));
        assertTrue(TestHost.has(holder, UniqueSkills.WRATH.get()));
        assertEquals(40, SkillAPI.getSkillsFrom(player).getSkill(sage).orElseThrow().getMastery(), 1e-6);
        assertEquals(30, skill.getCoolDown(5));

        TestHost.tick(600);
        // After the cooldown wait, a newly granted skill on the same witch is refused as already
        // stolen, so each mob yields one steal.
        TestHost.grant(holder, ExtraSkills.FLAME_BREATH.get(), false);
        press(player, skill, 5);
        assertTrue(told(player, "galroro.skill.mammon.skill_steal.already_stolen"));
        assertTrue(TestHost.has(holder, ExtraSkills.FLAME_BREATH.get()));
    }

    @Test
    void mam6ThoughtAccelerationWhileToggledWithDodgeOnceMastered() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        ManasSkillInstance skill = TestHost.grant(player, mammon(), false);
        // Toggling on applies chant speed 0.5 and an attack-speed modifier of 1.0, but gives no
        // dodge until mastered. Twenty active ticks add 1 mastery.
        SkillAPI.getSkillsFrom(player).handleSkillToggle(skill);
        assertEquals(0.5, player.getAttributeValue(TensuraAttributes.CHANT_SPEED), 1e-6);
        assertEquals(1.0, player.getAttribute(Attributes.ATTACK_SPEED).getModifier(id("thought_acceleration")).amount(), 1e-6);
        assertEquals(0.0, player.getAttributeValue(TensuraAttributes.DODGE_INVULNERABILITY));
        TestHost.tick(20);
        assertEquals(1.0, skill.getMastery(), 1e-6);

        // At max mastery, the next 20 ticks add 10 dodge invulnerability.
        skill.setMastery(skill.getMaxMastery());
        TestHost.tick(20);
        assertEquals(10.0, player.getAttributeValue(TensuraAttributes.DODGE_INVULNERABILITY), 1e-6);

        // Toggling off removes all three effects. The world's truly-unique record keeps the player
        // as Mammon's owner until the skill is forgotten.
        SkillAPI.getSkillsFrom(player).handleSkillToggle(skill);
        assertEquals(0.0, player.getAttributeValue(TensuraAttributes.CHANT_SPEED));
        assertNull(player.getAttribute(Attributes.ATTACK_SPEED).getModifier(id("thought_acceleration")));
        assertEquals(0.0, player.getAttributeValue(TensuraAttributes.DODGE_INVULNERABILITY));
        assertEquals(player.getUUID(), TensuraStorages.getUniqueStorageFrom(StandInHost.level()).getOwner(mammon().getRegistryName()));
        SkillAPI.getSkillsFrom(player).forgetSkill(mammon());
        assertNull(TensuraStorages.getUniqueStorageFrom(StandInHost.level()).getOwner(mammon().getRegistryName()));
    }
}
