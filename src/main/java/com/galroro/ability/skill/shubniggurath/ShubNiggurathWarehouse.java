/*
 * Runs the server side of a skill-id archive kept in the Shub-Niggurath skill instance's NBT tag.
 * From that archive the owner can copy a skill to themselves, synthesize a new skill from two
 * archived ones using configured recipes, or gift a skill to an eligible target in two steps
 * (prepare, then execute). openWarehouse and handleWarehouseAction are the network entry points.
 * Both normalize legacy state and archive newly mastered skills before acting. A pending gift
 * lives in three tag keys plus mode 1 on one Shub ability slot. Each operation has its own
 * cooldown, stored as an absolute overworld game-time tick.
 */
package com.galroro.ability.skill.shubniggurath;

import com.galroro.GalroRoMod;
import com.galroro.ability.skill.ciel.CielPassiveHandler;
import com.galroro.config.ShubNiggurathConfig;
import com.galroro.network.OpenShubWarehousePayload;
import com.galroro.network.RequestShubWarehouseActionPayload;
import com.galroro.registry.GalroRoSkills;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class ShubNiggurathWarehouse {
    /**
     * Tag key for a ListTag of skill id strings; writeArchivedSkills always stores it sorted by
     * string form.
     */
    public static final String ARCHIVE_TAG = "ShubNiggurathSkillArchive";

    /**
     * These three keys hold the prepared skill id and the preset and slot index it was armed on;
     * prepareGift writes all three, and clearPendingGiftState removes all three.
     */
    private static final String PENDING_GIFT_SKILL = "ShubPendingGiftSkill";
    private static final String PENDING_GIFT_PRESET = "ShubPendingGiftPreset";
    private static final String PENDING_GIFT_SLOT = "ShubPendingGiftSlot";
    /**
     * Cooldown keys store the absolute game tick at which each operation becomes usable again, not
     * a remaining duration.
     */
    private static final String SYNTHESIS_COOLDOWN_END = "ShubSynthesisCooldownEnd";
    private static final String COPY_COOLDOWN_END = "ShubCopyCooldownEnd";
    private static final String GIFT_COOLDOWN_END = "ShubGiftCooldownEnd";
    /**
     * Once this flag is set, the legacy cooldown list is never read again for this instance, so
     * the migration runs at most once.
     */
    private static final String COOLDOWN_MIGRATED = "ShubCooldownMigratedV2";

    /**
     * The class only has static members, so it is never instantiated.
     */
    private ShubNiggurathWarehouse() {
    }

    /**
     * findRecipe treats the first and second inputs as an unordered pair.
     */
    public record CreationRecipe(ResourceLocation first, ResourceLocation second, ResourceLocation result) {
    }

    /**
     * Bundles the ability storage with the preset and slot indices so callers can change the
     * slot's mode and then sync the storage.
     */
    private record ActiveSlot(IAbility ability, int preset, int slot, AbilitySlot abilitySlot) {
    }

    /**
     * Records one ability-slot binding from before synthesis, so restoreSynthesisState can put a
     * consumed material back into the slot it occupied.
     */
    private record SkillSlotSnapshot(int preset, int slot, ManasSkill skill, int mode) {
    }

    /**
     * Only adds ids and never removes them. Ultimate skills are archived only while ultimate
     * gifting is unlocked; otherwise only intrinsic, common and extra skills qualify.
     */
    public static void archiveMasteredSkills(ManasSkillInstance shub, LivingEntity owner) {
        Set<ResourceLocation> archived = readArchivedSkills(shub);
        boolean ultimateGiftingUnlocked = canGiftUltimateSkills(shub, owner);
        boolean changed = false;
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
            // Skills with negative mastery and temporary skills are skipped, so they never enter
            // the archive through this path.
            if (learned.getMastery() < 0 || learned.isTemporarySkill()) {
                continue;
            }
            ResourceLocation id = learned.getSkillId();
            ManasSkill skill = lookup(id);
            if (id != null
                && (isWarehouseEligibleSkill(skill) || ultimateGiftingUnlocked && isGiftableUltimateSkill(skill))) {
                // Set.add returns false for an id already present, so changed becomes true only
                // when a new id is added.
                changed |= archived.add(id);
            }
        }
        // Rewriting and marking dirty only on change avoids a storage sync on every warehouse open
        // when nothing new was learned.
        if (changed) {
            writeArchivedSkills(shub, archived);
            SkillAPI.getSkillsFrom(owner).markDirty();
        }
    }

    /**
     * Unlike archiveMasteredSkills, this ignores whether ultimate gifting is unlocked; any
     * archivable id is stored. It marks only the Shub instance dirty, not the owner's skill
     * storage.
     */
    public static void archiveSkills(ManasSkillInstance shub, Collection<ResourceLocation> skills) {
        Set<ResourceLocation> archived = readArchivedSkills(shub);
        boolean changed = false;
        for (ResourceLocation id : skills) {
            if (id != null && isArchivableSkill(lookup(id))) {
                changed |= archived.add(id);
            }
        }
        if (changed) {
            writeArchivedSkills(shub, archived);
        }
    }

    /**
     * The read also repairs the stored list. Unparseable ids, ids that are no longer registered or
     * archivable, and duplicates are dropped, and the cleaned list is written back. For example, a
     * list holding the same valid id twice reads as one entry and is rewritten with one entry.
     */
    public static Set<ResourceLocation> readArchivedSkills(ManasSkillInstance shub) {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        // getOrCreateTag means even a read creates the tag. getList returns an empty list when the
        // key is missing or holds another type.
        ListTag list = shub.getOrCreateTag().getList(ARCHIVE_TAG, Tag.TAG_STRING);
        boolean changed = false;
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
            if (id == null || !isArchivableSkill(lookup(id))) {
                changed = true;
                continue;
            }
            // LinkedHashSet keeps the first occurrence in stored order; a repeated id only flags
            // the list for rewriting.
            if (!result.add(id)) {
                changed = true;
            }
        }
        // Because of this, callers that only read the archive can still mark the instance dirty
        // when the stored data was stale.
        if (changed) {
            writeArchivedSkills(shub, result);
        }
        return result;
    }

    /**
     * Replaces the whole list. Sorting by string form keeps the stored order deterministic no
     * matter which set implementation the caller passes.
     */
    private static void writeArchivedSkills(ManasSkillInstance shub, Collection<ResourceLocation> skills) {
        ListTag list = new ListTag();
        skills.stream()
            .sorted(Comparator.comparing(ResourceLocation::toString))
            .forEach(id -> list.add(StringTag.valueOf(id.toString())));
        shub.getOrCreateTag().put(ARCHIVE_TAG, list);
        shub.markDirty();
    }

    /**
     * Parses "first+second=result" entries from config on every call, with no caching, so each
     * caller re-parses and re-logs warnings for bad entries. A null config list yields no recipes.
     */
    public static List<CreationRecipe> getConfiguredRecipes() {
        List<CreationRecipe> recipes = new ArrayList<>();
        List<String> configured = ShubNiggurathConfig.get().ShubNiggurath.creationRecipes;
        if (configured == null) {
            return recipes;
        }
        for (String raw : configured) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            // The split limit of 2 makes only the first '=' the separator. For example, "a:x + b:y
            // = c:z" gives inputs "a:x + b:y" and output "c:z"; the inputs then split at the first
            // '+' into "a:x " and " b:y", which are trimmed below.
            String[] outputSplit = raw.trim().split("=", 2);
            // With no '=' this becomes an empty array, so the single length check below rejects
            // both a missing '=' and a missing '+'.
            String[] inputSplit = outputSplit.length == 2 ? outputSplit[0].split("\\+", 2) : new String[0];
            if (outputSplit.length != 2 || inputSplit.length != 2) {
                warnInvalidRecipe(raw);
                continue;
            }
            ResourceLocation first = ResourceLocation.tryParse(inputSplit[0].trim());
            ResourceLocation second = ResourceLocation.tryParse(inputSplit[1].trim());
            ResourceLocation result = ResourceLocation.tryParse(outputSplit[1].trim());
            // Ids that fail to parse are logged as invalid. Ids that parse but are unregistered or
            // outside the intrinsic, common and extra tiers fail the eligibility lookup and are
            // logged as disallowed.
            if (first == null || second == null || result == null) {
                warnInvalidRecipe(raw);
            } else if (isWarehouseEligibleSkill(lookup(first))
                && isWarehouseEligibleSkill(lookup(second))
                && isWarehouseEligibleSkill(lookup(result))) {
                recipes.add(new CreationRecipe(first, second, result));
            } else {
                warnDisallowedRecipe(raw);
            }
        }
        return recipes;
    }

    private static void warnInvalidRecipe(String recipe) {
        GalroRoMod.LOGGER.warn("[Shub-Niggurath] Ignoring invalid creation recipe: {}", recipe);
    }

    private static void warnDisallowedRecipe(String recipe) {
        GalroRoMod.LOGGER.warn(
            "[Shub-Niggurath] Ignoring creation recipe containing a skill outside the warehouse tiers: {}",
            recipe);
    }

    /**
     * Migration runs first so cooldowns and slot modes are normalized before anything else reads
     * them. The requested slot's mode is then forced back to 0 when that slot holds
     * Shub-Niggurath.
     */
    public static void openWarehouse(ServerPlayer player, ManasSkillInstance shub, int abilitySlot) {
        migrateLegacyState(player, shub);
        archiveMasteredSkills(shub, player);
        ActiveSlot activeSlot = getActiveShubSlot(player, abilitySlot);
        if (activeSlot != null && activeSlot.abilitySlot().getMode() != 0) {
            activeSlot.abilitySlot().setMode(0);
            syncAbility(player, activeSlot.ability());
        }

        boolean ultimateGiftingUnlocked = canGiftUltimateSkills(shub, player);
        // Archived ids are filtered again by current eligibility. Archived ultimate skills stay in
        // storage but are hidden while ultimate gifting is locked.
        List<ResourceLocation> visibleSkills = readArchivedSkills(shub).stream()
            .filter(id -> isWarehouseEligibleSkill(lookup(id))
                || ultimateGiftingUnlocked && isGiftableUltimateSkill(lookup(id)))
            .sorted(Comparator.comparing(ResourceLocation::toString))
            .toList();
        // The subset that passes the giftable-ultimate check is sent as its own list alongside the
        // full visible list.
        List<ResourceLocation> giftOnlySkills = visibleSkills.stream()
            .filter(id -> isGiftableUltimateSkill(lookup(id)))
            .toList();
        // The same three-way eligibility check from getConfiguredRecipes is repeated before the
        // entries are converted to payload records.
        List<OpenShubWarehousePayload.RecipeEntry> recipes = getConfiguredRecipes().stream()
            .filter(recipe -> isWarehouseEligibleSkill(lookup(recipe.first()))
                && isWarehouseEligibleSkill(lookup(recipe.second()))
                && isWarehouseEligibleSkill(lookup(recipe.result())))
            .map(recipe -> new OpenShubWarehousePayload.RecipeEntry(
            recipe.first(), recipe.second(), recipe.result()))
            .toList();
        NetworkManager.sendToPlayer(player,
            new OpenShubWarehousePayload(0, abilitySlot, visibleSkills, giftOnlySkills, recipes));
    }

    /**
     * A missing Shub skill or a null primary id returns without a message. Other refusals show an
     * action-bar message. Every later path first resets the requested slot's mode to 0 and
     * archives newly mastered skills, even when the action code is unknown and nothing else
     * happens.
     */
    public static void handleWarehouseAction(ServerPlayer player, int action, int abilitySlot,
                                             ResourceLocation primary, ResourceLocation secondary) {
        Optional<ManasSkillInstance> shubOptional = SkillAPI.getSkillsFrom(player)
            .getSkill(GalroRoSkills.SHUB_NIGGURATH.get());
        if (shubOptional.isEmpty() || primary == null) {
            return;
        }
        ManasSkillInstance shub = shubOptional.get();
        if (!player.isAlive() || player.isSpectator() || !shub.canInteractSkill(player)) {
            fail(player, "tensura.ability.activation_failed");
            return;
        }

        migrateLegacyState(player, shub);
        // Only the active preset is searched, so a slot index from another preset resolves to null
        // and the request fails.
        ActiveSlot activeSlot = getActiveShubSlot(player, abilitySlot);
        if (activeSlot == null) {
            fail(player, "tensura.ability.activation_failed");
            return;
        }
        if (activeSlot.abilitySlot().getMode() != 0) {
            activeSlot.abilitySlot().setMode(0);
            syncAbility(player, activeSlot.ability());
        }
        // Archiving before dispatch lets a skill mastered since the last open count as archived in
        // the action's containment checks.
        archiveMasteredSkills(shub, player);
        switch (action) {
            case RequestShubWarehouseActionPayload.ACTION_COPY_SELF ->
                copyToSelf(player, shub, primary);
            case RequestShubWarehouseActionPayload.ACTION_SYNTHESIZE ->
                synthesizeInformation(player, shub, primary, secondary, abilitySlot);
            case RequestShubWarehouseActionPayload.ACTION_PREPARE_GIFT ->
                prepareGift(player, shub, primary, activeSlot);
            default -> {
            }
        }
    }

    /**
     * Checks run in this order: distinct inputs, cooldown, both inputs archived, a matching recipe
     * with eligible tiers, result not archived, EP available, materials learned, and result not
     * already learned. Nothing is modified until all of them pass.
     */
    private static void synthesizeInformation(ServerPlayer player, ManasSkillInstance shub,
                                              ResourceLocation first, ResourceLocation second, int abilitySlot) {
        // A null secondary returns silently, unlike the other refusals, which show a message.
        if (second == null) {
            return;
        }
        if (first.equals(second)) {
            fail(player, "galroro.skill.shub_niggurath.create.missing_information");
            return;
        }
        if (isOperationOnCooldown(player, shub, SYNTHESIS_COOLDOWN_END)) {
            fail(player, "galroro.skill.shub_niggurath.warehouse.cooldown");
            return;
        }
        Set<ResourceLocation> archived = readArchivedSkills(shub);
        if (!archived.contains(first) || !archived.contains(second)) {
            fail(player, "galroro.skill.shub_niggurath.create.missing_information");
            return;
        }
        CreationRecipe recipe = findRecipe(first, second);
        if (recipe == null || !isWarehouseEligibleSkill(lookup(first))
            || !isWarehouseEligibleSkill(lookup(second))
            || !isWarehouseEligibleSkill(lookup(recipe.result()))) {
            fail(player, "galroro.skill.shub_niggurath.create.missing_information");
            return;
        }
        if (archived.contains(recipe.result())) {
            fail(player, "galroro.skill.shub_niggurath.create.already_archived");
            return;
        }

        // configuredPercent clamps the config value into 0..100; for example 150 becomes 100 and
        // -5 becomes 0.
        double epCost = configuredPercent(ShubNiggurathConfig.get().ShubNiggurath.synthesisPermanentEpCostPercent);
        // This only requires base max EP above zero; the cost is a fraction of max EP, so there is
        // no fixed amount to compare against.
        if (!canConsumePermanentEp(player, epCost)) {
            fail(player, "galroro.skill.shub_niggurath.create.insufficient_ep", epCost);
            return;
        }
        Optional<ManasSkillInstance> firstInstance = SkillAPI.getSkillsFrom(player).getSkill(first);
        Optional<ManasSkillInstance> secondInstance = SkillAPI.getSkillsFrom(player).getSkill(second);
        // Materials must be learned, non-temporary and have non-negative mastery, the same bar
        // archiveMasteredSkills uses.
        if (firstInstance.isEmpty() || secondInstance.isEmpty()
            || firstInstance.get().isTemporarySkill() || secondInstance.get().isTemporarySkill()
            || firstInstance.get().getMastery() < 0 || secondInstance.get().getMastery() < 0) {
            fail(player, "galroro.skill.shub_niggurath.create.missing_materials");
            return;
        }
        ManasSkill resultSkill = lookup(recipe.result());
        // The result must be intrinsic, common or extra and not already learned in any form,
        // including a temporary instance.
        if (!isReplicableSkill(resultSkill) || SkillAPI.getSkillsFrom(player).getSkill(resultSkill).isPresent()) {
            fail(player, "galroro.skill.shub_niggurath.create.already_archived");
            return;
        }

        // Copies of both material instances and their slot bindings are taken before anything is
        // forgotten, so a later failure can put them back.
        ManasSkillInstance firstSnapshot = copyInstance(firstInstance.get());
        ManasSkillInstance secondSnapshot = copyInstance(secondInstance.get());
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        List<SkillSlotSnapshot> slotSnapshots = snapshotMaterialSlots(ability, first, second);
        boolean consumeMaterials = ShubNiggurathConfig.get().ShubNiggurath.synthesisConsumesMaterials;
        // Each forget is verified by querying the skill again. If it is still present, the removal
        // was refused, so the prior state is restored and the operation aborts before the second
        // material is touched.
        if (consumeMaterials) {
            SkillAPI.getSkillsFrom(player).forgetSkill(first);
            if (SkillAPI.getSkillsFrom(player).getSkill(first).isPresent()) {
                restoreSynthesisState(player, firstSnapshot, secondSnapshot, slotSnapshots);
                fail(player, "galroro.skill.shub_niggurath.create.failed");
                return;
            }
            SkillAPI.getSkillsFrom(player).forgetSkill(second);
            if (SkillAPI.getSkillsFrom(player).getSkill(second).isPresent()) {
                restoreSynthesisState(player, firstSnapshot, secondSnapshot, slotSnapshots);
                fail(player, "galroro.skill.shub_niggurath.create.failed");
                return;
            }
        }
        // If the grant fails after the materials were consumed, they and their slot bindings are
        // restored, so a failed synthesis costs nothing.
        if (!grantReplicatedSkill(player, resultSkill)) {
            if (consumeMaterials) {
                restoreSynthesisState(player, firstSnapshot, secondSnapshot, slotSnapshots);
            }
            fail(player, "galroro.skill.shub_niggurath.create.failed");
            return;
        }

        // Costs, archiving of the result and the cooldown (with its mastery point) are applied
        // only after the new skill was granted.
        consumePermanentEp(player, epCost);
        archiveSkills(shub, List.of(recipe.result()));
        completeOperation(player, shub, SYNTHESIS_COOLDOWN_END,
            ShubNiggurathConfig.get().ShubNiggurath.creationCooldownSeconds);
        player.sendSystemMessage(Component.translatable(
            "galroro.skill.shub_niggurath.create.success",
            displayName(lookup(recipe.result()))).withStyle(ChatFormatting.GOLD));
        if (consumeMaterials) {
            player.sendSystemMessage(Component.translatable(
                "galroro.skill.shub_niggurath.create.materials_consumed")
                .withStyle(ChatFormatting.DARK_RED));
        }
        playSuccess(player);
        // Reopening sends the client a refreshed list that now includes the synthesized result.
        openWarehouse(player, shub, abilitySlot);
    }

    /**
     * Matches the pair in either order. When several configured recipes share a pair, the first
     * one in config order wins.
     */
    private static CreationRecipe findRecipe(ResourceLocation first, ResourceLocation second) {
        return getConfiguredRecipes().stream()
            .filter(recipe -> recipe.first().equals(first) && recipe.second().equals(second)
                || recipe.first().equals(second) && recipe.second().equals(first))
            .findFirst()
            .orElse(null);
    }

    /**
     * The grant fails if the archived skill is not replicable (for example, an archived ultimate
     * skill) or the player already has a permanent instance. A temporary instance is made
     * permanent and counts as success.
     */
    private static void copyToSelf(ServerPlayer player, ManasSkillInstance shub, ResourceLocation skillId) {
        if (isOperationOnCooldown(player, shub, COPY_COOLDOWN_END)) {
            fail(player, "galroro.skill.shub_niggurath.warehouse.cooldown");
            return;
        }
        if (!readArchivedSkills(shub).contains(skillId)) {
            fail(player, "galroro.skill.shub_niggurath.copy.not_archived");
            return;
        }
        ManasSkill skill = lookup(skillId);
        double epCost = configuredPercent(ShubNiggurathConfig.get().ShubNiggurath.copyPermanentEpCostPercent);
        if (!canConsumePermanentEp(player, epCost)) {
            fail(player, "galroro.skill.shub_niggurath.copy.insufficient_ep", epCost);
            return;
        }
        // EP is checked before the grant but consumed only after it succeeds, so a failed grant
        // takes no EP and starts no cooldown.
        if (!grantReplicatedSkill(player, skill)) {
            fail(player, "galroro.skill.shub_niggurath.copy.failed");
            return;
        }

        consumePermanentEp(player, epCost);
        completeOperation(player, shub, COPY_COOLDOWN_END,
            ShubNiggurathConfig.get().ShubNiggurath.copyCooldownSeconds);
        player.sendSystemMessage(Component.translatable(
            "galroro.skill.shub_niggurath.copy.success",
            displayName(skill)).withStyle(ChatFormatting.GOLD));
        playSuccess(player);
    }

    /**
     * Validates the skill and cooldown, then cancels any earlier pending gift; that cancel resets
     * every Shub slot in every preset to mode 0. Only then is the new gift stored and the chosen
     * slot armed.
     */
    private static void prepareGift(ServerPlayer player, ManasSkillInstance shub,
                                    ResourceLocation skillId, ActiveSlot currentSlot) {
        if (isOperationOnCooldown(player, shub, GIFT_COOLDOWN_END)) {
            fail(player, "galroro.skill.shub_niggurath.warehouse.cooldown");
            return;
        }
        ManasSkill skill = lookup(skillId);
        if (!readArchivedSkills(shub).contains(skillId)) {
            fail(player, "galroro.skill.shub_niggurath.copy.failed");
            return;
        }
        // Checked before isGiftableSkill, so a locked ultimate skill gets its own message instead
        // of the generic copy failure.
        if (isUltimateSkill(skill) && !canGiftUltimateSkills(shub, player)) {
            fail(player, "galroro.skill.shub_niggurath.gift.ultimate.requires_mastery");
            return;
        }
        if (!isGiftableSkill(shub, player, skill)) {
            fail(player, "galroro.skill.shub_niggurath.copy.failed");
            return;
        }
        cancelPendingGift(player, shub, true);
        // The slot is looked up again after cancelPendingGift. If Shub-Niggurath is no longer in
        // that slot of the active preset, nothing is stored.
        ActiveSlot refreshed = getActiveShubSlot(player, currentSlot.slot());
        if (refreshed == null) {
            fail(player, "tensura.ability.activation_failed");
            return;
        }
        CompoundTag tag = shub.getOrCreateTag();
        tag.putString(PENDING_GIFT_SKILL, skillId.toString());
        tag.putInt(PENDING_GIFT_PRESET, refreshed.preset());
        tag.putInt(PENDING_GIFT_SLOT, refreshed.slot());
        // Mode 1 marks the armed slot. executePendingGift requires it, and migrateLegacyState
        // preserves it only on the recorded slot.
        refreshed.abilitySlot().setMode(1);
        syncSkillAndAbility(player, shub, refreshed.ability());
        String preparedKey = isUltimateSkill(skill)
            ? "galroro.skill.shub_niggurath.gift.ultimate.prepared"
            : "galroro.skill.shub_niggurath.gift.prepared";
        // The boolean true sends the message to the action bar rather than chat, matching the fail
        // helpers.
        player.displayClientMessage(Component.translatable(preparedKey, displayName(skill))
            .withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * keyNumber is treated as a slot index in the active preset and must match the stored preset
     * and slot with mode 1. The pending skill is then revalidated and a target is taken from what
     * the player is looking at within range.
     */
    public static void executePendingGift(ServerPlayer player, ManasSkillInstance shub, int keyNumber) {
        if (isOperationOnCooldown(player, shub, GIFT_COOLDOWN_END)) {
            fail(player, "galroro.skill.shub_niggurath.warehouse.cooldown");
            return;
        }
        // getTag is used instead of getOrCreateTag, so probing for a pending gift never creates a
        // tag.
        CompoundTag tag = shub.getTag();
        if (tag == null || !tag.contains(PENDING_GIFT_SKILL)) {
            return;
        }
        int preset = tag.getInt(PENDING_GIFT_PRESET);
        int slot = tag.getInt(PENDING_GIFT_SLOT);
        ActiveSlot activeSlot = getActiveShubSlot(player, keyNumber);
        // A wrong slot leaves the pending gift in place, so the player can still trigger it from
        // the correct slot.
        if (activeSlot == null || activeSlot.preset() != preset || activeSlot.slot() != slot
            || activeSlot.abilitySlot().getMode() != 1) {
            fail(player, "galroro.skill.shub_niggurath.gift.wrong_slot");
            return;
        }

        ResourceLocation skillId = ResourceLocation.tryParse(tag.getString(PENDING_GIFT_SKILL));
        ManasSkill skill = lookup(skillId);
        // An id that no longer parses, was dropped from the archive, or is no longer giftable
        // cancels the pending gift entirely.
        if (skillId == null || !readArchivedSkills(shub).contains(skillId)
            || !isGiftableSkill(shub, player, skill)) {
            cancelPendingGift(player, shub, true);
            fail(player, "galroro.skill.shub_niggurath.copy.not_archived");
            return;
        }

        // Range has a floor of 1 block; a configured 0.5 becomes 1.0.
        double range = Math.max(1.0, ShubNiggurathConfig.get().ShubNiggurath.giftRange);
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, range, false);
        boolean ultimateGift = isUltimateSkill(skill);
        // For ultimate skills, player targets are refused first with their own message, then
        // anything that is not a living non-player subordinate.
        if (ultimateGift && target instanceof Player) {
            fail(player, "galroro.skill.shub_niggurath.gift.ultimate.players_forbidden");
            return;
        }
        if (ultimateGift && !isEligibleUltimateGiftTarget(player, target)) {
            fail(player, "galroro.skill.shub_niggurath.gift.ultimate.subordinate_only");
            return;
        }
        // Because && binds tighter than ||, this reads as (non-ultimate and ineligible) or no
        // target or out of range. Ultimate gifts therefore still get the null and distance checks.
        // The squared comparison avoids a square root; range 8 allows a squared distance up to 64.
        if (!ultimateGift && !isEligibleGiftTarget(player, target)
            || target == null || player.distanceToSqr(target) > range * range) {
            fail(player, "galroro.skill.shub_niggurath.gift.invalid_target");
            return;
        }
        if (ultimateGift) {
            // The maximum is clamped to at least 0. With a maximum of 2 and a target that already
            // holds 2 ultimate skills, current >= maximum and the gift fails with "2, 2".
            int maximum = Math.max(0,
                ShubNiggurathConfig.get().ShubNiggurath.maxUltimateSkillsPerSubordinate);
            long current = countUltimateSkills(target);
            if (current >= maximum) {
                fail(player, "galroro.skill.shub_niggurath.gift.ultimate.limit",
                    current, maximum);
                return;
            }
        }

        double magiculeCostPercent = configuredPercent(
            ShubNiggurathConfig.get().ShubNiggurath.giftMagiculeCostPercent);
        // Only requires some magicule above zero; the actual cost is a percentage of the current
        // amount, computed at consumption.
        if (!canConsumeCurrentMagicule(player, magiculeCostPercent)) {
            fail(player, "galroro.skill.shub_niggurath.gift.insufficient_magicule");
            return;
        }
        // grantGiftedSkill repeats the eligibility and limit checks. A failure here consumes no
        // magicule and starts no cooldown.
        if (!grantGiftedSkill(shub, player, target, skill)) {
            fail(player, "galroro.skill.shub_niggurath.gift.failed");
            return;
        }

        // Cost, cooldown and mastery point are applied first; the pending state is cleared
        // afterwards, which also resets all Shub slots to mode 0.
        consumeCurrentMagicule(player, magiculeCostPercent);
        completeOperation(player, shub, GIFT_COOLDOWN_END,
            ShubNiggurathConfig.get().ShubNiggurath.giftCooldownSeconds);
        cancelPendingGift(player, shub, true);
        player.sendSystemMessage(Component.translatable(
            "galroro.skill.shub_niggurath.gift.success",
            displayName(skill), target.getDisplayName()).withStyle(ChatFormatting.GOLD));
        // Only server-player targets are notified; other entities get no message.
        if (target instanceof ServerPlayer targetPlayer) {
            targetPlayer.sendSystemMessage(Component.translatable(
                "galroro.skill.shub_niggurath.gift.received",
                player.getDisplayName(), displayName(skill)).withStyle(ChatFormatting.GOLD));
        }
        playSuccess(player);
    }

    /**
     * Only the skill key is checked; the preset and slot keys are assumed to have been written
     * with it.
     */
    public static boolean hasPendingGift(ManasSkillInstance shub) {
        CompoundTag tag = shub.getTag();
        return tag != null && tag.contains(PENDING_GIFT_SKILL);
    }

    /**
     * Only removes the keys and marks the instance dirty. It does not touch slot modes or sync;
     * callers handle both.
     */
    private static void clearPendingGiftState(ManasSkillInstance shub) {
        CompoundTag tag = shub.getTag();
        if (tag == null) {
            return;
        }
        tag.remove(PENDING_GIFT_SKILL);
        tag.remove(PENDING_GIFT_PRESET);
        tag.remove(PENDING_GIFT_SLOT);
        shub.markDirty();
    }

    /**
     * When restoreSlot is true, every Shub slot in every preset with a nonzero mode is set back to
     * 0. A sync is sent only when the tag or a slot actually changed; every call in this class
     * passes true.
     */
    public static void cancelPendingGift(ServerPlayer player, ManasSkillInstance shub, boolean restoreSlot) {
        CompoundTag tag = shub.getTag();
        boolean hadPendingGift = tag != null && tag.contains(PENDING_GIFT_SKILL);
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        boolean abilityChanged = false;
        if (restoreSlot) {
            for (int preset = 0; preset < ability.getPresets().size(); preset++) {
                for (AbilitySlot abilitySlot : ability.getAbilitySlots(preset)) {
                    if (GalroRoSkills.SHUB_NIGGURATH.get().equals(abilitySlot.getSkill())
                        && abilitySlot.getMode() != 0) {
                        abilitySlot.setMode(0);
                        abilityChanged = true;
                    }
                }
            }
        }
        if (hadPendingGift) {
            clearPendingGiftState(shub);
        }
        if (hadPendingGift || abilityChanged) {
            syncSkillAndAbility(player, shub, ability);
        }
    }

    /**
     * Returns null when the index is outside the active preset's slot list or the slot holds
     * another skill, so callers can treat null as a stale or forged request.
     */
    private static ActiveSlot getActiveShubSlot(ServerPlayer player, int requestedSlot) {
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        int preset = ability.getActivePreset();
        if (requestedSlot < 0 || requestedSlot >= ability.getAbilitySlots(preset).size()) {
            return null;
        }
        AbilitySlot slot = ability.getAbilitySlot(preset, requestedSlot);
        if (!GalroRoSkills.SHUB_NIGGURATH.get().equals(slot.getSkill())) {
            return null;
        }
        return new ActiveSlot(ability, preset, requestedSlot, slot);
    }

    /**
     * The ability storage is marked dirty first; the player is then cast to StorageHolder so its
     * storages are synced.
     */
    private static void syncAbility(ServerPlayer player, IAbility ability) {
        ability.markDirty();
        ((StorageHolder) player).manasCore$sync(player);
    }

    /**
     * Marks the Shub instance, the player's skill storage and the ability storage dirty, then
     * syncs once.
     */
    private static void syncSkillAndAbility(ServerPlayer player, ManasSkillInstance shub, IAbility ability) {
        shub.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
        ability.markDirty();
        ((StorageHolder) player).manasCore$sync(player);
    }

    /**
     * The first part runs once per instance and moves legacy list cooldowns at indices 0, 1 and 2
     * into the synthesis, copy and gift keys. The second part runs on every call and normalizes
     * slot modes: only the recorded pending slot may keep a nonzero mode, which must be 1. A
     * pending gift whose slot no longer holds Shub-Niggurath is cleared.
     */
    public static void migrateLegacyState(ServerPlayer player, ManasSkillInstance shub) {
        CompoundTag tag = shub.getOrCreateTag();
        if (!tag.getBoolean(COOLDOWN_MIGRATED)) {
            // The legacy list is copied before the instance's list is replaced below.
            List<Integer> legacy = new ArrayList<>(shub.getCooldownList());
            migrateLegacyCooldown(player, tag, legacy, 0, SYNTHESIS_COOLDOWN_END);
            migrateLegacyCooldown(player, tag, legacy, 1, COPY_COOLDOWN_END);
            migrateLegacyCooldown(player, tag, legacy, 2, GIFT_COOLDOWN_END);
            // The legacy list is replaced with a single zero entry after its values have been
            // moved into the tag.
            shub.setCoolDownList(new ArrayList<>(List.of(0)));
            tag.putBoolean(COOLDOWN_MIGRATED, true);
            syncSkillState(player, shub);
        }

        IAbility ability = TensuraStorages.getAbilityFrom(player);
        boolean pendingGift = hasPendingGift(shub);
        int pendingPreset = pendingGift ? tag.getInt(PENDING_GIFT_PRESET) : -1;
        int pendingSlot = pendingGift ? tag.getInt(PENDING_GIFT_SLOT) : -1;
        boolean pendingSlotFound = false;
        boolean pendingGiftCleared = false;
        boolean abilityChanged = false;
        for (int preset = 0; preset < ability.getPresets().size(); preset++) {
            List<AbilitySlot> slots = ability.getAbilitySlots(preset);
            for (int slotIndex = 0; slotIndex < slots.size(); slotIndex++) {
                AbilitySlot slot = slots.get(slotIndex);
                if (!GalroRoSkills.SHUB_NIGGURATH.get().equals(slot.getSkill())) {
                    continue;
                }
                boolean isPendingSlot = pendingGift
                    && preset == pendingPreset
                    && slotIndex == pendingSlot;
                if (isPendingSlot) {
                    pendingSlotFound = true;
                    // On the pending slot, mode 0 is left alone, and any mode other than 0 or 1 is
                    // coerced to 1.
                    if (slot.getMode() != 0 && slot.getMode() != 1) {
                        slot.setMode(1);
                        abilityChanged = true;
                    }
                    continue;
                }
                if (slot.getMode() != 0) {
                    slot.setMode(0);
                    abilityChanged = true;
                }
            }
        }
        // The recorded slot was not found holding Shub-Niggurath (for example, the skill was moved
        // or the preset shrank), so the pending gift is discarded.
        if (pendingGift && !pendingSlotFound) {
            clearPendingGiftState(shub);
            pendingGift = false;
            pendingGiftCleared = true;
        }
        // When no gift is pending at this point, every Shub slot in every preset is forced to mode
        // 0.
        if (!pendingGift) {
            for (int preset = 0; preset < ability.getPresets().size(); preset++) {
                for (AbilitySlot slot : ability.getAbilitySlots(preset)) {
                    if (!GalroRoSkills.SHUB_NIGGURATH.get().equals(slot.getSkill())) {
                        continue;
                    }
                    if (slot.getMode() != 0) {
                        slot.setMode(0);
                        abilityChanged = true;
                    }
                }
            }
        }
        if (abilityChanged || pendingGiftCleared) {
            syncSkillAndAbility(player, shub, ability);
        }
    }

    /**
     * Legacy values are treated as seconds and converted at 20 ticks per second. For example, 30
     * at game time 1000 gives an end of 1600. The later of the existing end and the migrated end
     * is kept. A missing index or a value of zero or less is ignored.
     */
    private static void migrateLegacyCooldown(ServerPlayer player, CompoundTag tag, List<Integer> legacy,
                                              int index, String key) {
        if (index >= legacy.size() || legacy.get(index) <= 0) {
            return;
        }
        long migratedEnd = currentGameTime(player) + legacy.get(index) * 20L;
        tag.putLong(key, Math.max(tag.getLong(key), migratedEnd));
    }

    private static boolean isOperationOnCooldown(ServerPlayer player, ManasSkillInstance shub, String cooldownKey) {
        CompoundTag tag = shub.getTag();
        // A missing key reads as 0, so an operation that has never run is never on cooldown.
        return tag != null && tag.getLong(cooldownKey) > currentGameTime(player);
    }

    private static void completeOperation(ServerPlayer player, ManasSkillInstance shub,
                                          String cooldownKey, int cooldownSeconds) {
        // Negative seconds are clamped to 0. For example, 60 seconds at game time 5000 gives an
        // end of 6200.
        long end = currentGameTime(player) + Math.max(0, cooldownSeconds) * 20L;
        shub.getOrCreateTag().putLong(cooldownKey, end);
        // Every completed operation also adds a mastery point to Shub-Niggurath, which moves it
        // toward unlocking ultimate gifting.
        shub.addMasteryPoint(player);
        syncSkillState(player, shub);
    }

    /**
     * The overworld's clock is used regardless of the player's dimension, so stored ends compare
     * against one timeline.
     */
    private static long currentGameTime(ServerPlayer player) {
        return player.getServer().overworld().getGameTime();
    }

    private static void syncSkillState(ServerPlayer player, ManasSkillInstance shub) {
        shub.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
        ((StorageHolder) player).manasCore$sync(player);
    }

    /**
     * Replication is limited to the intrinsic, common and extra tiers.
     */
    private static boolean grantReplicatedSkill(LivingEntity target, ManasSkill skill) {
        if (!isReplicableSkill(skill)) {
            return false;
        }
        return grantSkill(target, skill);
    }

    /**
     * Rechecks giftability and, for ultimate skills, target eligibility and the per-target limit
     * at grant time; this guards grants even when the caller's checks were skipped.
     */
    private static boolean grantGiftedSkill(ManasSkillInstance shub, ServerPlayer owner,
                                            LivingEntity target, ManasSkill skill) {
        if (!isGiftableSkill(shub, owner, skill)) {
            return false;
        }
        if (isUltimateSkill(skill)) {
            int maximum = Math.max(0,
                ShubNiggurathConfig.get().ShubNiggurath.maxUltimateSkillsPerSubordinate);
            if (!isEligibleUltimateGiftTarget(owner, target) || countUltimateSkills(target) >= maximum) {
                return false;
            }
        }
        return grantSkill(target, skill);
    }

    /**
     * An existing temporary instance is made permanent with a remove time of -1 and counts as
     * success. An existing permanent instance returns false. Otherwise a new instance with mastery
     * 0 and the creator tags is learned, and the result of SkillHelper.learnSkill is returned.
     */
    private static boolean grantSkill(LivingEntity target, ManasSkill skill) {
        Optional<ManasSkillInstance> existing = SkillAPI.getSkillsFrom(target).getSkill(skill);
        if (existing.isPresent()) {
            ManasSkillInstance instance = existing.get();
            if (instance.isTemporarySkill()) {
                instance.setRemoveTime(-1);
                instance.markDirty();
                SkillAPI.getSkillsFrom(target).markDirty();
                return true;
            }
            return false;
        }

        TensuraSkillInstance created = new TensuraSkillInstance(skill);
        created.setMastery(0);
        created.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        created.getOrCreateTag().putBoolean("GiftedInstance", true);
        created.getOrCreateTag().putString("ShubNiggurathCreator",
            GalroRoSkills.SHUB_NIGGURATH.getId().toString());
        created.markDirty();
        return SkillHelper.learnSkill(target, created);
    }

    /**
     * TensuraSkillInstance is copied with clone and other instances with copy, so the snapshot
     * keeps the concrete type for restoreSynthesisState.
     */
    private static ManasSkillInstance copyInstance(ManasSkillInstance instance) {
        return instance instanceof TensuraSkillInstance tensura ? tensura.clone() : instance.copy();
    }

    /**
     * Scans every preset, not only the active one, because a material may be bound in several
     * presets and each binding must be restorable.
     */
    private static List<SkillSlotSnapshot> snapshotMaterialSlots(IAbility ability, ResourceLocation first,
                                                                 ResourceLocation second) {
        List<SkillSlotSnapshot> snapshots = new ArrayList<>();
        for (int preset = 0; preset < ability.getPresets().size(); preset++) {
            List<AbilitySlot> slots = ability.getAbilitySlots(preset);
            for (int slot = 0; slot < slots.size(); slot++) {
                AbilitySlot abilitySlot = slots.get(slot);
                ManasSkill skill = abilitySlot.getSkill();
                if (skill == null || skill.getRegistryName() == null) {
                    continue;
                }
                if (first.equals(skill.getRegistryName()) || second.equals(skill.getRegistryName())) {
                    snapshots.add(new SkillSlotSnapshot(preset, slot, skill, abilitySlot.getMode()));
                }
            }
        }
        return snapshots;
    }

    /**
     * Both materials are put back with updateSkill before their slot bindings are reassigned. The
     * first instance is passed to syncSkillAndAbility only so it is marked dirty along with the
     * storages.
     */
    private static void restoreSynthesisState(ServerPlayer player, ManasSkillInstance first,
                                             ManasSkillInstance second, List<SkillSlotSnapshot> slots) {
        SkillAPI.getSkillsFrom(player).updateSkill(first, false);
        SkillAPI.getSkillsFrom(player).updateSkill(second, false);
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        for (SkillSlotSnapshot snapshot : slots) {
            ability.setAbilitySlot(snapshot.preset(), snapshot.slot(), snapshot.skill(), snapshot.mode());
        }
        syncSkillAndAbility(player, first, ability);
    }

    private static double configuredPercent(double percent) {
        return Math.max(0.0, Math.min(100.0, percent));
    }

    /**
     * A cost of zero or less always passes; a positive cost only needs base max EP above zero.
     */
    private static boolean canConsumePermanentEp(LivingEntity entity, double percent) {
        return percent <= 0.0 || EnergyHelper.getBaseMaxEP(entity) > 0.0;
    }

    private static void consumePermanentEp(LivingEntity entity, double percent) {
        if (percent <= 0.0) {
            return;
        }
        // Max EP is scaled by the remaining fraction; a 10 percent cost multiplies it by 0.9, and
        // a 100 percent cost by 0.
        EnergyHelper.multiplyMaxEP(entity, 1.0 - percent / 100.0);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Current aura and magicule are clamped to the new, lower maxima so neither exceeds its
        // cap after the reduction.
        existence.setAura(Math.min(existence.getAura(), EnergyHelper.getMaxAura(entity)));
        existence.setMagicule(Math.min(existence.getMagicule(), EnergyHelper.getMaxMagicule(entity)));
        existence.markDirty();
        if (entity instanceof ServerPlayer player) {
            SkillAPI.getSkillsFrom(player).markDirty();
            ((StorageHolder) player).manasCore$sync(player);
        }
    }

    private static boolean canConsumeCurrentMagicule(LivingEntity entity, double percent) {
        if (percent <= 0.0) {
            return true;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        return existence.getMagicule() > 0.0;
    }

    /**
     * The raw cost is a percentage of the current magicule, passed through
     * CielPassiveHandler.optimizeMagiculeCost; with 1000 magicule and 20 percent the raw cost is
     * 200. The result is floored at 0.
     */
    private static void consumeCurrentMagicule(LivingEntity entity, double percent) {
        if (percent <= 0.0) {
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double current = Math.max(0.0, existence.getMagicule());
        double cost = CielPassiveHandler.optimizeMagiculeCost(entity, current * percent / 100.0);
        existence.setMagicule(Math.max(0.0, current - cost));
        existence.markDirty();
        if (entity instanceof ServerPlayer player) {
            ((StorageHolder) player).manasCore$sync(player);
        }
    }

    /**
     * Valid targets are the owner's subordinates, or players allied with the owner. The owner,
     * null and dead entities are always rejected.
     */
    public static boolean isEligibleGiftTarget(ServerPlayer owner, LivingEntity target) {
        if (target == null || target == owner || !target.isAlive()) {
            return false;
        }
        return SubordinateHelper.isSubordinate(owner, target)
            || target instanceof Player && owner.isAlliedTo(target);
    }

    /**
     * Stricter than isEligibleGiftTarget: only living non-player subordinates qualify, so allied
     * players never receive ultimate skills.
     */
    private static boolean isEligibleUltimateGiftTarget(ServerPlayer owner, LivingEntity target) {
        return target != null && target != owner && target.isAlive()
            && !(target instanceof Player) && SubordinateHelper.isSubordinate(owner, target);
    }

    private static boolean isReplicableSkill(ManasSkill skill) {
        return isWarehouseEligibleSkill(skill);
    }

    /**
     * Lower-tier skills are always giftable; ultimate skills only once gifting is unlocked and
     * only for those not on the exclusion list.
     */
    private static boolean isGiftableSkill(ManasSkillInstance shub, LivingEntity owner, ManasSkill skill) {
        return isReplicableSkill(skill) || canGiftUltimateSkills(shub, owner) && isGiftableUltimateSkill(skill);
    }

    /**
     * Requires both the config switch and a mastered Shub-Niggurath instance for this owner.
     */
    private static boolean canGiftUltimateSkills(ManasSkillInstance shub, LivingEntity owner) {
        return ShubNiggurathConfig.get().ShubNiggurath.enableMasteredUltimateSkillGifting
            && shub.isMastered(owner);
    }

    /**
     * Archivability ignores the unlock state, so archived ultimate skills survive
     * readArchivedSkills cleanup while gifting is locked and reappear once it is unlocked.
     */
    private static boolean isArchivableSkill(ManasSkill skill) {
        return isWarehouseEligibleSkill(skill) || isGiftableUltimateSkill(skill);
    }

    /**
     * Excludes Shub-Niggurath, Ciel and Fortuna, plus the skill whose id matches yogSothothHolder
     * when that holder is present; when it is absent, no extra skill is excluded.
     */
    private static boolean isGiftableUltimateSkill(ManasSkill skill) {
        return isUltimateSkill(skill)
            && skill != GalroRoSkills.SHUB_NIGGURATH.get()
            && skill != GalroRoSkills.CIEL.get()
            && skill != GalroRoSkills.FORTUNA.get()
            && GalroRoSkills.yogSothothHolder()
                .map(holder -> !holder.getId().equals(skill.getRegistryName()))
                .orElse(true);
    }

    /**
     * A null skill, or one that is not a Skill, is never ultimate.
     */
    private static boolean isUltimateSkill(ManasSkill skill) {
        return skill instanceof Skill typed && typed.getType() == Skill.SkillType.ULTIMATE;
    }

    /**
     * Counts every learned ultimate instance, temporary ones included, against the per-subordinate
     * limit.
     */
    private static long countUltimateSkills(LivingEntity target) {
        return SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
            .map(ManasSkillInstance::getSkill)
            .filter(ShubNiggurathWarehouse::isUltimateSkill)
            .count();
    }

    /**
     * A null skill fails the instanceof test. Shub-Niggurath itself is excluded, and the
     * exhaustive switch allows only the intrinsic, common and extra tiers.
     */
    private static boolean isWarehouseEligibleSkill(ManasSkill skill) {
        return skill instanceof Skill typed
            && skill != GalroRoSkills.SHUB_NIGGURATH.get()
            && switch (typed.getType()) {
                case INTRINSIC, COMMON, EXTRA -> true;
                case RESISTANCE, UNIQUE, ULTIMATE -> false;
            };
    }

    /**
     * A null id yields null without touching the registry; unknown ids give whatever the registry
     * returns for a missing key.
     */
    private static ManasSkill lookup(ResourceLocation id) {
        return id == null ? null : SkillAPI.getSkillRegistry().get(id);
    }

    /**
     * A null skill shows the empty-skill translation instead of failing.
     */
    private static Component displayName(ManasSkill skill) {
        return skill == null
            ? Component.translatable("tensura.skill.empty")
            : skill.getChatDisplayName(false);
    }

    /**
     * Shows a red action-bar message; the overload below does the same with translation arguments
     * such as the EP cost or the limit counts.
     */
    private static void fail(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
    }

    private static void fail(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable(key, args).withStyle(ChatFormatting.RED), true);
    }

    /**
     * Passing null as the excluded player lets the caster hear the cast sound as well as nearby
     * players.
     */
    private static void playSuccess(ServerPlayer player) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }
}
