/*
 * Adds an operator-only command tree, "/galroro debug requirements <skill> [player]" plus "all",
 * that prints a checklist of what a player still lacks to gain each of several ultimate skills.
 * appendTo builds one literal per name from availableSkills. Calls without a target go through
 * reportForSource or reportAllForSource, which need a player as the source, and then into report.
 * report prints a header and switches on the name to a per-skill method. Each per-skill method
 * stops with an "already owned" line when the skill is held; otherwise it builds a Condition per
 * requirement from skill storage, existence data, attributes, configs and game rules, and
 * sendCondition prints each one as a green or red translated line.
 */
package com.galroro.command;

import com.galroro.ability.skill.ciel.CielState;
import com.galroro.ability.skill.velgrynd.VelgryndSkill;
import com.galroro.ability.skill.yogsothoth.YogSothothSkill;
import com.galroro.config.AzathothConfig;
import com.galroro.config.BeelzebubConfig;
import com.galroro.config.CielConfig;
import com.galroro.config.FortunaConfig;
import com.galroro.config.HellSniperConfig;
import com.galroro.config.MammonConfig;
import com.galroro.config.RaphaelConfig;
import com.galroro.config.SatanaelConfig;
import com.galroro.config.ShubNiggurathConfig;
import com.galroro.config.VelgryndConfig;
import com.galroro.event.AzathothAcquisitionHandler;
import com.galroro.event.VelgryndAcquisitionHandler;
import com.galroro.registry.GalroRoSkills;
import com.galroro.world.FoxAblazeGameRules;
import com.galroro.world.SatanaelAcquisitionData;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.unique.DegenerateSkill;
import io.github.manasmods.tensura.ability.skill.unique.GluttonySkill;
import io.github.manasmods.tensura.ability.skill.unique.GreatSageSkill;
import io.github.manasmods.tensura.ability.skill.unique.GreedSkill;
import io.github.manasmods.tensura.ability.skill.unique.InfinityPrisonSkill;
import io.github.manasmods.tensura.ability.skill.unique.MathematicianSkill;
import io.github.manasmods.tensura.ability.skill.unique.MercilessSkill;
import io.github.manasmods.tensura.ability.skill.unique.SniperSkill;
import io.github.manasmods.tensura.ability.skill.unique.UsurperSkill;
import io.github.manasmods.tensura.ability.skill.unique.WrathSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The annotation has NeoForge subscribe the static onRegisterCommands method automatically, so no
 * manual registration call is needed.
 */
@EventBusSubscriber(modid = "galroro")
public final class UltimateSkillRequirementDebugCommand {
    /**
     * Read with getBoolean from the player's persistent data; a missing key reads as false, so a
     * player without it counts as not having killed the dragon.
     */
    private static final String VELDORA_DRAGON_KILLED_TAG = "GalroRoVeldoraDragonKilled";
    /**
     * Like the other reclaim tags, an absent value reads as false, so the matching not_reclaimed
     * condition passes until the flag is actually set.
     */
    private static final String VELDORA_INACTIVITY_RECLAIMED_TAG = "GalroRoVeldoraInactivityReclaimed";
    private static final String RAPHAEL_INACTIVITY_RECLAIMED_TAG = "GalroRoRaphaelInactivityReclaimed";
    private static final String BEELZEBUB_INACTIVITY_RECLAIMED_TAG = "GalroRoBeelzebubInactivityReclaimed";
    /**
     * A completed vanilla "kill the dragon" advancement counts as an alternative to the Veldora
     * kill tag in reportVeldora.
     */
    private static final ResourceLocation END_DRAGON_ADVANCEMENT = ResourceLocation.fromNamespaceAndPath(
            "minecraft", "end/kill_dragon");
    /**
     * Order here is both the order of subcommand registration and the order of "all" output. Each
     * entry must have a matching case in report's switch and a "galroro.skill.<name>" translation
     * key. "yog_sothoth" is appended separately by availableSkills.
     */
    private static final List<String> BASE_SKILLS = List.of(
            "raphael",
            "ciel",
            "beelzebuth",
            "uriel",
            "veldora",
            "satanael",
            "shub_niggurath",
            "fortuna",
            "mammon",
            "hell_sniper",
            "velgrynd",
            "azathoth"
    );

    /**
     * Holds only static members, so it is never instantiated.
     */
    private UltimateSkillRequirementDebugCommand() {
    }

    /** Registers the root "/galroro debug" for operators (permission level 2), with this subtree under it. */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> debug = Commands.literal("debug");
        // The subtree must be attached before register, because brigadier builds the node tree
        // from the builder at that call; children added later would not appear.
        appendTo(debug);
        // The permission check sits on the root literal, so it gates every node below it,
        // including the per-skill and "all" nodes.
        event.getDispatcher().register(Commands.literal("galroro").requires(s -> s.hasPermission(2)).then(debug));
    }

    /**
     * Public so a caller can hang the same "requirements" subtree under a "debug" builder it
     * creates itself. Each skill literal gets two forms: bare, which reports on the executing
     * player, and with a player argument, which reports on the selected target.
     */
    public static void appendTo(LiteralArgumentBuilder<CommandSourceStack> debug) {
        LiteralArgumentBuilder<CommandSourceStack> requirements = Commands.literal("requirements");
        // The list is read once at registration time, so "yog_sothoth" appears only if its holder
        // was present when commands were registered.
        for (String skill : availableSkills()) {
            // Each lambda captures its own iteration's name, so every literal dispatches to the
            // right report.
            LiteralArgumentBuilder<CommandSourceStack> skillNode = Commands.literal(skill)
                    .executes(ctx -> reportForSource(ctx.getSource(), skill))
                    .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> report(ctx.getSource(), skill, EntityArgument.getPlayer(ctx, "player"))));
            requirements.then(skillNode);
        }
        // "all" runs the same report for every registered name in order, with or without a target
        // player.
        LiteralArgumentBuilder<CommandSourceStack> all = Commands.literal("all")
                .executes(ctx -> reportAllForSource(ctx.getSource()))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> reportAll(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))));
        requirements.then(all);
        debug.then(requirements);
    }

    /**
     * A source that is not a server player, such as the console or a command block, cannot use the
     * bare form and gets a failure message instead.
     */
    private static int reportForSource(CommandSourceStack source, String skill) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            return playerRequired(source);
        }
        return report(source, skill, player);
    }

    private static int reportAllForSource(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            return playerRequired(source);
        }
        return reportAll(source, player);
    }

    /**
     * Returning 0 tells brigadier the command did nothing.
     */
    private static int playerRequired(CommandSourceStack source) {
        source.sendFailure(Component.translatable("galroro.debug.requirements.player_required"));
        return 0;
    }

    /**
     * Individual results are ignored; each skill prints its own header and lines, and the command
     * always reports success.
     */
    private static int reportAll(CommandSourceStack source, ServerPlayer player) {
        for (String skill : availableSkills()) {
            report(source, skill, player);
        }
        return 1;
    }

    /**
     * The header is sent before dispatch, so every report starts with it even when the skill is
     * already owned. The method returns 1 whatever branch runs.
     */
    private static int report(CommandSourceStack source, String skill, ServerPlayer player) {
        Component skillName = skillName(skill);
        sendHeader(source, skillName, player);
        switch (skill) {
            case "raphael" -> reportRaphael(source, player, skillName);
            case "ciel" -> reportCiel(source, player, skillName);
            case "beelzebuth" -> reportBeelzebub(source, player, skillName);
            case "uriel" -> reportUriel(source, player, skillName);
            case "veldora" -> reportVeldora(source, player, skillName);
            case "satanael" -> reportSatanael(source, player, skillName);
            case "shub_niggurath" -> reportShubNiggurath(source, player, skillName);
            case "fortuna" -> reportFortuna(source, player, skillName);
            case "mammon" -> reportMammon(source, player, skillName);
            case "hell_sniper" -> reportHellSniper(source, player, skillName);
            case "velgrynd" -> reportVelgrynd(source, player, skillName);
            case "azathoth" -> reportAzathoth(source, player, skillName);
            // Reachable only when availableSkills added this name at registration.
            case "yog_sothoth" -> reportYogSothoth(source, player, skillName);
            // Registered literals all have a case, so this branch is hit only by a direct call
            // with an unlisted name.
            default -> source.sendFailure(Component.translatable(
                    "galroro.debug.requirements.unknown_skill", skill));
        }
        return 1;
    }

    /**
     * Owning Raphael or Ciel, or having the Ciel awakened flag, counts as already owned, so a
     * player who has moved past Raphael sees no Raphael checklist.
     */
    private static void reportRaphael(CommandSourceStack source, ServerPlayer player, Component skillName) {
        if (hasSkill(player, GalroRoSkills.RAPHAEL.get())
                || hasSkill(player, GalroRoSkills.CIEL.get())
                || CielState.peekAwakened(player)) {
            sendAlreadyOwned(source, skillName);
            return;
        }

        sendCondition(source, condition("galroro.debug.requirements.condition.mastered",
                mastered(player, UniqueSkills.GREAT_SAGE.get()),
                ((GreatSageSkill) UniqueSkills.GREAT_SAGE.get()).getColoredName()));
        sendCondition(source, condition("galroro.debug.requirements.condition.mastered",
                mastered(player, UniqueSkills.DEGENERATE.get()),
                ((DegenerateSkill) UniqueSkills.DEGENERATE.get()).getColoredName()));

        // When no config is loaded, fresh default settings are used so the report still shows the
        // default rules instead of failing.
        RaphaelConfig.RaphaelSettings config = RaphaelConfig.get() == null
                ? new RaphaelConfig.RaphaelSettings()
                : RaphaelConfig.get().Raphael;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Passes automatically when the config does not require a special race; otherwise it uses
        // the broad isSpecialRace check.
        boolean race = !config.fusionRequireSpecialRace || isSpecialRace(existence);
        sendCondition(source, condition(
                "galroro.debug.requirements.condition.special_race", race));
        sendCondition(source, condition("galroro.debug.requirements.condition.not_reclaimed",
                !player.getPersistentData().getBoolean(RAPHAEL_INACTIVITY_RECLAIMED_TAG), skillName));
        // Both Raphael and Ciel ids are checked, so whoever holds Ciel also blocks Raphael for
        // everyone else.
        sendCondition(source, uniqueCondition(player, FoxAblazeGameRules.RAPHAEL_TRULY_UNIQUE, skillName,
                GalroRoSkills.RAPHAEL.getId(), GalroRoSkills.CIEL.getId()));
        sendInfo(source, "galroro.debug.requirements.note.automatic");
    }

    private static void reportCiel(CommandSourceStack source, ServerPlayer player, Component skillName) {
        if (CielState.peekAwakened(player) || hasSkill(player, GalroRoSkills.CIEL.get())) {
            sendAlreadyOwned(source, skillName);
            return;
        }

        CielConfig.CielSettings config = CielConfig.settings();
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Starts with the strict test of a permanent, mastered Raphael. When the config drops the
        // mastery requirement, it falls back to plain permanent ownership, and the message key
        // switches to match.
        boolean raphael = permanentMastered(player, GalroRoSkills.RAPHAEL.get());
        if (!config.requireMasteredRaphael) {
            raphael = permanent(player, GalroRoSkills.RAPHAEL.get());
        }
        sendCondition(source, condition(
                config.requireMasteredRaphael
                        ? "galroro.debug.requirements.condition.permanent_mastered"
                        : "galroro.debug.requirements.condition.permanent",
                raphael,
                GalroRoSkills.RAPHAEL.get().getColoredName()));
        // With requireTrueDemonLord off, the condition passes regardless of race.
        boolean race = !config.requireTrueDemonLord || isTrueDemonLordOrHero(existence);
        sendCondition(source, condition(
                "galroro.debug.requirements.condition.true_demon_lord_or_hero", race));

        // A negative configured count is treated as 0.
        int requiredCores = Math.max(0, config.requiredCharybdisCores);
        sendCondition(source, condition("galroro.debug.requirements.condition.charybdis_cores",
                CielState.peekIntegratedCharybdisCores(player) >= requiredCores,
                CielState.peekIntegratedCharybdisCores(player), requiredCores));

        int requiredRefined = Math.max(0, config.requiredRefinedItemCount);
        sendCondition(source, condition("galroro.debug.requirements.condition.refined_items",
                CielState.peekRefinedItemCount(player) >= requiredRefined,
                CielState.peekRefinedItemCount(player), requiredRefined));

        // Health is turned into a percentage of max health. Example: 6 of 20 gives 30.0; with a
        // threshold of 25 the line is red. A max health of 0 or less counts as 100%. The strict
        // comparison means health exactly at the threshold fails.
        double threshold = Math.max(0.0, config.awakeningHealthPercent);
        double health = player.getMaxHealth() <= 0.0F
                ? 100.0
                : player.getHealth() * 100.0 / player.getMaxHealth();
        sendCondition(source, condition("galroro.debug.requirements.condition.health_below",
                health < threshold, formatPercent(health), formatPercent(threshold)));

        // Ticks are shown as seconds by dividing by 20, so 200 ticks displays as 10.0.
        int timeout = Math.max(0, config.combatTimeoutTicks);
        sendCondition(source, condition("galroro.debug.requirements.condition.in_combat",
                CielState.peekInCombat(player, timeout), timeout / 20.0));
        sendCondition(source, condition("galroro.debug.requirements.condition.naming_unlocked",
                CielState.peekNamingUnlocked(player)));
        // Same shared uniqueness rule as Raphael, since both ids are checked together.
        sendCondition(source, uniqueCondition(player, FoxAblazeGameRules.RAPHAEL_TRULY_UNIQUE, skillName,
                GalroRoSkills.RAPHAEL.getId(), GalroRoSkills.CIEL.getId()));
        sendInfo(source, "galroro.debug.requirements.note.automatic");
    }

    /**
     * Handles the "beelzebuth" name from the skill list.
     */
    private static void reportBeelzebub(CommandSourceStack source, ServerPlayer player, Component skillName) {
        if (hasSkill(player, GalroRoSkills.BEELZEBUB.get())) {
            sendAlreadyOwned(source, skillName);
            return;
        }
        sendCondition(source, condition("galroro.debug.requirements.condition.mastered",
                mastered(player, UniqueSkills.GLUTTONY.get()),
                ((GluttonySkill) UniqueSkills.GLUTTONY.get()).getColoredName()));
        sendCondition(source, condition("galroro.debug.requirements.condition.mastered",
                mastered(player, UniqueSkills.MERCILESS.get()),
                ((MercilessSkill) UniqueSkills.MERCILESS.get()).getColoredName()));

        // Missing config falls back to default settings, as in reportRaphael.
        BeelzebubConfig.BeelzebubSettings config = BeelzebubConfig.get() == null
                ? new BeelzebubConfig.BeelzebubSettings()
                : BeelzebubConfig.get().Beelzebub;
        sendCondition(source, condition("galroro.debug.requirements.condition.special_race",
                !config.fusionRequireSpecialRace || isSpecialRace(TensuraStorages.getExistenceFrom(player))));
        sendCondition(source, condition("galroro.debug.requirements.condition.not_reclaimed",
                !player.getPersistentData().getBoolean(BEELZEBUB_INACTIVITY_RECLAIMED_TAG), skillName));
        sendCondition(source, uniqueCondition(player, FoxAblazeGameRules.BEELZEBUB_TRULY_UNIQUE,
                skillName, GalroRoSkills.BEELZEBUB.getId()));
        sendInfo(source, "galroro.debug.requirements.note.automatic");
    }

    private static void reportUriel(CommandSourceStack source, ServerPlayer player, Component skillName) {
        if (hasSkill(player, GalroRoSkills.URIEL.get())) {
            sendAlreadyOwned(source, skillName);
            return;
        }
        // Any instance of Raphael or Ciel counts here, with no mastery or permanence test.
        boolean holder = hasSkill(player, GalroRoSkills.RAPHAEL.get())
                || hasSkill(player, GalroRoSkills.CIEL.get());
        sendCondition(source, condition("galroro.debug.requirements.condition.raphael_or_ciel", holder));
        sendCondition(source, condition("galroro.debug.requirements.condition.mastered",
                mastered(player, UniqueSkills.INFINITY_PRISON.get()),
                ((InfinityPrisonSkill) UniqueSkills.INFINITY_PRISON.get()).getColoredName()));
        // No uniqueness condition is shown for Uriel; the note marks it as obtained by hand rather
        // than automatically.
        sendInfo(source, "galroro.debug.requirements.note.uriel_manual");
    }

    private static void reportVeldora(CommandSourceStack source, ServerPlayer player, Component skillName) {
        if (hasSkill(player, GalroRoSkills.VELDORA.get())) {
            sendAlreadyOwned(source, skillName);
            return;
        }
        // Either the persistent tag or the vanilla advancement satisfies the dragon requirement.
        boolean dragon = player.getPersistentData().getBoolean(VELDORA_DRAGON_KILLED_TAG)
                || hasEndDragonAdvancement(player);
        sendCondition(source, condition("galroro.debug.requirements.condition.ender_dragon", dragon));
        sendCondition(source, condition("galroro.debug.requirements.condition.not_reclaimed",
                !player.getPersistentData().getBoolean(VELDORA_INACTIVITY_RECLAIMED_TAG), skillName));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // A player with no existence data counts as 0 EP and 0 magicule, so both lines are red.
        double ep = existence == null ? 0.0 : existence.getEP();
        double magicule = existence == null ? 0.0 : existence.getMagicule();
        // Both thresholds are fixed at 400000 here rather than read from a config.
        sendCondition(source, condition("galroro.debug.requirements.condition.ep",
                ep >= 400_000.0, formatWhole(ep), "400000"));
        sendCondition(source, condition("galroro.debug.requirements.condition.magicule",
                magicule >= 400_000.0, formatWhole(magicule), "400000"));
        // Passes on any mastered skill whose registry path looks like a wind manipulation or
        // domination skill; see hasMasteredWindSkill.
        sendCondition(source, condition("galroro.debug.requirements.condition.wind_skill",
                hasMasteredWindSkill(player)));
        sendCondition(source, uniqueCondition(player, FoxAblazeGameRules.VELDORA_TRULY_UNIQUE,
                skillName, GalroRoSkills.VELDORA.getId()));
        sendInfo(source, "galroro.debug.requirements.note.automatic");
    }

    private static void reportSatanael(CommandSourceStack source, ServerPlayer player, Component skillName) {
        if (hasSkill(player, GalroRoSkills.SATANAEL.get())) {
            sendAlreadyOwned(source, skillName);
            return;
        }
        sendCondition(source, condition("galroro.debug.requirements.condition.mastered",
                mastered(player, UniqueSkills.WRATH.get()),
                ((WrathSkill) UniqueSkills.WRATH.get()).getColoredName()));

        // Witnessing a named death and reclamation are tracked in level-wide data keyed by player
        // UUID, not in player NBT. Without that data the death condition fails and not_reclaimed
        // passes.
        SatanaelAcquisitionData data = SatanaelAcquisitionData.peek(player.serverLevel());
        boolean witnessedNamedDeath = data != null && data.hasWitnessedNamedDeath(player.getUUID());
        boolean inactivityReclaimed = data != null && data.isInactivityReclaimed(player.getUUID());
        sendCondition(source, condition("galroro.debug.requirements.condition.named_death",
                witnessedNamedDeath));
        sendCondition(source, condition("galroro.debug.requirements.condition.not_reclaimed",
                !inactivityReclaimed, skillName));

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Defaults to 25000 soul points when no config is loaded; a negative configured value
        // becomes 0.
        int required = SatanaelConfig.get() == null ? 25_000 : Math.max(0, SatanaelConfig.get().Satanael.requiredSoulPoints);
        double soul = existence == null ? 0.0 : existence.getSoulPoints();
        sendCondition(source, condition("galroro.debug.requirements.condition.soul_points",
                soul >= required, formatWhole(soul), Integer.toString(required)));
        sendCondition(source, uniqueCondition(player, FoxAblazeGameRules.SATANAEL_TRULY_UNIQUE,
                skillName, GalroRoSkills.SATANAEL.getId()));
        sendInfo(source, "galroro.debug.requirements.note.automatic");
    }

    private static void reportShubNiggurath(CommandSourceStack source, ServerPlayer player, Component skillName) {
        if (hasSkill(player, GalroRoSkills.SHUB_NIGGURATH.get())) {
            sendAlreadyOwned(source, skillName);
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        sendCondition(source, condition("galroro.debug.requirements.condition.true_demon_lord",
                existence != null && existence.isTrueDemonLord()));
        // nonTemporaryMastered, unlike permanentMastered, also accepts sub-instances, so a Raphael
        // or Ciel held only as a sub-instance still counts here.
        boolean raphael = nonTemporaryMastered(player, GalroRoSkills.RAPHAEL.get())
                || nonTemporaryMastered(player, GalroRoSkills.CIEL.get());
        sendCondition(source, condition(
                "galroro.debug.requirements.condition.permanent_mastered_raphael_or_ciel", raphael));
        sendCondition(source, condition("galroro.debug.requirements.condition.permanent_mastered",
                nonTemporaryMastered(player, GalroRoSkills.URIEL.get()),
                GalroRoSkills.URIEL.get().getColoredName()));
        sendCondition(source, condition("galroro.debug.requirements.condition.permanent_mastered",
                nonTemporaryMastered(player, GalroRoSkills.BEELZEBUB.get()),
                GalroRoSkills.BEELZEBUB.get().getColoredName()));

        ShubNiggurathConfig.ShubNiggurathSettings config = ShubNiggurathConfig.get() == null
                ? new ShubNiggurathConfig.ShubNiggurathSettings()
                : ShubNiggurathConfig.get().ShubNiggurath;
        // Counts learned skills that are mastered and have a non-negative mastery value. Example:
        // 12 learned, 9 mastered, 1 of them with negative mastery gives 8.
        long mastered = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(instance -> instance.getMastery() >= 0.0)
                .filter(instance -> instance.isMastered(player))
                .count();
        int requiredSkills = Math.max(0, config.requiredMasteredSkillCount);
        sendCondition(source, condition("galroro.debug.requirements.condition.mastered_skill_count",
                mastered >= requiredSkills, mastered, requiredSkills));

        // Compares the player's maximum EP from EnergyHelper, not the current EP.
        double maxEp = EnergyHelper.getMaxEP(player);
        double requiredEp = Math.max(0.0, config.requiredMaxEP);
        sendCondition(source, condition("galroro.debug.requirements.condition.max_ep",
                maxEp >= requiredEp, formatWhole(maxEp), formatWhole(requiredEp)));

        double magicule = existence == null ? 0.0 : existence.getMagicule();
        double requiredMagicule = Math.max(0.0, config.requiredMagicule);
        sendCondition(source, condition("galroro.debug.requirements.condition.magicule",
                magicule >= requiredMagicule, formatWhole(magicule), formatWhole(requiredMagicule)));
        sendCondition(source, uniqueCondition(player, FoxAblazeGameRules.SHUB_NIGGURATH_TRULY_UNIQUE,
                skillName, GalroRoSkills.SHUB_NIGGURATH.getId()));
        // Shub Niggurath is marked manual, so no automatic-grant note is shown.
        sendInfo(source, "galroro.debug.requirements.note.shub_manual");
    }

    private static void reportFortuna(CommandSourceStack source, ServerPlayer player, Component skillName) {
        if (hasSkill(player, GalroRoSkills.FORTUNA.get())) {
            sendAlreadyOwned(source, skillName);
            return;
        }
        // Both prerequisites must be permanent, non-sub-instance and mastered.
        sendCondition(source, condition("galroro.debug.requirements.condition.permanent_mastered",
                permanentMastered(player, UniqueSkills.MATHEMATICIAN.get()),
                ((MathematicianSkill) UniqueSkills.MATHEMATICIAN.get()).getColoredName()));
        sendCondition(source, condition("galroro.debug.requirements.condition.permanent_mastered",
                permanentMastered(player, UniqueSkills.USURPER.get()),
                ((UsurperSkill) UniqueSkills.USURPER.get()).getColoredName()));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        sendCondition(source, condition("galroro.debug.requirements.condition.true_hero_or_demon_lord",
                isTrueDemonLordOrHero(existence)));
        double magicule = existence == null ? 0.0 : existence.getMagicule();
        // Uses the acquisition magicule cost as the bar for current magicule; defaults to 500000
        // without a config, and a negative value is clamped to 0.
        double required = FortunaConfig.get() == null ? 500_000.0 :
                Math.max(0.0, FortunaConfig.get().Fortuna.acquisitionMagiculeCost);
        sendCondition(source, condition("galroro.debug.requirements.condition.magicule",
                magicule >= required, formatWhole(magicule), formatWhole(required)));
        sendCondition(source, uniqueCondition(player, FoxAblazeGameRules.FORTUNA_TRULY_UNIQUE,
                skillName, GalroRoSkills.FORTUNA.getId()));
        sendInfo(source, "galroro.debug.requirements.note.automatic");
    }

    private static void reportMammon(CommandSourceStack source, ServerPlayer player, Component skillName) {
        if (hasSkill(player, GalroRoSkills.MAMMON.get())) {
            sendAlreadyOwned(source, skillName);
            return;
        }
        sendCondition(source, condition("galroro.debug.requirements.condition.permanent_mastered",
                permanentMastered(player, UniqueSkills.GREED.get()),
                ((GreedSkill) UniqueSkills.GREED.get()).getColoredName()));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        sendCondition(source, condition("galroro.debug.requirements.condition.true_hero_or_demon_lord",
                isTrueDemonLordOrHero(existence)));
        // Spendable capacity is the attribute's base value minus its declared minimum, so
        // modifiers on the attribute are ignored. Example: base 300000, minimum 100 gives 299900.
        // A player without the attribute counts as 0.
        AttributeInstance maximumMagicule = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        double minimum = ((RangedAttribute) TensuraAttributes.MAX_MAGICULE.value()).getMinValue();
        double spendableCapacity = maximumMagicule == null
                ? 0.0 : Math.max(0.0, maximumMagicule.getBaseValue() - minimum);
        // Unlike the null checks in several other reports, this reads settings() directly.
        double required = Math.max(0.0, MammonConfig.settings().acquisitionMaximumMagiculeCost);
        sendCondition(source, condition(
                "galroro.debug.requirements.condition.maximum_magicule_capacity",
                spendableCapacity >= required, formatWhole(spendableCapacity), formatWhole(required)));
        sendCondition(source, uniqueCondition(player, FoxAblazeGameRules.MAMMON_TRULY_UNIQUE,
                skillName, GalroRoSkills.MAMMON.getId()));
        sendInfo(source, "galroro.debug.requirements.note.automatic");
    }

    private static void reportHellSniper(CommandSourceStack source, ServerPlayer player, Component skillName) {
        if (hasSkill(player, GalroRoSkills.HELL_SNIPER.get())) {
            sendAlreadyOwned(source, skillName);
            return;
        }
        sendCondition(source, condition("galroro.debug.requirements.condition.permanent_mastered",
                permanentMastered(player, UniqueSkills.SNIPER.get()),
                ((SniperSkill) UniqueSkills.SNIPER.get()).getColoredName()));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        sendCondition(source, condition("galroro.debug.requirements.condition.true_hero_or_demon_lord",
                isTrueDemonLordOrHero(existence)));
        AttributeInstance maximumMagicule = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        double minimum = ((RangedAttribute) TensuraAttributes.MAX_MAGICULE.value()).getMinValue();
        // Here the permanent capacity is the raw base value, not reduced by the minimum.
        double permanentCapacity = maximumMagicule == null
                ? 0.0 : Math.max(0.0, maximumMagicule.getBaseValue());
        HellSniperConfig.HellSniperSettings config = HellSniperConfig.settings();
        double requiredCapacity = Math.max(0.0, config.acquisitionRequiredMaximumMagicule);
        double capacityCost = Math.max(0.0, config.acquisitionMaximumMagiculeCost);
        double currentMagicule = existence == null ? 0.0 : Math.max(0.0, existence.getMagicule());
        // Current magicule is compared against the same required-maximum figure used for capacity.
        sendCondition(source, condition("galroro.debug.requirements.condition.magicule",
                currentMagicule >= requiredCapacity, formatWhole(currentMagicule),
                formatWhole(requiredCapacity)));
        // Passes only when the base value reaches the required capacity and the base minus the
        // minimum still covers the capacity cost. Example: base 600000, minimum 0, required
        // 500000, cost 200000 passes. The line displays only base and required, so a failure
        // caused by the cost is not visible in its numbers.
        sendCondition(source, condition(
                "galroro.debug.requirements.condition.max_magicule",
                permanentCapacity >= requiredCapacity
                        && maximumMagicule != null
                        && maximumMagicule.getBaseValue() - minimum >= capacityCost,
                formatWhole(permanentCapacity), formatWhole(requiredCapacity)));
        sendCondition(source, uniqueCondition(player, FoxAblazeGameRules.HELL_SNIPER_TRULY_UNIQUE,
                skillName, GalroRoSkills.HELL_SNIPER.getId()));
        sendInfo(source, "galroro.debug.requirements.note.automatic");
    }

    private static void reportVelgrynd(CommandSourceStack source, ServerPlayer player, Component skillName) {
        if (hasSkill(player, GalroRoSkills.VELGRYND.get())) {
            sendAlreadyOwned(source, skillName);
            return;
        }
        VelgryndConfig.VelgryndSettings config = VelgryndConfig.settings();
        // Shows whether automatic acquisition is switched on; the prerequisite lines below still
        // print when it is off.
        sendCondition(source, condition(
                "galroro.debug.requirements.condition.automatic_enabled",
                config.acquisitionEnabled));
        if (config.acquisitionRequiredSkills != null) {
            for (String value : config.acquisitionRequiredSkills) {
                // An entry that is null, fails to parse or is not registered is shown literally
                // through String.valueOf, so a typo appears in the output as written.
                ResourceLocation id = value == null ? null : ResourceLocation.tryParse(value);
                ManasSkill required = id == null ? null : SkillAPI.getSkillRegistry().get(id);
                Component name = required == null
                        ? Component.literal(String.valueOf(value))
                        : required.getChatDisplayName(false);
                // Velgrynd listed as its own prerequisite never counts as satisfied. Otherwise the
                // handler's prerequisite lookup decides, with the same mastery flag the
                // acquisition uses.
                boolean satisfied = required != GalroRoSkills.VELGRYND.get()
                        && VelgryndAcquisitionHandler.prerequisite(player, required,
                        config.acquisitionRequiresMastery).isPresent();
                sendCondition(source, condition(config.acquisitionRequiresMastery
                                ? "galroro.debug.requirements.condition.permanent_mastered"
                                : "galroro.debug.requirements.condition.permanent",
                        satisfied, name));
            }
        }

        AttributeInstance maximum = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        // If the attribute is not a RangedAttribute, the minimum is taken as 0.
        double minimum = TensuraAttributes.MAX_MAGICULE.value()
                instanceof RangedAttribute ranged ? ranged.getMinValue() : 0.0;
        double spendable = maximum == null
                ? 0.0 : Math.max(0.0, maximum.getBaseValue() - minimum);
        double cost = VelgryndSkill.acquisitionMagiculeCost();
        // The finiteness check makes a NaN or infinite spendable value fail instead of passing the
        // comparison.
        sendCondition(source, condition(
                "galroro.debug.requirements.condition.maximum_magicule_capacity",
                maximum != null && Double.isFinite(spendable) && spendable >= cost,
                formatWhole(spendable), formatWhole(cost)));
        // The automatic note is shown only when acquisition is enabled.
        if (config.acquisitionEnabled) {
            sendInfo(source, "galroro.debug.requirements.note.automatic");
        }
    }

    private static void reportAzathoth(CommandSourceStack source, ServerPlayer player, Component skillName) {
        if (hasSkill(player, GalroRoSkills.AZATHOTH.get())) {
            sendAlreadyOwned(source, skillName);
            return;
        }
        AzathothConfig.Settings config = AzathothConfig.settings();
        // Reported as enabled only when the flag is on and the required-skill list is non-null and
        // non-empty.
        sendCondition(source, condition(
                "galroro.debug.requirements.condition.automatic_enabled",
                config.acquisitionEnabled && config.acquisitionRequiredSkills != null
                        && !config.acquisitionRequiredSkills.isEmpty()));
        if (config.acquisitionRequiredSkills != null) {
            for (String value : config.acquisitionRequiredSkills) {
                ResourceLocation id = value == null ? null : ResourceLocation.tryParse(value);
                ManasSkill required = id == null ? null : SkillAPI.getSkillRegistry().get(id);
                // Matching is done by the acquisition handler with the raw id, which may be null
                // for an unparseable entry, so the report follows the handler's rules.
                Optional<ManasSkillInstance> matched = AzathothAcquisitionHandler.requiredSkill(
                        player, id, config.acquisitionRequiresMastery);
                Component name = required == null
                        ? Component.literal(String.valueOf(value)) : required.getChatDisplayName(false);
                // Raphael also counts when evolved into Ciel, so both names are shown
                if (GalroRoSkills.RAPHAEL.getId().equals(id)) {
                    name = Component.empty().append(name).append(" / ")
                            .append(GalroRoSkills.CIEL.get()
                                    .getChatDisplayName(false));
                }
                // Azathoth listed among its own requirements never satisfies that line.
                boolean satisfied = required != GalroRoSkills.AZATHOTH.get()
                        && matched.isPresent();
                sendCondition(source, condition(config.acquisitionRequiresMastery
                                ? "galroro.debug.requirements.condition.permanent_mastered"
                                : "galroro.debug.requirements.condition.permanent",
                        satisfied, name));
            }
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double magicule = existence == null ? 0.0 : existence.getMagicule();
        // The cost is not clamped. A negative or non-finite cost makes the line fail. Example:
        // magicule 800000 with cost 600000 passes; the same magicule with cost -1 fails.
        double cost = config.acquisitionMagiculeCost;
        sendCondition(source, condition("galroro.debug.requirements.condition.magicule",
                existence != null && Double.isFinite(magicule) && Double.isFinite(cost)
                        && cost >= 0.0 && magicule >= cost,
                formatWhole(magicule), formatWhole(cost)));
        if (config.acquisitionEnabled) {
            sendInfo(source, "galroro.debug.requirements.note.automatic");
        }
    }

    private static void reportYogSothoth(
            CommandSourceStack source,
            ServerPlayer player,
            Component skillName) {
        // If Yog-Sothoth is not available, nothing is printed after the header that report already
        // sent.
        Optional<YogSothothSkill> optionalYog = GalroRoSkills.yogSothoth();
        if (optionalYog.isEmpty()) return;
        ManasSkill yog = optionalYog.get();
        if (hasSkill(player, yog)) {
            sendAlreadyOwned(source, skillName);
            return;
        }
        // Four fixed prerequisites are checked. An unregistered id is shown by its raw string, and
        // permanentMastered with a null skill is false, so that line is red.
        for (ResourceLocation prerequisite : List.of(
                YogSothothSkill.INFINITY_PRISON,
                YogSothothSkill.ABSOLUTE_SEVERANCE,
                YogSothothSkill.USURPER,
                YogSothothSkill.TIME_TRAVELER)) {
            ManasSkill requiredSkill = SkillAPI.getSkillRegistry().get(prerequisite);
            Component requiredName = requiredSkill == null
                    ? Component.literal(prerequisite.toString())
                    : requiredSkill.getChatDisplayName(false);
            sendCondition(source, condition(
                    "galroro.debug.requirements.condition.permanent_mastered",
                    permanentMastered(player, requiredSkill), requiredName));
        }

        // The minimum falls back to 0 when the attribute is not a RangedAttribute.
        AttributeInstance maximumMagicule = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        double minimum = TensuraAttributes.MAX_MAGICULE.value()
                instanceof RangedAttribute ranged ? ranged.getMinValue() : 0.0;
        double permanentCapacity = maximumMagicule == null
                ? 0.0 : Math.max(0.0, maximumMagicule.getBaseValue());
        double requiredCapacity = YogSothothSkill.acquisitionMagiculeCost();
        // The test uses base minus minimum, but the line displays the raw base. Example: base
        // 1000000, minimum 100, cost 1000000 shows 1000000 against 1000000 yet fails.
        sendCondition(source, condition(
                "galroro.debug.requirements.condition.max_magicule",
                maximumMagicule != null
                        && permanentCapacity - minimum >= requiredCapacity,
                formatWhole(permanentCapacity), formatWhole(requiredCapacity)));
        // Uniqueness is keyed on the skill's registry name taken from the instance.
        sendCondition(source, uniqueCondition(
                player,
                FoxAblazeGameRules.YOG_SOTHOTH_TRULY_UNIQUE,
                skillName,
                yog.getRegistryName()));
        sendInfo(source, "galroro.debug.requirements.note.yog_sothoth_manual");
    }

    /**
     * A new mutable copy is made on each call because the List.of constant rejects add.
     */
    private static List<String> availableSkills() {
        List<String> skills = new ArrayList<>(BASE_SKILLS);
        if (GalroRoSkills.yogSothothHolder().isPresent()) {
            skills.add("yog_sothoth");
        }
        return skills;
    }

    /**
     * Any instance counts, including temporary ones and sub-instances; a null skill is never
     * owned.
     */
    private static boolean hasSkill(ServerPlayer player, ManasSkill skill) {
        return skill != null && SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent();
    }

    /**
     * Excludes temporary skills and sub-instances but does not require mastery.
     */
    private static boolean permanent(ServerPlayer player, ManasSkill skill) {
        return skill != null && SkillAPI.getSkillsFrom(player).getSkill(skill)
                .filter(instance -> !instance.isTemporarySkill() && !instance.isSubInstance())
                .isPresent();
    }

    /**
     * Strictest check: permanent, not a sub-instance and mastered by this player.
     */
    private static boolean permanentMastered(ServerPlayer player, ManasSkill skill) {
        return skill != null && SkillAPI.getSkillsFrom(player).getSkill(skill)
                .filter(instance -> !instance.isTemporarySkill() && !instance.isSubInstance())
                .filter(instance -> instance.isMastered(player))
                .isPresent();
    }

    /**
     * Excludes temporary skills but, unlike permanentMastered, accepts sub-instances.
     */
    private static boolean nonTemporaryMastered(ServerPlayer player, ManasSkill skill) {
        return skill != null && SkillAPI.getSkillsFrom(player).getSkill(skill)
                .filter(instance -> !instance.isTemporarySkill())
                .filter(instance -> instance.isMastered(player))
                .isPresent();
    }

    /**
     * Mastery is decided by SkillUtils; a null skill is treated as not mastered.
     */
    private static boolean mastered(ServerPlayer player, ManasSkill skill) {
        return skill != null && SkillUtils.isSkillMastered(player, skill);
    }

    /**
     * This includes the egg and seed stages, so it is broader than isTrueDemonLordOrHero. The
     * Raphael and Beelzebub fusions use it too, so they check what this report shows.
     */
    public static boolean isSpecialRace(IExistence existence) {
        return existence != null && (existence.isHeroEgg() || existence.isTrueHero()
                || existence.isDemonLordSeed() || existence.isTrueDemonLord());
    }

    /**
     * Only the full True Demon Lord or True Hero states pass; the egg and seed stages do not.
     */
    private static boolean isTrueDemonLordOrHero(IExistence existence) {
        return existence != null && (existence.isTrueDemonLord() || existence.isTrueHero());
    }

    /**
     * Matches on registry path only, ignoring the namespace. A mastered skill whose path contains
     * "wind" and also "manipulation" or "domination", such as "wind_manipulation", passes;
     * "windstorm" does not.
     */
    private static boolean hasMasteredWindSkill(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream().anyMatch(instance -> {
            if (!instance.isMastered(player)) return false;
            ResourceLocation id = instance.getSkill().getRegistryName();
            if (id == null) return false;
            // Lowercasing with Locale.ROOT keeps the substring match independent of the server's
            // default locale.
            String path = id.getPath().toLowerCase(Locale.ROOT);
            return path.contains("wind")
                    && (path.contains("manipulation") || path.contains("domination"));
        });
    }

    /**
     * Returns false without a server or when the advancement is not loaded, so only the persistent
     * tag can satisfy the condition then.
     */
    private static boolean hasEndDragonAdvancement(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return false;
        AdvancementHolder advancement = server.getAdvancements().get(END_DRAGON_ADVANCEMENT);
        return advancement != null
                && player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    /**
     * Builds the truly-unique line. A null or disabled game rule shows a green "disabled" line.
     * Otherwise the world's unique storage is searched for an owner of any of the given ids. No
     * owner is green "free", the player themself is green "self", and anyone else is red "taken"
     * with that owner's UUID.
     */
    private static Condition uniqueCondition(
            ServerPlayer player, GameRules.Key<GameRules.BooleanValue> rule,
            Component skillName, ResourceLocation... skillIds) {
        if (rule == null || !player.level().getGameRules().getBoolean(rule)) {
            return condition("galroro.debug.requirements.condition.unique.disabled",
                    true, skillName);
        }
        // Unique ownership is stored on the overworld, so it is shared across all dimensions.
        ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(player.getServer().overworld());
        UUID owner = null;
        // Ids are tried in the order given and the first one with a non-null owner wins; for
        // Raphael and Ciel, a Raphael owner is reported before a Ciel owner.
        for (ResourceLocation skillId : skillIds) {
            if (skillId != null && unique.hasSkill(skillId)) {
                UUID candidate = unique.getOwner(skillId);
                if (candidate != null) {
                    owner = candidate;
                    break;
                }
            }
        }
        if (owner == null) {
            return condition("galroro.debug.requirements.condition.unique.free",
                    true, skillName);
        }
        if (owner.equals(player.getUUID())) {
            return condition("galroro.debug.requirements.condition.unique.self",
                    true, skillName);
        }
        return condition("galroro.debug.requirements.condition.unique.taken",
                false, skillName, owner.toString());
    }

    /**
     * The name must match a translation key; for example "hell_sniper" becomes
     * "galroro.skill.hell_sniper".
     */
    private static Component skillName(String path) {
        return Component.translatable("galroro.skill." + path);
    }

    private static Condition condition(String key, boolean complete, Object... args) {
        return new Condition(key, complete, args);
    }

    /**
     * Passing false to sendSuccess keeps the message from being broadcast to other operators; the
     * same applies to every send helper below.
     */
    private static void sendHeader(CommandSourceStack source, Component skillName, ServerPlayer player) {
        source.sendSuccess(() -> Component.translatable(
                "galroro.debug.requirements.header", skillName, player.getDisplayName())
                .withStyle(ChatFormatting.GOLD), false);
    }

    private static void sendAlreadyOwned(CommandSourceStack source, Component skillName) {
        source.sendSuccess(() -> Component.translatable(
                "galroro.debug.requirements.already_owned", skillName)
                .withStyle(ChatFormatting.GREEN), false);
    }

    /**
     * The condition's own translated text is nested as the argument of a complete or missing line
     * template, then colored green or red to match.
     */
    private static void sendCondition(CommandSourceStack source, Condition condition) {
        String lineKey = condition.complete
                ? "galroro.debug.requirements.line.complete"
                : "galroro.debug.requirements.line.missing";
        source.sendSuccess(() -> Component.translatable(
                lineKey, Component.translatable(condition.key, condition.args))
                .withStyle(condition.complete ? ChatFormatting.GREEN : ChatFormatting.RED), false);
    }

    /**
     * Notes are yellow so they stand apart from the green and red condition lines.
     */
    private static void sendInfo(CommandSourceStack source, String key) {
        source.sendSuccess(() -> Component.translatable(key).withStyle(ChatFormatting.YELLOW), false);
    }

    /**
     * Negative values display as 0 and the rest are rounded to whole numbers, so 399999.6 shows as
     * "400000" even though it fails a 400000 check.
     */
    private static String formatWhole(double value) {
        return String.format(Locale.ROOT, "%.0f", Math.max(0.0, value));
    }

    /**
     * Shows two decimals, so 30 becomes "30.00"; negatives display as 0.
     */
    private static String formatPercent(double value) {
        return String.format(Locale.ROOT, "%.2f", Math.max(0.0, value));
    }

    /**
     * The args are passed straight to Component.translatable as format arguments for the
     * condition's key.
     */
    private record Condition(String key, boolean complete, Object[] args) {
    }
}
