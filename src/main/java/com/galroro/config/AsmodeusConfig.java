/*
 * Defines the Asmodeus skill settings as a ManasConfig written to
 * config/fox_ultimate/asmodeus.toml. All tunable values sit in one nested sub-config, and each
 * carries its own in-file comment. A single process-wide instance is registered through
 * setInstance and read back through get. Callers should read values through settings(), which
 * falls back to one shared default object when no instance is registered or its Asmodeus field is
 * null.
 */
package com.galroro.config;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class AsmodeusConfig extends ManasConfig {
    /**
     * Static holder for the registered config and the fallback defaults; instance stays null until
     * setInstance is called.
     */
    private static final class Holder {
        private static AsmodeusConfig instance;
        /**
         * Built once and shared by every fallback read from settings(). Its fields are public and
         * mutable, so a caller that writes to the returned object changes what every later
         * fallback read sees.
         */
        private static final AsmodeusSettings DEFAULTS = new AsmodeusSettings();
    }
    /**
     * The live settings object. settings() hands out this exact reference, so readers observe any
     * later change to its fields.
     */
    public AsmodeusSettings Asmodeus=new AsmodeusSettings();
    /**
     * Returns null before registration; use settings() wherever a null result cannot be handled.
     */
    public static AsmodeusConfig get(){return Holder.instance;}
    /**
     * Nothing checks the argument, and registering null makes settings() return the shared
     * defaults again.
     */
    public static void setInstance(AsmodeusConfig config){Holder.instance=config;}
    public static AsmodeusSettings settings(){
        AsmodeusConfig config = get();
        // Trace: with no registered config, config is null and DEFAULTS is returned. With a
        // registered config whose Asmodeus field was set to null, DEFAULTS is returned as well.
        // Otherwise the caller gets that config's own object.
        return config == null || config.Asmodeus == null ? Holder.DEFAULTS : config.Asmodeus;
    }
    /**
     * getConfigPath builds the file name from this value by appending ".toml".
     */
    public String getFileName(){return"asmodeus";}
    /**
     * Relative path, so it resolves against the process working directory and yields
     * config/fox_ultimate/asmodeus.toml.
     */
    public Path getConfigPath(){return Paths.get("config","fox_ultimate",getFileName()+".toml");}
    /**
     * Every field is public and starts at the default shown. Nothing in this class clamps or
     * checks the values, so ranges depend on the code that reads them.
     */
    public static final class AsmodeusSettings extends ManasSubConfig{
        @Comment("Automatically evolve a permanent mastered Lust.")public boolean enableAutoAcquisition=true;
        @Comment("Require permanent, non-copied mastered Lust.")public boolean requireMasteredLust=true;
        @Comment("Consume Lust after successful acquisition.")public boolean consumeLust=true;
        /**
         * A successful acquisition permanently removes 800,000 from the caster's maximum
         * magicules, per its description.
         */
        @Comment("Permanent maximum magicules sacrificed on successful acquisition.")public double acquisitionMaximumMagiculeCost=800_000.0D;
        /**
         * At the game's 20 ticks per second, the default of 20 means one check each second.
         */
        @Comment("Ticks between acquisition checks.")public int acquisitionCheckIntervalTicks=20;
        @Comment("Initial mastery granted on acquisition.")public int acquisitionGrantMastery=0;
        @Comment("Desire Crystal chance for a player kill of a witch.")public double witchCrystalDropChance=0.02D;
        /**
         * The default of 1.0 means every qualifying player kill yields a crystal, compared with
         * 0.02 (2%) for a witch.
         */
        @Comment("Desire Crystal chance for a player kill of the configured Luminous entity.")public double luminousCrystalDropChance=1.0D;
        /**
         * A namespaced registry ID in "namespace:path" form, held as a plain string.
         */
        @Comment("Registry ID of the optional Luminous entity; no hard addon dependency.")public String luminousEntityId="tensura_neb:luminous_valentine";
        @Comment("Crystals eaten to unlock skill locking permission, not skill acquisition.")public int crystalsForLockPermission=10;
        @Comment("One-time activation cost.")public double drainMagiculeCost=300.0D;
        @Comment("Duration of attack-attached drain.")public int drainBuffDurationTicks=400;
        @Comment("Fixed drain from each current energy pool.")public double drainAmount=1_000.0D;
        @Comment("Mastered fixed drain from each current energy pool.")public double drainAmountMastered=1_500.0D;
        /**
         * Worked example from the description: a 100,000 pool first loses the mastered fixed
         * 1,500, leaving 98,500. An attack then takes a further 0.001 of that, 98.5, for 1,598.5
         * in total.
         */
        @Comment("Mastered attack drain fraction of each pool remaining after fixed drain.")public double drainAttackFractionMastered=0.001D;
        /**
         * Same example with direct drain: 0.005 of the 98,500 left adds 492.5, for 1,992.5 in
         * total.
         */
        @Comment("Mastered direct drain fraction of each pool remaining after fixed drain.")public double drainDirectFractionMastered=0.005D;
        @Comment("Direct drain range in blocks.")public double drainRange=5.0D;
        @Comment("Mastered direct drain range in blocks.")public double drainRangeMastered=8.0D;
        /**
         * Cooldowns in this class are in seconds while durations and intervals are in ticks; one
         * second equals 20 ticks.
         */
        @Comment("Direct/activation cooldown in seconds.")public int drainCooldownSeconds=1;
        @Comment("Minimum ticks between attack drains on the same target.")public int drainTargetIntervalTicks=10;
        @Comment("Allow current energy gains beyond capacity without raising permanent maximums.")public boolean drainAllowOverflow=true;
        @Comment("Preserve Lust's energy-exhaustion lethality using ordinary damage and death protection, never direct removal.")public boolean drainExhaustionCanKill=true;
        /**
         * Example: a target with 20 maximum health takes 20 × 10 = 200 damage.
         */
        @Comment("Maximum-health multiplier for energy-exhaustion damage.")public double drainExhaustionDamageMultiplier=10.0D;
        @Comment("One-time cost after validating both participants.")public double embraceMagiculeCost=1_000.0D;
        @Comment("Required starting distance.")public double embraceRange=2.0D;
        @Comment("Maximum duration.")public int embraceDurationTicks=200;
        /**
         * With a 200-tick maximum and 20-tick spacing, one embrace fits at most ten pulses.
         */
        @Comment("Ticks between drain pulses.")public int embracePulseIntervalTicks=20;
        @Comment("Fixed drain from each current energy pool per pulse.")public double embraceDrainAmount=1_000.0D;
        @Comment("Mastered fixed drain per pool per pulse.")public double embraceDrainAmountMastered=1_000.0D;
        @Comment("Mastered fraction of each remaining energy pool per pulse.")public double embraceDrainFractionMastered=0.005D;
        @Comment("Target's protection from repeated embraces after release.")public int embraceImmunityTicks=100;
        @Comment("Pain ignores pain resistance/nullification only.")public boolean embraceBypassPainNullification=true;
        @Comment("Actual damage to the caster interrupts an embrace.")public boolean embraceInterruptOnCasterDamage=true;
        @Comment("Paid once when the moving field starts.")public double blessingMagiculeCost=12_000.0D;
        @Comment("Total field duration.")public int blessingDurationTicks=400;
        @Comment("First pulse after this delay, then repeated until duration ends.")public int blessingPulseIntervalTicks=100;
        @Comment("Cooldown begins on activation.")public int blessingCooldownSeconds=60;
        @Comment("Spherical range around the caster.")public double blessingRadius=15.0D;
        /**
         * Example tiers: caster maximum EP 1,000,000 against a target with 700,000 gives a ratio
         * of 0.70, below 0.75, so the target is executed. A target with 800,000 gives 0.80, which
         * falls in the middle tier.
         */
        @Comment("Execute below this target maximum EP / caster maximum EP ratio.")public double blessingExecutionRatio=0.75D;
        /**
         * Ratios from 0.75 up to this value form the middle tier; a target at 960,000 against the
         * same caster (0.96) lands in the high tier.
         */
        @Comment("High tier begins at this maximum EP ratio.")public double blessingStrongRatio=0.95D;
        @Comment("Fraction of target's current energy drained in middle tier.")public double blessingMiddleDrainFraction=0.25D;
        @Comment("Fraction of target's current energy drained in high tier.")public double blessingStrongDrainFraction=0.15D;
        @Comment("Damage based on current health in middle tier.")public double blessingMiddleHealthFraction=0.50D;
        @Comment("Damage based on current health in high tier.")public double blessingStrongHealthFraction=0.25D;
        @Comment("Execution damage in multiples of target maximum health; respects damage/death processing.")public double blessingExecutionDamageMultiplier=10.0D;
        /**
         * Example: 1,000 recovered energy becomes 750 magicules and 250 aura.
         */
        @Comment("Magicule share of successfully recovered energy; remainder becomes aura.")public double blessingMagiculeShare=0.75D;
        /**
         * Example: a caster with a 200,000 maximum pool restores at most 20,000 to that pool per
         * pulse.
         */
        @Comment("Per-pulse cap for each restored pool, based on caster maximum pool.")public double blessingRecoveryCapFraction=0.10D;
        @Comment("Respect server PvP and team friendly-fire rules.")public boolean respectPvp=true;
        @Comment("Exclude allies, owned pets and non-hostile entities from offensive area effects.")public boolean excludeFriendlyTargets=true;
        @Comment("Magicules for one full held-healing pulse.")public double healingMagiculePerPulse=80.0D;
        @Comment("Ordinary health restored by one held-healing pulse.")public double healingHealthPerPulse=2.0D;
        @Comment("Also restore spiritual health, billed separately from ordinary healing.")public boolean healingSpiritualEnabled=true;
        @Comment("Magicules for one full spiritual-healing pulse.")public double healingSpiritualMagiculePerPulse=80.0D;
        @Comment("Spiritual health restored per held-healing pulse.")public double healingSpiritualHealthPerPulse=2.0D;
        @Comment("Ticks between held-healing pulses.")public int healingPulseIntervalTicks=10;
        @Comment("Held healing ray distance; any living target is eligible.")public double healingRange=5.0D;
        /**
         * Example: a caster with 400,000 maximum magicules pays 20,000 from current magicules.
         */
        @Comment("Fraction of caster maximum magicules paid from current magicules.")public double rebirthMagiculeFraction=0.05D;
        @Comment("Allow rebirth on the caster when no entity is targeted; owned pets remain valid targets.")public boolean rebirthAllowSelf=true;
        @Comment("Cooldown for every successful rebirth application.")public int rebirthCooldownSeconds=90;
        @Comment("Self rebirth protection duration.")public int rebirthDurationTicks=6000;
        /**
         * The value -1 is a sentinel for no expiry, not a duration.
         */
        @Comment("Pet rebirth duration; -1 means no expiry.")public int rebirthPetDurationTicks=6000;
        @Comment("Rebirth target-selection range.")public double rebirthRange=5.0D;
        @Comment("Health after a totem-like save.")public float rebirthHealth=1.0F;
        @Comment("Vanilla-style regeneration duration.")public int rebirthRegenerationTicks=900;
        @Comment("Regeneration amplifier after revival.")public int rebirthRegenerationAmplifier=1;
        @Comment("Vanilla-style absorption duration.")public int rebirthAbsorptionTicks=100;
        @Comment("Absorption amplifier after revival.")public int rebirthAbsorptionAmplifier=1;
        @Comment("Vanilla-style fire resistance duration.")public int rebirthFireResistanceTicks=800;
        @Comment("Allow the manually toggled regeneration passive.")public boolean regenerationEnabled=true;
        @Comment("Ticks between regeneration checks.")public int regenerationIntervalTicks=10;
        /**
         * Billed on health actually restored: healing 4 health costs 400, or 240 once mastered.
         */
        @Comment("Magicules spent per actual ordinary health restored.")public double regenerationMagiculePerHealth=100.0D;
        @Comment("Mastered cost per actual health restored.")public double regenerationMagiculePerHealthMastered=60.0D;
        @Comment("Enable automatic healing of owned pets.")public boolean petProtectionEnabled=true;
        @Comment("Ticks between pet healing pulses.")public int petHealIntervalTicks=20;
        @Comment("Pet healing range.")public double petHealRadius=5.0D;
        @Comment("Mastered pet healing range.")public double petHealRadiusMastered=8.0D;
        /**
         * Example: a pet with 40 maximum health regains up to 2 per pulse. At 20 per health that
         * costs the caster 40, or 20 once mastered.
         */
        @Comment("Fraction of each pet's maximum health restored per pulse.")public double petHealHealthFraction=0.05D;
        @Comment("Caster magicules per actual pet health restored.")public double petHealMagiculePerHealth=20.0D;
        @Comment("Mastered magicules per actual pet health restored.")public double petHealMagiculePerHealthMastered=10.0D;
    }
}
