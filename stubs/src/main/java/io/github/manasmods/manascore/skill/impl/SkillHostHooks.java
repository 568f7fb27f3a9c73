// Stand-in for ManasCore and Tensura (host side of skills): written from galroro's call sites.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import org.jetbrains.annotations.Nullable;

/**
 * The host's skill driver: called once by the loader before the mod is constructed. Registers
 * Tensura's configs, game rules and skills, and listens on the game bus to tick skill storages and
 * to call the skill hooks of the entities involved in damage, death, effects and respawn. Only
 * server-side entities are driven; only instances that canInteractSkill get passive hooks.
 */
public final class SkillHostHooks {
    private static final String[] BOOTSTRAP_CLASSES = {
            "io.github.manasmods.tensura.config.ability.AbilityConfig",
            "io.github.manasmods.tensura.config.ability.skill.CommonSkillConfig",
            "io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig",
            "io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig",
            "io.github.manasmods.tensura.world.TensuraGameRules",
            "io.github.manasmods.tensura.registry.skill.CommonSkills",
            "io.github.manasmods.tensura.registry.skill.ExtraSkills",
            "io.github.manasmods.tensura.registry.skill.UniqueSkills",
            "io.github.manasmods.tensura.registry.skill.ResistanceSkills"};
    private static boolean initialized;

    private SkillHostHooks() {}

    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        for (String name : BOOTSTRAP_CLASSES) {
            try {
                Class.forName(name, true, SkillHostHooks.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(EventPriority.NORMAL, false, EntityTickEvent.Post.class, SkillHostHooks::onEntityTick);
        bus.addListener(EventPriority.NORMAL, false, LivingIncomingDamageEvent.class, SkillHostHooks::onIncomingDamage);
        bus.addListener(EventPriority.NORMAL, false, LivingDeathEvent.class, SkillHostHooks::onLivingDeath);
        bus.addListener(EventPriority.NORMAL, false, MobEffectEvent.Applicable.class, SkillHostHooks::onEffectApplicable);
        bus.addListener(EventPriority.HIGHEST, false, PlayerEvent.Clone.class, SkillHostHooks::onPlayerClone);
        bus.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerRespawnEvent.class, SkillHostHooks::onPlayerRespawn);
    }

    /** The entity's learned instances (a copy), empty if it never had skills. */
    private static List<ManasSkillInstance> learned(LivingEntity entity) {
        SkillStorage storage = SkillAPI.peekSkillsFrom(entity);
        return storage == null ? List.of() : List.copyOf(storage.getLearnedSkills());
    }

    private static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) return;
        SkillStorage storage = SkillAPI.peekSkillsFrom(living);
        if (storage != null) storage.tick();
        TensuraStorages.tick(living);
    }

    /**
     * In order: the target's onBeingDamaged (false cancels), the attacker's onDamageEntity, then
     * for a direct hit its onTouchEntity, then the target's onTakenDamage; the last three may
     * change the amount and cancel with false.
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;
        DamageSource source = event.getSource();
        for (ManasSkillInstance instance : learned(target)) {
            if (instance.canInteractSkill(target) && !instance.getSkill().onBeingDamaged(instance, target, source, event.getAmount())) {
                event.setCanceled(true);
                return;
            }
        }
        Changeable<Float> amount = Changeable.of(event.getAmount());
        boolean proceed = true;
        if (source.getEntity() instanceof LivingEntity attacker) {
            for (ManasSkillInstance instance : learned(attacker))
                if (proceed && instance.canInteractSkill(attacker)) proceed = instance.getSkill().onDamageEntity(instance, attacker, target, source, amount);
            if (source.getDirectEntity() == attacker) for (ManasSkillInstance instance : learned(attacker))
                if (proceed && instance.canInteractSkill(attacker)) proceed = instance.getSkill().onTouchEntity(instance, attacker, target, source, amount);
        }
        for (ManasSkillInstance instance : learned(target))
            if (proceed && instance.canInteractSkill(target)) proceed = instance.getSkill().onTakenDamage(instance, target, source, amount);
        if (!proceed) event.setCanceled(true);
        else event.setAmount(amount.get() == null ? 0.0F : Math.max(0.0F, amount.get()));
    }

    /** onDeath of the dying entity's skills (false keeps it alive), then onSubordinateDeath of its owner's. */
    private static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        for (ManasSkillInstance instance : learned(entity)) {
            if (instance.canInteractSkill(entity) && !instance.getSkill().onDeath(instance, entity, event.getSource())) {
                event.setCanceled(true);
                return;
            }
        }
        UUID ownerId = ownerOf(entity);
        if (ownerId == null || !(entity.level() instanceof ServerLevel level) || !(level.getEntity(ownerId) instanceof LivingEntity owner)) return;
        for (ManasSkillInstance instance : learned(owner))
            if (instance.canInteractSkill(owner) && instance.getSkill() instanceof TensuraSkill skill)
                skill.onSubordinateDeath(instance, owner, entity, event.getSource());
    }

    @Nullable
    private static UUID ownerOf(LivingEntity entity) {
        if (entity instanceof CloneEntity clone && clone.getOwnerUUID() != null) return clone.getOwnerUUID();
        if (entity instanceof ISubordinate subordinate && subordinate.getOwnerUUID() != null) return subordinate.getOwnerUUID();
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getPermanentOwner() != null) return existence.getPermanentOwner();
        return existence.getTemporaryOwner() != null ? existence.getTemporaryOwner() : existence.getSummoner();
    }

    /** onEffectAdded of the entity's skills; false (or an emptied effect) keeps the effect off. */
    private static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        Changeable<MobEffectInstance> effect = Changeable.of(event.getEffectInstance());
        for (ManasSkillInstance instance : learned(entity)) {
            if (instance.canInteractSkill(entity) && (!instance.onEffectAdded(entity, event.getEffectSource(), effect) || effect.isEmpty())) {
                event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
                return;
            }
        }
    }

    /** The new player gets copies of the old one's skills and Tensura storages. */
    private static void onPlayerClone(PlayerEvent.Clone event) {
        SkillAPI.copySkills(event.getOriginal(), event.getEntity());
        TensuraStorages.copy(event.getOriginal(), event.getEntity());
    }

    private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (ManasSkillInstance instance : learned(player)) instance.getSkill().onRespawn(instance, player, event.isEndConquered());
    }

    /**
     * For the host's Mob.setTarget: the target's skills' onBeingTargeted. Returns the target to set
     * (possibly changed by a skill), or null if a skill refused being targeted.
     */
    @Nullable
    public static LivingEntity onBeingTargeted(LivingEntity attacker, @Nullable LivingEntity newTarget) {
        if (newTarget == null || newTarget.level().isClientSide()) return newTarget;
        Changeable<LivingEntity> target = Changeable.of(newTarget);
        for (ManasSkillInstance instance : learned(newTarget))
            if (instance.canInteractSkill(newTarget) && !instance.getSkill().onBeingTargeted(instance, target, newTarget)) return null;
        return target.get();
    }

    /** For the host's projectile hit on an entity: the hit entity's skills' onProjectileHit; how the hit proceeds. */
    public static EntityEvents.ProjectileHitResult onProjectileHit(Projectile projectile, EntityHitResult hit) {
        Changeable<EntityEvents.ProjectileHitResult> result = Changeable.of(EntityEvents.ProjectileHitResult.DEFAULT);
        if (!(hit.getEntity() instanceof LivingEntity owner) || owner.level().isClientSide()) return result.get();
        Changeable<ProjectileDeflection> deflection = Changeable.of(null);
        for (ManasSkillInstance instance : learned(owner))
            if (instance.canInteractSkill(owner)) instance.getSkill().onProjectileHit(instance, owner, hit, projectile, deflection, result);
        return result.get() == null ? EntityEvents.ProjectileHitResult.DEFAULT : result.get();
    }
}
