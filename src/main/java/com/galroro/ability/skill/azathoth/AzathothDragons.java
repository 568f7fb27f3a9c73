/*
 * Spawns and runs elemental dragon clones for the Azathoth skill. A key press either cycles the
 * stored submode (scorching, storm, frost) while sneaking or, off cooldown and with enough energy,
 * spawns a tamed CloneEntity whose persistent data holds its type, birth time and expiry time,
 * discarding the oldest dragons to stay under the configured cap. Each tick, onCloneTick picks a
 * target, fires a type-specific projectile on a per-clone timer and adds storm lightning splash or
 * frost slowness, and it discards the dragon once the owner dies or the expiry passes. Frost
 * dragons take reduced incoming damage through a damage event, and recallAll removes every owned
 * dragon.
 */
package com.galroro.ability.skill.azathoth;

import com.galroro.config.AzathothConfig;
import com.galroro.registry.GalroRoDataComponents;
import com.galroro.registry.GalroRoSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.debuff.SleepEffect;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.FireBoltProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.IceLanceProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WindBladeProjectile;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid="galroro")
public final class AzathothDragons {
   private static final String TYPE = "AzathothDragonType";
   private static final String SUBMODE = "AzathothDragonSubmode";
   private static final String BORN = "AzathothDragonBorn";
   private static final String EXPIRES = "AzathothDragonExpires";
   private static final String ENERGY_INITIALIZED = "AzathothDragonEnergyInitialized";
   /**
    * Fixed modifier id, so addOrReplacePermanentModifier replaces an existing dragon bonus on the
    * same attribute rather than stacking a second one.
    */
   private static final ResourceLocation BONUS = ResourceLocation.fromNamespaceAndPath("galroro", "azathoth_dragon");
   /**
    * Id of the sleep-mode attribute modifier that the legacy energy path removes from a clone.
    */
   private static final ResourceLocation SLEEP_MODE = ResourceLocation.fromNamespaceAndPath("tensura", "sleep_mode");

   private AzathothDragons() {
   }

   /**
    * Only acts for a player on the server side; client calls and non-player owners fall through
    * without effect.
    */
   public static void onDragonPressed(ManasSkillInstance instance, LivingEntity owner, int key, int mode) {
      if (owner instanceof Player player && owner.level() instanceof ServerLevel level) {
         CompoundTag tag = instance.getOrCreateTag();
         // floorMod keeps a corrupt or negative stored value within 0 to 2; a missing key reads as
         // 0, which is scorching.
         int type = Math.floorMod(tag.getInt("AzathothDragonSubmode"), 3);
         if (owner.isShiftKeyDown()) {
            type = (type + 1) % 3;
            tag.putInt("AzathothDragonSubmode", type);
            instance.markDirty();
            // Index order must match the type numbers used everywhere else: 0 scorching, 1 storm,
            // 2 frost.
            String modeName = new String[]{"scorching", "storm", "frost"}[type];
            AzathothSpatial.announceSubMode(player, Component.translatable("galroro.skill.azathoth.dragon." + modeName));
         } else if (!instance.onCoolDown(mode)) {
            // The spawn point is 2.5 blocks ahead of the owner horizontally, because the vertical
            // look component is multiplied by zero; a null result from safePosition cancels the
            // spawn without using energy or cooldown.
            Vec3 position = AzathothSpatial.safePosition(owner, level, owner.position().add(owner.getLookAngle().multiply(2.5, 0.0, 2.5)));
            if (position != null) {
               if (!EnergyHelper.isOutOfEnergy(owner, instance, mode)) {
                  AzathothConfig.Settings settings = AzathothConfig.settings();
                  List<CloneEntity> existing = AzathothSpatial.ownedClones(owner).stream()
                     .filter(AzathothDragons::isDragon)
                     .sorted(Comparator.comparingLong(clone -> clone.getPersistentData().getLong("AzathothDragonBorn")))
                     .toList();
                  // Worked case: with a limit of 3 and 3 existing dragons, the loop below runs
                  // only for i = 0, removing the oldest one, so two remain and the new dragon
                  // makes three; with 5 existing it removes three.
                  int limit = Math.clamp(settings.maxDragonAvatars, 1, 16);

                  // discard the oldest dragons so the new one stays within the limit
                  for (int i = 0; i <= existing.size() - limit; i++) {
                     existing.get(i).discard();
                  }

                  CloneEntity clone = new CloneEntity(HumanEntityTypes.CLONE.get(), level);
                  clone.tame(player);
                  // The clone gets its own skill instance carrying the owner's mastery instead of
                  // sharing the owner's instance.
                  ManasSkillInstance reference = new TensuraSkillInstance(instance.getSkill());
                  reference.setMastery(instance.getMastery());
                  clone.setSkill(reference);
                  clone.copyStatsAndSkills(owner, CloneEntity.CopySkill.NONE, true);
                  // Health is set after the stat copy so the dragon starts full at whatever
                  // maximum it inherited.
                  clone.setHealth(clone.getMaxHealth());
                  // Life is in ticks: 60 configured seconds become 1200 ticks, and the seconds are
                  // clamped to 1 through 86400.
                  clone.setLife(Math.clamp(settings.dragonDurationSeconds, 1, 86400) * 20);
                  clone.getPersistentData().putInt("AzathothDragonType", type);
                  // Birth and expiry use overworld game time, so onCloneTick compares against the
                  // same clock whatever dimension the dragon is in; birth time also orders the
                  // oldest-first trimming.
                  clone.getPersistentData().putLong("AzathothDragonBorn", level.getServer().overworld().getGameTime());
                  clone.getPersistentData().putLong("AzathothDragonExpires", level.getServer().overworld().getGameTime() + clone.getLife());
                  IExistence existence = TensuraStorages.getExistenceFrom(clone);
                  existence.setSkippingEPDrop(true);
                  // Maximums come from the owner's base values; initializeEnergy then fills the
                  // current amounts from what the owner actually has.
                  EnergyHelper.setMaxMagicule(clone, EnergyHelper.getBaseMaxMagicule(owner));
                  EnergyHelper.setMaxAura(clone, EnergyHelper.getBaseMaxAura(owner));
                  initializeEnergy(clone, owner, false);

                  // Every equipment slot is mirrored as a fake item, with the Azathoth and
                  // Velgrynd charge components removed from each copy.
                  for (EquipmentSlot slot : EquipmentSlot.values()) {
                     ItemStack copy = owner.getItemBySlot(slot).copy();
                     copy.remove(GalroRoDataComponents.AZATHOTH_CHARGE.get());
                     copy.remove(GalroRoDataComponents.VELGRYND_CHARGE.get());
                     clone.addFakeItem(slot, copy);
                  }

                  // Each type gets one permanent bonus: flat attack speed for scorching, a
                  // multiplier on base movement speed for storm, flat armor for frost, with
                  // negative config values floored to zero and missing attributes skipped.
                  if (type == 0 && clone.getAttribute(Attributes.ATTACK_SPEED) != null) {
                     clone.getAttribute(Attributes.ATTACK_SPEED)
                        .addOrReplacePermanentModifier(
                           new AttributeModifier(BONUS, Math.max(0.0, settings.scorchingAttackSpeedBonus), AttributeModifier.Operation.ADD_VALUE)
                        );
                  } else if (type == 1 && clone.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
                     clone.getAttribute(Attributes.MOVEMENT_SPEED)
                        .addOrReplacePermanentModifier(new AttributeModifier(BONUS, Math.max(0.0, settings.stormMovementBonus), AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
                  } else if (type == 2 && clone.getAttribute(Attributes.ARMOR) != null) {
                     clone.getAttribute(Attributes.ARMOR)
                        .addOrReplacePermanentModifier(new AttributeModifier(BONUS, Math.max(0.0, settings.frostArmorBonus), AttributeModifier.Operation.ADD_VALUE));
                  }

                  clone.setPos(position);
                  CloneEntity.copyRotation(owner, clone);
                  // Cooldown, mastery and particles only follow a successful spawn; if the level
                  // rejects the entity the press costs nothing.
                  if (level.addFreshEntity(clone)) {
                     instance.setCoolDown(Math.max(0, settings.dragonCooldownSeconds), mode);
                     instance.addMasteryPoint(owner);
                     level.sendParticles(
                        type == 0 ? ParticleTypes.FLAME : (type == 1 ? ParticleTypes.CLOUD : ParticleTypes.SNOWFLAKE),
                        position.x,
                        position.y + 1.0,
                        position.z,
                        20,
                        0.4,
                        0.7,
                        0.4,
                        0.02
                     );
                  }
               }
            }
         }
      }
   }

   /**
    * The presence of the type key written at spawn is the only marker that separates dragons from
    * other owned clones.
    */
   public static boolean isDragon(CloneEntity clone) {
      return clone.getPersistentData().contains("AzathothDragonType");
   }

   public static void onCloneTick(CloneEntity clone, LivingEntity owner, ManasSkillInstance instance) {
      if (isDragon(clone) && clone.level() instanceof ServerLevel level) {
         // Anything other than a live owner and a current time before the stored expiry goes to
         // the discard branch at the end.
         if (owner.isAlive() && level.getServer().overworld().getGameTime() < clone.getPersistentData().getLong("AzathothDragonExpires")) {
            // A dragon without the initialized flag gets a single legacy pass that keeps its
            // current magicule when that is already finite and positive.
            if (!clone.getPersistentData().getBoolean("AzathothDragonEnergyInitialized")) {
               initializeEnergy(clone, owner, true);
            }

            // A dragon left in the sleeping pose with no cause for it (owner awake, no bed
            // position, no sleep mode, no sleep effect) is forced back to standing.
            if (clone.getPose() == Pose.SLEEPING
               && !owner.isSleeping()
               && clone.getSleepingPos().isEmpty()
               && !ExistenceStorage.isInSleepMode(TensuraStorages.getExistenceFrom(clone))
               && !SleepEffect.isSleeping(clone)) {
               clone.setPose(Pose.STANDING);
            }

            // Targeting runs every 10 ticks, so attack intervals below 10 could never be reached;
            // the Math.max(10, ...) on the attack interval below enforces that floor.
            if (clone.tickCount % 10 == 0) {
               AzathothConfig.Settings settings = AzathothConfig.settings();
               double range = Math.clamp(settings.dragonAttackRange, 1.0, 96.0);
               // Target priority: whatever last hurt the owner, then whatever the owner last hurt,
               // then the clone's current target, and finally the nearest valid entity that is an
               // Enemy or a Mob targeting the owner or the clone.
               LivingEntity target = owner.getLastHurtByMob();
               if (!validEnemy(owner, clone, target, range)) {
                  target = owner.getLastHurtMob();
               }

               if (!validEnemy(owner, clone, target, range)) {
                  target = clone.getTarget();
               }

               if (!validEnemy(owner, clone, target, range)) {
                  target = level.getEntitiesOfClass(
                        LivingEntity.class,
                        clone.getBoundingBox().inflate(range),
                        enemy -> validEnemy(owner, clone, enemy, range)
                           && (enemy instanceof Enemy || enemy instanceof Mob mob && (mob.getTarget() == owner || mob.getTarget() == clone))
                     )
                     .stream()
                     .min(Comparator.comparingDouble(clone::distanceToSqr))
                     .orElse(null);
               }

               // Runs even when no target was found, so a stale target is cleared to null.
               clone.setTarget(target);
               if (target != null && clone.hasLineOfSight(target)) {
                  int type = Math.floorMod(clone.getPersistentData().getInt("AzathothDragonType"), 3);
                  int interval = Math.max(10, settings.dragonAttackIntervalTicks);
                  if (type == 0) {
                     // Scorching attacks faster: a 40-tick interval with a bonus of 1.0 becomes 40
                     // / 2 = 20 ticks, while a bonus of 5 gives 6, which is raised back to the
                     // 10-tick floor.
                     interval = Math.max(10, (int)(interval / (1.0 + Math.max(0.0, settings.scorchingAttackSpeedBonus))));
                  }

                  long now = level.getGameTime();
                  // The per-clone timer uses the clone's own level time, unlike the overworld
                  // clock used for expiry; returning here skips the whole attack until the stored
                  // tick is reached.
                  if (now < clone.getPersistentData().getLong("AzathothNextAttack")) {
                     return;
                  }

                  clone.getPersistentData().putLong("AzathothNextAttack", now + interval);
                  clone.getLookControl().setLookAt(target, 180.0F, 180.0F);
                  clone.swing(InteractionHand.MAIN_HAND, true);
                  TensuraFlyingProjectile projectile = switch (type) {
                     case 0 -> new FireBoltProjectile(level, clone);
                     case 1 -> new WindBladeProjectile(level, clone);
                     default -> new IceLanceProjectile(level, clone);
                  };
                  // Only scorching scales the base damage; for example 10 with a multiplier of 1.5
                  // gives 15, and the result is clamped between 0 and 1,000,000.
                  float damage = (float)Math.clamp(
                     settings.dragonElementalDamage * (type == 0 ? Math.max(0.0, settings.scorchingDamageMultiplier) : 1.0), 0.0, 1000000.0
                  );
                  projectile.setDamage(damage);
                  projectile.setSpeed(1.5F);
                  projectile.setNoGravity(true);
                  TensuraSkillInstance attackInstance = new TensuraSkillInstance(instance.getSkill());
                  attackInstance.setMastery(instance.getMastery());
                  projectile.setSkill(clone, attackInstance, GalroRoSkills.AZATHOTH.get(), 4);
                  // The projectile starts 0.7 blocks along the eye-to-eye line so it does not
                  // spawn inside the clone, then flies along that line without gravity.
                  Vec3 direction = target.getEyePosition().subtract(clone.getEyePosition()).normalize();
                  projectile.setPos(clone.getEyePosition().add(direction.scale(0.7)));
                  projectile.shootFromRot(direction);
                  level.addFreshEntity(projectile);
                  // Storm and frost also hit an area around the target; the target itself passes
                  // the same filter, so it is usually hit twice, by the projectile and by the
                  // splash.
                  if (type == 1 || type == 2) {
                     // Storm uses the configured radius clamped to 0 through 16 blocks, and frost
                     // always uses 3 blocks.
                     double radius = type == 1 ? Math.clamp(settings.stormAreaRadius, 0.0, 16.0) : 3.0;

                     for (LivingEntity victim : level.getEntitiesOfClass(
                        LivingEntity.class, target.getBoundingBox().inflate(radius), enemy -> validEnemy(owner, clone, enemy, range) && clone.hasLineOfSight(enemy)
                     )) {
                        if (type == 1) {
                           DamageSource source = GalroRoSkills.AZATHOTH.get()
                              .createSource(instance, clone, TensuraDamageTypes.LIGHTNING_ELEMENTAL, 4);
                           // Storm splash deals 35 percent of the projectile damage as lightning:
                           // 20 damage gives 7 per victim.
                           victim.hurt(source, damage * 0.35F);
                           level.sendParticles(ParticleTypes.ELECTRIC_SPARK, victim.getX(), victim.getY() + 1.0, victim.getZ(), 6, 0.3, 0.5, 0.3, 0.1);
                        } else {
                           // Slowness lasts the configured seconds times 20 ticks (1 to 600
                           // seconds), and an amplifier of 0 means the first level of the effect.
                           victim.addEffect(
                              new MobEffectInstance(
                                 MobEffects.MOVEMENT_SLOWDOWN,
                                 Math.clamp(settings.frostSlowSeconds, 1, 600) * 20,
                                 Math.clamp(settings.frostSlowAmplifier, 0, 10)
                              ),
                              clone
                           );
                        }
                     }
                  }
               }
            }
         } else {
            clone.discard();
         }
      }
   }

   /**
    * With legacy false, magicule and aura are both overwritten; with legacy true, magicule changes
    * only when it is not finite or is not positive, aura is left as it is, and sleep mode may be
    * cleared.
    */
   private static void initializeEnergy(CloneEntity clone, LivingEntity owner, boolean legacy) {
      IExistence existence = TensuraStorages.getExistenceFrom(clone);
      IExistence ownerExistence = TensuraStorages.getExistenceFrom(owner);
      double maximum = EnergyHelper.getMaxMagicule(clone);
      double available = ownerExistence.getMagicule();
      // Starting magicule is the owner's current magicule capped at the clone's maximum and at
      // least 1: a maximum of 1000 with an owner at 300 gives 300, an owner at 0 gives 1, and a
      // non-finite or zero maximum gives 0.
      double initial = Double.isFinite(maximum) && maximum > 0.0 ? Math.min(maximum, Math.max(1.0, Double.isFinite(available) ? available : 1.0)) : 0.0;
      if (!legacy || !Double.isFinite(existence.getMagicule()) || existence.getMagicule() <= 0.0) {
         existence.setMagicule(initial);
      }

      if (!legacy) {
         double maxAura = EnergyHelper.getMaxAura(clone);
         double ownerAura = ownerExistence.getAura();
         // Aura is the owner's current aura capped at the clone's maximum and never negative, or 0
         // if either value is not finite.
         existence.setAura(Double.isFinite(maxAura) && Double.isFinite(ownerAura) ? Math.max(0.0, Math.min(maxAura, ownerAura)) : 0.0);
      }

      // Sleep mode is cleared only for a legacy dragon that has magicule and no pending harvest or
      // harvest-gift tick.
      if (legacy && existence.getMagicule() > 0.0 && existence.getHarvestTick() <= 0 && existence.getHarvestGiftTick() <= 0) {
         existence.setSleepModeTime(-1);
         AttributeHelper.removeSleepModeAttribute(clone, SLEEP_MODE);
      }

      // The flag stops onCloneTick from repeating the legacy pass, and markDirty records the
      // energy changes.
      clone.getPersistentData().putBoolean("AzathothDragonEnergyInitialized", true);
      existence.markDirty();
   }

   private static boolean validEnemy(LivingEntity owner, CloneEntity clone, LivingEntity target, double range) {
      return target != null
         && target.isAlive()
         && !target.isSpectator()
         && target != owner
         && target != clone
         && target.level() == clone.level()
         && clone.distanceToSqr(target) <= range * range
         && !target.isAlliedTo(owner)
         && !owner.isAlliedTo(target)
         && (!(target instanceof TamableAnimal tame) || !owner.getUUID().equals(tame.getOwnerUUID()))
         && (!(target instanceof Player player) || !player.getAbilities().invulnerable);
   }

   @SubscribeEvent
   public static void onFrostDamage(LivingIncomingDamageEvent event) {
      if (event.getEntity() instanceof CloneEntity clone && isDragon(clone) && clone.getPersistentData().getInt("AzathothDragonType") == 2) {
         // Only frost dragons (type 2) are affected: a reduction of 0.4 turns 10 incoming damage
         // into 6, and 1.0 cancels it entirely.
         event.setAmount(event.getAmount() * (float)(1.0 - Math.clamp(AzathothConfig.settings().frostDamageReduction, 0.0, 1.0)));
      }
   }

   /**
    * Discards only owned clones marked as dragons; the owner's other clones are left in place.
    */
   public static void recallAll(ManasSkillInstance instance, LivingEntity owner) {
      for (CloneEntity clone : AzathothSpatial.ownedClones(owner)) {
         if (isDragon(clone)) {
            clone.discard();
         }
      }
   }
}
