/*
 * Holds the mod's general settings as a ManasConfig with two sections, and shares one instance
 * through a static holder that setInstance fills. The static helpers read that instance and return
 * fixed answers when it or a section is null: sounds stay on and lock disabling stays off. load
 * removes an empty toml file at the getConfigPath location before handing off to the base loader.
 */
package com.galroro.config;

import com.galroro.GalroRoMod;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.resources.ResourceLocation;

/** General mod settings shared across all Fox Ablaze Ultimate skills. */
public class GalroRoConfig extends ManasConfig {
    /**
     * Replaces the shared instance that get and both static helpers read; until this is called,
     * get returns null.
     */
    public static void setInstance(GalroRoConfig cfg) {
        Holder.instance = cfg;
    }

    public static GalroRoConfig get() {
        return Holder.instance;
    }

    /** Safe default before the config has been loaded. */
    public static boolean playSkillAcquisitionSounds() {
        GalroRoConfig cfg = get();
        // A missing config or section yields true, matching the field default, so sounds still
        // play before the config is loaded.
        return cfg == null || cfg.General == null || cfg.General.playSkillAcquisitionSounds;
    }

    public static boolean disableCrystalSkillLocking(ResourceLocation skillId) {
        // Only ids in the galroro namespace can be affected; galroro:ciel reaches the Raphael
        // flag, while an id such as othermod:ciel returns false here.
        if (skillId == null || !"galroro".equals(skillId.getNamespace())) {
            return false;
        }
        GalroRoConfig cfg = get();
        // Before loading, every skill stays lockable, the same result as the all-false field
        // defaults.
        if (cfg == null || cfg.SkillLocking == null) {
            return false;
        }
        // Two cases map two paths onto one flag each, and any path not listed returns false.
        return switch (skillId.getPath()) {
            case "raphael", "ciel" -> cfg.SkillLocking.disableRaphaelLocking;
            case "fortuna" -> cfg.SkillLocking.disableFortunaLocking;
            case "mammon" -> cfg.SkillLocking.disableMammonLocking;
            case "asmodeus" -> cfg.SkillLocking.disableAsmodeusLocking;
            case "beelzebub", "beelzebuth" -> cfg.SkillLocking.disableBeelzebubLocking;
            case "uriel" -> cfg.SkillLocking.disableUrielLocking;
            case "veldora" -> cfg.SkillLocking.disableVeldoraLocking;
            case "satanael" -> cfg.SkillLocking.disableSatanaelLocking;
            case "shub_niggurath" -> cfg.SkillLocking.disableShubNiggurathLocking;
            case "yog_sothoth" -> cfg.SkillLocking.disableYogSothothLocking;
            case "velgrynd" -> cfg.SkillLocking.disableVelgryndLocking;
            case "azathoth" -> cfg.SkillLocking.disableAzathothLocking;
            case "samael" -> cfg.SkillLocking.disableSamaelLocking;
            default -> false;
        };
    }

    private static final class Holder {
        static GalroRoConfig instance;
    }

    /**
     * Combined by getConfigPath into config/fox_ultimate/general.toml.
     */
    public String getFileName() {
        return "general";
    }

    /** Deletes a zero-byte toml before load so the defaults are rebuilt. */
    @Override
    public void load() {
        Path p = getConfigPath();
        try {
            // Only a zero-byte file is removed; a missing file or one with content is left for the
            // base loader to handle.
            if (Files.exists(p) && Files.size(p) == 0L) {
                Files.delete(p);
                GalroRoMod.LOGGER.info("[GalroRo] Deleted empty config {}, rebuilding defaults.", p);
            }
        } catch (IOException e) {
            // A failed size check or delete is only logged, and loading still goes ahead with the
            // file as it is.
            GalroRoMod.LOGGER.warn("[GalroRo] Config pre-check failed ({}): {}", p, e.getMessage());
        }
        // Runs in every case and after any deletion, so the base loader finds no file rather than
        // an empty one.
        super.load();
    }

    public Path getConfigPath() {
        // Relative, so it resolves against the game's working directory.
        return Paths.get("config", "fox_ultimate", getFileName() + ".toml");
    }

    public GeneralSettings General = new GeneralSettings();
    /**
     * Both sections start out populated, yet the static helpers still null-check them.
     */
    public SkillLockingSettings SkillLocking = new SkillLockingSettings();

    public static class GeneralSettings extends ManasSubConfig {
        @Comment("Play the corresponding voice/sound when a Fox Ablaze Ultimate skill is obtained. Default true.")
        public boolean playSkillAcquisitionSounds = true;
    }

    /** Config-level kill switches for crystal-granted skill locking. */
    public static class SkillLockingSettings extends ManasSubConfig {
        /**
         * Read only through disableCrystalSkillLocking, where this flag answers for both the
         * raphael and ciel paths.
         */
        @Comment("When true, Wisdom Crystals cannot make Raphael lockable. Default false.")
        public boolean disableRaphaelLocking = false;

        @Comment("When true, Wisdom Crystals cannot make Fortuna lockable. Default false.")
        public boolean disableFortunaLocking = false;

        @Comment("When true, no crystal permission can make Mammon lockable. Default false.")
        public boolean disableMammonLocking = false;

        @Comment("When true, Desire Crystals cannot make Asmodeus lockable. Default false.")
        public boolean disableAsmodeusLocking = false;

        /**
         * Answers for both the beelzebub and beelzebuth paths in disableCrystalSkillLocking.
         */
        @Comment("When true, Gluttony Crystals cannot make Beelzebub lockable. Default false.")
        public boolean disableBeelzebubLocking = false;

        @Comment("When true, Covenant Crystals cannot make Uriel lockable. Default false.")
        public boolean disableUrielLocking = false;

        @Comment("When true, Dragon Essence cannot make Veldora lockable. Default false.")
        public boolean disableVeldoraLocking = false;

        @Comment("When true, Wrath Crystals cannot make Satanael lockable. Default false.")
        public boolean disableSatanaelLocking = false;

        @Comment("When true, Harvest Crystals cannot make Shub-Niggurath lockable. Default false.")
        public boolean disableShubNiggurathLocking = false;

        @Comment("When true, Time Crystals cannot make Yog-Sothoth lockable. Default false.")
        public boolean disableYogSothothLocking = false;

        @Comment("When true, Flame Crystals cannot make Velgrynd lockable. Default false.")
        public boolean disableVelgryndLocking = false;

        @Comment("When true, Void Crystals cannot make Azathoth lockable. Default false.")
        public boolean disableAzathothLocking = false;

        @Comment("When true, Poison Crystals cannot make Samael lockable. Default false.")
        public boolean disableSamaelLocking = false;
    }
}
