/*
 * Checks the mod's TOML configs under config/fox_ultimate: first-start defaults and comments,
 * values read back on a later start, and each config's load()-time migrations. keepFiles snapshots
 * every file's bytes into saved before a test, and restoreFiles deletes any file the test created
 * and writes the snapshots back, so edits and migrations don't leak between tests. Most tests
 * rewrite a file's text by string replacement and call restart, which writes or deletes the file
 * and runs load() on a fresh instance. They then assert both the loaded fields and what load()
 * wrote back to disk. The Samael test instead drives a loader ModConfig and posts a Reloading
 * event on the mod bus.
 */
package com.galroro.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;

import io.github.manasmods.manascore.config.api.ManasConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * X-13: config/fox_ultimate/*.toml written with defaults and comments on the first start, read back on the next,
 * and each config's own load() migrations. A "restart" is a fresh instance's load() after the file was edited, as
 * the loader does on a new start. Every file is put back after each test.
 */
class ConfigFilesTest {
    /**
     * Relative to the test run's working directory; the directory must already exist, since
     * Files.list throws on a missing one.
     */
    private static final Path DIR = Path.of("config", "fox_ultimate");
    /**
     * Path to original bytes. JUnit's default per-method lifecycle gives each test a new instance,
     * so this map starts empty every time.
     */
    private final Map<Path, byte[]> saved = new HashMap<>();

    @BeforeEach
    void keepFiles() throws IOException {
        TestHost.reset();
        // The snapshot is taken after TestHost.reset, so whatever state reset leaves is what gets
        // restored.
        try (Stream<Path> files = Files.list(DIR)) {
            // Every entry is kept, not only .toml files, so backups that existed beforehand
            // survive too.
            for (Path file : files.toList()) saved.put(file, Files.readAllBytes(file));
        }
    }

    @AfterEach
    void restoreFiles() throws IOException {
        try (Stream<Path> files = Files.list(DIR)) {
            // Removes files created during the test, such as the .bak backup the Azathoth test
            // makes.
            for (Path file : files.toList()) if (!saved.containsKey(file)) Files.delete(file);
        }
        // Files.write creates or truncates, so a file a test deleted (restart with null) comes
        // back with its original bytes.
        for (Map.Entry<Path, byte[]> file : saved.entrySet()) Files.write(file.getKey(), file.getValue());
    }

    private static String read(String name) {
        try {
            // The name is given without extension; the checked IOException is rethrown unchecked.
            return Files.readString(DIR.resolve(name + ".toml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the file (null deletes it), then starts a fresh instance of the config on it. */
    private static <T extends ManasConfig> T restart(Supplier<T> config, String name, String text) throws IOException {
        Path file = DIR.resolve(name + ".toml");
        if (text == null) Files.deleteIfExists(file);
        else Files.writeString(file, text);
        // The instance is built only after the file is in place, so load() sees the edited text.
        T fresh = config.get();
        fresh.load();
        return fresh;
    }

    @Test
    void everyConfigIsWrittenWithCommentsAndAnEditedValueHoldsAfterARestart() throws IOException {
        // "\t# " is a tab-indented comment line; each of these fifteen configs must have written
        // at least one.
        for (String name : List.of("general", "raphael", "ciel", "beelzebuth", "veldora", "velgrynd", "satanael",
                "shub_niggurath", "fortuna", "mammon", "hell_sniper", "yog_sothoth", "azathoth", "asmodeus", "samael"))
            assertTrue(read(name).contains("\t# "), name + " has no commented entries");
        // Uriel has no entries, so only the file's existence is checked.
        assertTrue(Files.exists(DIR.resolve("uriel.toml")), "uriel.toml (no entries yet)");

        // First start without the file: written with the defaults and their comments.
        MammonConfig mammon = restart(MammonConfig::new, "mammon", null);
        // The expected value comes from a freshly built settings object, so the test follows any
        // change to the default.
        assertEquals(new MammonConfig.MammonSettings().acquisitionMaximumMagiculeCost, mammon.Mammon.acquisitionMaximumMagiculeCost);
        assertTrue(read("mammon").contains("acquisitionMaximumMagiculeCost = "));

        // An edited value is read on the next start and is what the mod then uses.
        ServerPlayer player = TestHost.player();
        // The live instance is kept so the finally block can put it back for later tests.
        SatanaelConfig live = SatanaelConfig.get();
        SatanaelConfig edited = restart(SatanaelConfig::new, "satanael",
                read("satanael").replace("requiredSoulPoints = 25000", "requiredSoulPoints = 10"));
        // The edited instance becomes the global one, so the debug command reads 10 instead of
        // 25000.
        SatanaelConfig.setInstance(edited);
        try {
            assertEquals(10, edited.Satanael.requiredSoulPoints);
            // The fresh player has no soul points, so the report line reads 0 against the edited
            // requirement.
            assertTrue(StandInHost.runCommand("galroro debug requirements satanael " + player.getGameProfile().getName())
                    .contains("[ ] Soul points: 0 / 10"));
            // The edit survives load(): nothing rewrote the user's value.
            assertTrue(read("satanael").contains("requiredSoulPoints = 10"));
        } finally {
            SatanaelConfig.setInstance(live);
        }
    }

    @Test
    void emptyFilesAreRebuiltAndSatanaelsLegacyWrathGainIsMigratedOnce() throws IOException {
        // An empty file holds no entries, so load() fills the defaults and writes them back.
        GalroRoConfig general = restart(GalroRoConfig::new, "general", "");
        assertTrue(general.General.playSkillAcquisitionSounds);
        assertTrue(read("general").contains("playSkillAcquisitionSounds = true"));
        // Exact == works here because 0.1 is written and parsed back to the same double.
        assertTrue(restart(SatanaelConfig::new, "satanael", "").Satanael.wrathGainPerDominatedEnemyPerSecond == 0.1);

        // 1.0 is the legacy value that load() rewrites: 1.0 in, 0.1 loaded and written to disk.
        String legacy = read("satanael").replace("wrathGainPerDominatedEnemyPerSecond = 0.1", "wrathGainPerDominatedEnemyPerSecond = 1.0");
        assertEquals(0.1, restart(SatanaelConfig::new, "satanael", legacy).Satanael.wrathGainPerDominatedEnemyPerSecond);
        assertTrue(read("satanael").contains("wrathGainPerDominatedEnemyPerSecond = 0.1"));
        // Any other value is the user's own and is kept.
        String own = legacy.replace("PerSecond = 1.0", "PerSecond = 0.5");
        // Starting from the legacy text, 1.0 becomes 0.5; since 0.5 isn't the legacy value, it
        // loads unchanged.
        assertEquals(0.5, restart(SatanaelConfig::new, "satanael", own).Satanael.wrathGainPerDominatedEnemyPerSecond);
    }

    @Test
    void azathothRepairsTheStrayInstanceLineAndMigratesOldDefaultsOnce() throws IOException {
        // Builds a revision-0 file: cost 50,000,000, the beelzebub id, soul cooldown 10, void
        // cooldown 999. The regexes replace whatever number the file held.
        String old = read("azathoth").replace("acquisitionCostRevision = 2", "acquisitionCostRevision = 0")
                .replace("acquisitionMagiculeCost = 500000.0", "acquisitionMagiculeCost = 50000000.0")
                .replace("cooldownRevision = 1", "cooldownRevision = 0")
                .replace("galroro:beelzebuth", "galroro:beelzebub")
                .replaceFirst("soulCooldownSeconds = \\d+", "soulCooldownSeconds = 10")
                .replaceFirst("voidCooldownSeconds = \\d+", "voidCooldownSeconds = 999");
        // The stray "instance =" line is prepended to the file before it is loaded.
        AzathothConfig.Settings migrated = restart(AzathothConfig::new, "azathoth", "instance =\n" + old).Azathoth;
        // 50,000,000 at revision 0 is replaced by 500,000.
        assertEquals(500_000.0, migrated.acquisitionMagiculeCost);
        // The required-skills list comes back with the beelzebuth id.
        assertEquals(List.of("galroro:raphael", "galroro:beelzebuth", "galroro:veldora", "galroro:velgrynd"), migrated.acquisitionRequiredSkills);
        // The old soul cooldown of 10 becomes 0, while a void cooldown of 999 is the user's own
        // and stays.
        assertEquals(0, migrated.soulCooldownSeconds);
        assertEquals(999, migrated.voidCooldownSeconds);
        // The text as it was before the repair, stray line first, is kept in a .bak beside the
        // file.
        assertTrue(Files.readString(DIR.resolve("azathoth.toml.pre-singleton-fix.bak")).startsWith("instance ="));
        String written = read("azathoth");
        assertFalse(written.contains("instance ="));
        // Both revision counters are written at their current values, so the next load skips these
        // migrations.
        assertTrue(written.contains("acquisitionCostRevision = 2") && written.contains("cooldownRevision = 1"));

        // At revision 1 only the 5M default is replaced, and a migrated file is left alone afterwards.
        String revisionOne = written.replace("acquisitionCostRevision = 2", "acquisitionCostRevision = 1")
                .replace("acquisitionMagiculeCost = 500000.0", "acquisitionMagiculeCost = 50000000.0");
        assertEquals(50_000_000.0, restart(AzathothConfig::new, "azathoth", revisionOne).Azathoth.acquisitionMagiculeCost);
        // With cooldownRevision already 1, a soul cooldown of 10 is kept rather than reset to 0.
        assertEquals(10, restart(AzathothConfig::new, "azathoth", written.replaceFirst("soulCooldownSeconds = \\d+",
                "soulCooldownSeconds = 10")).Azathoth.soulCooldownSeconds);
    }

    @Test
    void shubDropsRetiredRecipesAndMergesDefaultsOnlyForAnOldVersion() throws IOException {
        String base = read("shub_niggurath");
        // Cuts the array text from "creationRecipes = [" through the first ']'; this needs no ']'
        // inside any recipe string.
        String recipes = base.substring(base.indexOf("creationRecipes = ["));
        recipes = recipes.substring(0, recipes.indexOf(']') + 1);
        // One user recipe plus the retired one written with spaces and a capitalised namespace; it
        // is still dropped, as the assertion at 161 shows.
        String mine = "creationRecipes = [\"a:x+a:y=a:z\", \" Tensura:Starved + tensura:predator = tensura:gluttony \"]";

        // Version 0 selects the merge path; version 1 leaves the list as written.
        ShubNiggurathConfig.ShubNiggurathSettings old = restart(ShubNiggurathConfig::new, "shub_niggurath",
                base.replace(recipes, mine).replace("creationRecipeDataVersion = 1", "creationRecipeDataVersion = 0")).ShubNiggurath;
        List<String> defaults = new ShubNiggurathConfig.ShubNiggurathSettings().creationRecipes;
        assertEquals("a:x+a:y=a:z", old.creationRecipes.getFirst());
        // The user's recipe comes first and every default follows: 1 + defaults.size() entries,
        // and the retired recipe is gone.
        assertEquals(1 + defaults.size(), old.creationRecipes.size());
        // The version is raised to 1 in memory and on disk, so the merge runs only once.
        assertEquals(1, old.creationRecipeDataVersion);
        assertTrue(read("shub_niggurath").contains("creationRecipeDataVersion = 1"));

        // At the current version the user's list stands; only the retired recipe goes.
        ShubNiggurathConfig.ShubNiggurathSettings current = restart(ShubNiggurathConfig::new, "shub_niggurath",
                base.replace(recipes, mine)).ShubNiggurath;
        assertEquals(List.of("a:x+a:y=a:z"), current.creationRecipes);
    }

    @Test
    void veldoraBalanceRevisionReplacesOnlyOldDefaultsOnce() throws IOException {
        // Revision 0 with wind 0.35 and thunder 0.36; [0-9.]+ matches whatever decimal the file
        // held.
        String old = read("veldora").replace("balanceRevision = 1", "balanceRevision = 0")
                .replaceFirst("windDamageReduction = [0-9.]+", "windDamageReduction = 0.35")
                .replaceFirst("thunderDamageReduction = [0-9.]+", "thunderDamageReduction = 0.36");
        VeldoraConfig.VeldoraSettings migrated = restart(VeldoraConfig::new, "veldora", old).Veldora;
        // 0.35 was an old default and becomes 0.80; 0.36 wasn't and stays.
        assertEquals(0.80, migrated.windDamageReduction);
        assertEquals(0.36, migrated.thunderDamageReduction);
        assertTrue(read("veldora").contains("balanceRevision = 1"));
        // Now at revision 1, the same 0.35 counts as the user's choice and is kept.
        String chosen = read("veldora").replaceFirst("windDamageReduction = [0-9.]+", "windDamageReduction = 0.35");
        assertEquals(0.35, restart(VeldoraConfig::new, "veldora", chosen).Veldora.windDamageReduction);
    }

    @Test
    void samaelSpecIsLoadedByTheLoaderAndItsOldCooldownMigratedOnReload() throws IOException {
        // The loader loaded SPEC at startup, before this test touched the file.
        assertTrue(SamaelConfig.SPEC.isLoaded());
        Path file = DIR.resolve("samael.toml");
        String base = Files.readString(file);
        // A ModConfig over the same spec and path, so load() reads the edited file into
        // SamaelConfig's values.
        ModConfig config = new ModConfig(ModConfig.Type.COMMON, SamaelConfig.SPEC, "fox_ultimate/samael.toml");
        try {
            // Revision 0 with a cooldown of 400; the Reloading handler migrates it to 1200 and
            // writes revision 1.
            Files.writeString(file, base.replaceFirst("deathWorldCooldownTicks = \\d+", "deathWorldCooldownTicks = 400")
                    .replaceFirst("deathWorldBalanceRevision = \\d+", "deathWorldBalanceRevision = 0"));
            config.load();
            StandInHost.modBus().post(new ModConfigEvent.Reloading(config));
            assertEquals(1200, SamaelConfig.deathWorldCooldownTicks.get());
            assertTrue(Files.readString(file).contains("deathWorldBalanceRevision = 1"));

            // At revision 1, a cooldown of 400 is read as the user's value and survives the
            // reload.
            Files.writeString(file, Files.readString(file).replace("deathWorldCooldownTicks = 1200", "deathWorldCooldownTicks = 400"));
            config.load();
            StandInHost.modBus().post(new ModConfigEvent.Reloading(config));
            assertEquals(400, SamaelConfig.deathWorldCooldownTicks.get());
        } finally {
            Files.writeString(file, base);
            // Restoring the bytes alone leaves the spec holding test values, so it is reloaded
            // from the original text.
            config.load();
        }
    }
}
