/*
 * Holds the Shub-Niggurath skill's tuning values and its skill-synthesis recipe list, stored in a
 * TOML file under config/fox_ultimate and shared through a static holder that stays null until
 * setInstance fills it. After the base ManasConfig load, the recipe list is reconciled with
 * built-in data. Retired recipes are removed on every load. When the stored data version is below
 * the current one, missing built-in defaults are appended and the version is raised. Recipes are
 * compared in a canonical form that ignores case, surrounding spaces and the order of the two
 * inputs, and the file is saved again only when reconciliation reports a change.
 */
package com.galroro.config;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ShubNiggurathConfig extends ManasConfig {

    /**
     * The static field starts as null and changes only through setInstance.
     */
    private static final class Holder {
        static ShubNiggurathConfig instance;
    }

    public static ShubNiggurathConfig get() {
        return Holder.instance;
    }

    public static void setInstance(ShubNiggurathConfig config) {
        Holder.instance = config;
    }

    public ShubNiggurathSettings ShubNiggurath = new ShubNiggurathSettings();

    public String getFileName() {
        return "shub_niggurath";
    }

    /**
     * Resolves to config/fox_ultimate/shub_niggurath.toml relative to the working directory.
     */
    public Path getConfigPath() {
        return Paths.get("config", "fox_ultimate", getFileName() + ".toml");
    }

    @Override
    public void load() {
        super.load();
        // Writes back the trimmed list and raised version, so a later load with a current version
        // and no retired entries finds nothing to change and does not save.
        if (migrateCreationRecipes()) {
            save();
        }
    }

    /**
     * Returns whether creationRecipes or creationRecipeDataVersion was altered. A null list counts
     * as a change and is rebuilt from the defaults. Otherwise entries are copied in their original
     * order and spelling, skipping retired ones. Duplicates already in the user's list are kept,
     * because de-duplication only guards the defaults being appended.
     */
    private boolean migrateCreationRecipes() {
        List<String> configured = ShubNiggurath.creationRecipes;
        List<String> migrated = new ArrayList<>();
        boolean changed = configured == null;
        if (configured != null) {
            for (String recipe : configured) {
                // Matched by canonical key, so "tensura:magic_aura +
                // tensura:ultraspeed_regeneration = tensura:infinite_regeneration" is dropped just
                // like the retired entry written with its inputs in the other order.
                if (RecipeDefaults.RETIRED.contains(canonicalRecipe(recipe))) {
                    changed = true;
                    continue;
                }
                migrated.add(recipe);
            }
        }

        // The default data version is 0 and CURRENT_VERSION is 1, so a first load always takes
        // this branch; lowering the stored version by hand makes the next load re-add any deleted
        // defaults.
        if (configured == null || ShubNiggurath.creationRecipeDataVersion < RecipeDefaults.CURRENT_VERSION) {
            Set<String> existing = new HashSet<>();
            // Seeded from the kept entries, so a default already present in any case, spacing or
            // input order is not appended a second time; add returning false marks such a repeat.
            migrated.forEach(recipe -> existing.add(canonicalRecipe(recipe)));
            for (String recipe : RecipeDefaults.CURRENT) {
                if (existing.add(canonicalRecipe(recipe))) {
                    migrated.add(recipe);
                    changed = true;
                }
            }
            ShubNiggurath.creationRecipeDataVersion = RecipeDefaults.CURRENT_VERSION;
            // The version bump alone counts as a change, so this branch always leads to a save,
            // even for a fresh file whose list already equals the defaults.
            changed = true;
        }

        if (changed) {
            // Assigned only on change, so an unchanged list keeps the same object.
            ShubNiggurath.creationRecipes = migrated;
        }
        return changed;
    }

    /**
     * Builds the comparison key: lower-cased with the root locale, trimmed around "=" and "+",
     * with the two inputs sorted alphabetically. For " B+A = C ", the sides are "b+a " and " c",
     * the inputs "b" and "a", which swap to give "a+b=c". Text lacking an "=", or a "+" before it,
     * comes back only trimmed and lower-cased, and null returns rather than throwing.
     */
    private static String canonicalRecipe(String raw) {
        if (raw == null) {
            return "";
        }
        // A limit of 2 splits only at the first "=" and, below, at the first "+", so "a+b+c=d"
        // gives the inputs "a" and "b+c".
        String[] sides = raw.trim().toLowerCase(Locale.ROOT).split("=", 2);
        String[] inputs = sides.length == 2 ? sides[0].split("\\+", 2) : new String[0];
        if (inputs.length != 2) {
            return raw.trim().toLowerCase(Locale.ROOT);
        }
        String first = inputs[0].trim();
        String second = inputs[1].trim();
        if (first.compareTo(second) > 0) {
            String swap = first;
            first = second;
            second = swap;
        }
        return first + "+" + second + "=" + sides[1].trim();
    }

    /**
     * A nested class, so Java builds these lists on first use; CURRENT is read by the settings
     * field initializer as well as by the migration.
     */
    private static final class RecipeDefaults {
        private static final int CURRENT_VERSION = 1;

        /**
         * flame_domination and spatial_domination each appear with two different input pairs;
         * their canonical keys differ, so both entries are kept.
         */
        private static final List<String> CURRENT = List.of(
            "tensura:self_regeneration+tensura:strengthen_body=tensura:ultraspeed_regeneration",
            "tensura:self_regeneration+tensura:ultraspeed_regeneration=tensura:infinite_regeneration",
            "tensura:ranged_barrier+tensura:body_armor=tensura:multilayer_barrier",
            "tensura:strength+tensura:strengthen_body=tensura:steel_strength",
            "tensura:thought_acceleration+tensura:analytical_appraisal=tensura:sage",
            "tensura:telepathy+tensura:voice_cannon=tensura:thought_communication",
            "tensura:coercion+tensura:magic_aura=tensura:haki",
            "tensura:coercion+tensura:haki=tensura:mortal_fear",
            "tensura:earth_transform+tensura:magic_earth_transform=tensura:earth_manipulation",
            "tensura:flame_transform+tensura:magic_flame_transform=tensura:flame_manipulation",
            "tensura:water_transform+tensura:magic_water_transform=tensura:water_manipulation",
            "tensura:wind_transform+tensura:magic_wind_transform=tensura:wind_manipulation",
            "tensura:space_transform+tensura:magic_space_transform=tensura:spatial_manipulation",
            "tensura:gravity_field+tensura:gravity_flight=tensura:gravity_manipulation",
            "tensura:voice_cannon+tensura:ultrasonic_waves=tensura:sound_manipulation",
            "tensura:thunder_breath+tensura:black_lightning=tensura:lightning_manipulation",
            "tensura:earth_manipulation+tensura:magic_earth_transform=tensura:earth_domination",
            "tensura:flame_manipulation+tensura:magic_flame_transform=tensura:flame_domination",
            "tensura:water_manipulation+tensura:magic_water_transform=tensura:water_domination",
            "tensura:wind_manipulation+tensura:magic_wind_transform=tensura:wind_domination",
            "tensura:spatial_manipulation+tensura:magic_space_transform=tensura:spatial_domination",
            "tensura:gravity_manipulation+tensura:gravity_field=tensura:gravity_domination",
            "tensura:lightning_manipulation+tensura:black_lightning=tensura:lightning_domination",
            "tensura:sound_manipulation+tensura:sense_soundwave=tensura:sound_domination",
            "tensura:flame_manipulation+tensura:sense_heat_source=tensura:flame_domination",
            "tensura:spatial_motion+tensura:multilayer_barrier=tensura:spatial_domination"
        );

        /**
         * Stored as canonical keys, because the set lookup in the migration needs exact string
         * matches against canonical forms.
         */
        private static final Set<String> RETIRED = Set.of(
            canonicalRecipe("tensura:danger_sense+tensura:magic_sense=tensura:sense_soundwave"),
            canonicalRecipe("tensura:molecular_manipulation+tensura:magic_jamming=tensura:mana_manipulation"),
            canonicalRecipe("tensura:predator+tensura:starved=tensura:gluttony"),
            canonicalRecipe("tensura:ultraspeed_regeneration+tensura:magic_aura=tensura:infinite_regeneration"),
            canonicalRecipe("tensura:water_manipulation+tensura:wind_manipulation=tensura:weather_manipulation"),
            canonicalRecipe("tensura:weather_manipulation+tensura:lightning_manipulation=tensura:weather_domination")
        );
    }

    public static class ShubNiggurathSettings extends ManasSubConfig {
        @Comment("Maximum EP required to evolve Raphael into Shub-Niggurath. This EP is not consumed.")
        public double requiredMaxEP = 2_000_000.0D;

        @Comment("Current magicule required and consumed when Shub-Niggurath is acquired.")
        public double requiredMagicule = 1_000_000.0D;

        @Comment("Number of currently owned mastered skills required for the evolution.")
        public int requiredMasteredSkillCount = 20;

        @Comment("Mastery granted to Shub-Niggurath after evolution.")
        public int acquisitionGrantMastery = 0;

        @Comment("Chance for a Harvest Crystal to drop when a player with Shub-Niggurath harvests a mature crop.")
        public double harvestCrystalDropChance = 0.01D;

        @Comment("Ticks between automatic scans that archive newly acquired eligible skills.")
        public int archiveScanIntervalTicks = 20;

        /**
         * While this is 1 or more, deleted defaults are not re-added; retired recipes are removed
         * whatever it holds.
         */
        @Comment("Internal creation-recipe data version. Keep this value unchanged unless resetting defaults.")
        public int creationRecipeDataVersion = 0;

        @Comment("Temporary duration in Tensura skill-system seconds when copying a Unique Skill.")
        public int uniqueCopyDurationSeconds = 120;

        @Comment("Temporary duration in Tensura skill-system seconds when gifting a Unique Skill.")
        public int uniqueGiftDurationSeconds = 120;

        @Comment("Legacy compatibility setting. Copy-to-self still excludes Unique and Ultimate Skills.")
        public boolean forbidUltimateSkillCopy = true;

        @Comment("Whether a mastered Shub-Niggurath may gift archived Ultimate Skills to non-player subordinates.")
        public boolean enableMasteredUltimateSkillGifting = true;

        @Comment("Maximum Ultimate Skill instances allowed on a subordinate receiving an Ultimate Skill gift.")
        public int maxUltimateSkillsPerSubordinate = 1;

        @Comment("Maximum distance in blocks for Ability Gift.")
        public double giftRange = 24.0D;

        @Comment("Warehouse synthesis action cooldown in Tensura skill-system seconds.")
        public int creationCooldownSeconds = 10;

        @Comment("Warehouse copy-to-self action cooldown in Tensura skill-system seconds.")
        public int copyCooldownSeconds = 300;

        @Comment("Permanent base EP percentage consumed after a successful self-copy.")
        public double copyPermanentEpCostPercent = 2.0D;

        @Comment("Ability Gift cooldown in Tensura skill-system seconds.")
        public int giftCooldownSeconds = 300;

        @Comment("Current magicule percentage consumed after a successful Ability Gift.")
        public double giftMagiculeCostPercent = 25.0D;

        @Comment("Permanent base EP percentage consumed after successful synthesis.")
        public double synthesisPermanentEpCostPercent = 5.0D;

        @Comment("Whether synthesis consumes both material skills after a successful synthesis.")
        public boolean synthesisConsumesMaterials = true;

        /**
         * Copied into an ArrayList, so this list is separate from the immutable defaults and can
         * be changed; entries follow the input_a+input_b=output shape that canonicalRecipe parses.
         */
        @Comment("Lore-inspired Shub-Niggurath synthesis recipes formatted as input_a+input_b=output.")
        public List<String> creationRecipes = new ArrayList<>(RecipeDefaults.CURRENT);
    }
}
