package com.galroro.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroro.TestHost;
import com.galroro.config.VelgryndConfig;
import com.galroro.registry.GalroRoSkills;
import com.galroro.world.FoxAblazeGameRules;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** "/galroro debug requirements <skill|all> [player]", from the console and in game. */
class RequirementsDebugCommandTest {
    private static final String REQUIRE_PLAYER = "Name a player: this command source is not a player.";

    /** Runs the command as the host runs a player's chat command, and returns what the player read. */
    private static List<String> runAs(ServerPlayer player, String command) {
        MinecraftServer server = StandInHost.server();
        CommandSourceStack source = server.createCommandSourceStack().withEntity(player).withPermission(player.getPermissionLevel());
        player.messages.clear();
        server.getCommands().performPrefixedCommand(source, command);
        return player.messages.stream().map(Component::getString).toList();
    }

    private static String name(ServerPlayer player) {
        return player.getGameProfile().getName();
    }

    @Test
    void consoleReportsEveryUltimateForANamedPlayerAndAsksForOneOtherwise() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();

        List<String> all = StandInHost.runCommand("galroro debug requirements all " + name(player));
        for (String skill : List.of("Raphael", "Ciel", "Beelzebuth", "Uriel", "Veldora", "Satanael", "Shub-Niggurath",
                "Fortuna", "Mammon", "Hell Sniper", "Velgrynd", "Azathoth"))
            assertTrue(all.contains(skill + " requirements for " + name(player) + ":"), skill);
        assertTrue(all.contains("[ ] Killed the Ender Dragon"), all.toString());
        assertTrue(all.contains("[x] No other player holds Veldora"));
        assertTrue(all.contains("Granted automatically once every condition is met."));
        assertTrue(all.stream().noneMatch(line -> line.contains("galroro.")), "untranslated: " + all);

        assertEquals(List.of(REQUIRE_PLAYER), StandInHost.runCommand("galroro debug requirements veldora"));
        assertEquals(List.of(REQUIRE_PLAYER), StandInHost.runCommand("/galroro debug requirements all"));
        assertEquals(List.of("No player was found"), StandInHost.runCommand("galroro debug requirements veldora Nobody"));
    }

    @Test
    void inGameOperatorsReportOnThemselvesAndLinesFollowTheirState() {
        TestHost.reset();
        ServerPlayer player = TestHost.player(400_000);
        // Not an operator: the root node is hidden, so the input does not parse and no report is sent.
        List<String> refused = runAs(player, "/galroro debug requirements veldora");
        assertEquals(1, refused.size());
        assertTrue(refused.getFirst().startsWith("Incorrect argument for command at position 0"), refused.toString());

        StandInHost.server().getPlayerList().op(player.getGameProfile());
        List<String> lines = runAs(player, "/galroro debug requirements veldora");
        assertEquals("Veldora requirements for " + name(player) + ":", lines.getFirst());
        assertTrue(lines.contains("[x] Magicules: 400000 / 400000"), lines.toString());
        assertTrue(lines.contains("[x] Veldora was not taken back for inactivity"));
        assertTrue(lines.contains("[ ] Mastered a wind manipulation or domination skill"));

        TestHost.magicules(player, 399_999.6);
        assertTrue(runAs(player, "/galroro debug requirements veldora").contains("[ ] Magicules: 400000 / 400000"));
        player.getPersistentData().putBoolean("GalroRoVeldoraDragonKilled", true);
        assertTrue(runAs(player, "/galroro debug requirements veldora").contains("[x] Killed the Ender Dragon"));

        TestHost.grant(player, GalroRoSkills.VELDORA.get(), false);
        assertEquals(List.of("Veldora requirements for " + name(player) + ":", "Already holds Veldora."),
                runAs(player, "/galroro debug requirements veldora"));
        // The report changes nothing.
        assertTrue(TestHost.has(player, GalroRoSkills.VELDORA.get()));
        assertEquals(399_999.6, io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(player).getMagicule(), 1e-6);
    }

    @Test
    void uniquenessLineNamesTheOwnerUnlessTheRuleIsOff() {
        TestHost.reset();
        ServerPlayer owner = TestHost.player();
        ServerPlayer other = TestHost.player();
        TestHost.grant(owner, GalroRoSkills.SATANAEL.get(), false);

        List<String> lines = StandInHost.runCommand("galroro debug requirements satanael " + name(other));
        assertTrue(lines.contains("[ ] Satanael is held by another player (" + owner.getUUID() + ")"), lines.toString());
        assertTrue(lines.contains("[ ] Soul points: 0 / 25000"));

        GameRules.BooleanValue rule = StandInHost.level().getGameRules().getRule(FoxAblazeGameRules.SATANAEL_TRULY_UNIQUE);
        rule.set(false, StandInHost.server());
        try {
            assertTrue(StandInHost.runCommand("galroro debug requirements satanael " + name(other))
                    .contains("[x] Satanael is not truly unique (game rule off)"));
        } finally {
            rule.set(true, StandInHost.server());
        }
    }

    @Test
    void velgryndLinesFollowItsConfig() {
        TestHost.reset();
        ServerPlayer player = TestHost.player();
        VelgryndConfig.VelgryndSettings config = VelgryndConfig.settings();
        List<String> lines = StandInHost.runCommand("galroro debug requirements velgrynd " + name(player));
        assertTrue(lines.contains("[x] Automatic acquisition is enabled in the config"), lines.toString());
        assertEquals(config.acquisitionRequiredSkills.size(), lines.stream().filter(l -> l.startsWith("[ ] Mastered ")).count());
        assertTrue(lines.contains("Granted automatically once every condition is met."));

        config.acquisitionEnabled = false;
        try {
            lines = StandInHost.runCommand("galroro debug requirements velgrynd " + name(player));
            assertTrue(lines.contains("[ ] Automatic acquisition is enabled in the config"));
            assertFalse(lines.contains("Granted automatically once every condition is met."));
        } finally {
            config.acquisitionEnabled = true;
        }
    }
}
