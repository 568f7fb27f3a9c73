// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.EffectCure;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * An entity with health, attributes, effects, equipment, item use and the damage/death pipeline.
 * Attributes are created on first request with the attribute's default value, so getAttribute never returns null.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health, absorptionAmount;
    protected boolean dead;
    protected float lastHurt;
    public int hurtTime, deathTime;
    private LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTimestamp, lastHurtMobTimestamp;
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
        yHeadRot = yBodyRot = getYRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    // ---- attributes
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute.value(), a -> new AttributeInstance(attribute, this::onAttributeUpdated));
    }

    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return getAttribute(attribute).getBaseValue(); }

    /** Keeps health, absorption and size in step with their attributes. */
    protected void onAttributeUpdated(AttributeInstance instance) {
        Attribute attribute = instance.getAttribute().value();
        if (attribute == Attributes.MAX_HEALTH.value() && health > getMaxHealth()) setHealth(getMaxHealth());
        else if (attribute == Attributes.MAX_ABSORPTION.value() && absorptionAmount > getMaxAbsorption()) setAbsorptionAmount(getMaxAbsorption());
        else if (attribute == Attributes.SCALE.value()) refreshDimensions();
    }

    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }

    /**
     * Minecraft returns fixed 0.2 by 0.2 dimensions for the SLEEPING pose, but here sleeping gets
     * no special size.
     */
    @Override
    public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(getScale()); }

    // ---- health
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(getMaxHealth(), health)); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    /**
     * No LivingHealEvent is posted, whereas NeoForge lets listeners change or cancel the amount
     * before health is raised.
     */
    public void heal(float amount) { if (health > 0.0F) setHealth(health + amount); }
    public float getAbsorptionAmount() { return absorptionAmount; }
    /**
     * The amount is only floored at 0, while Minecraft also caps absorption at MAX_ABSORPTION
     * here, so a stub value can exceed the maximum until that attribute changes.
     */
    public void setAbsorptionAmount(float amount) { absorptionAmount = Float.isNaN(amount) ? 0.0F : Math.max(0.0F, amount); }
    public float getMaxAbsorption() { return (float) getAttributeValue(Attributes.MAX_ABSORPTION); }
    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator(); }

    // ---- rotation
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { yBodyRot = rot; }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public void swing(InteractionHand hand) { swing(hand, false); }

    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
        swingTime = 0;
    }

    // ---- ticking
    @Override
    public void baseTick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (lastHurtByPlayerTime > 0 && --lastHurtByPlayerTime == 0) lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        if (lastHurtMob != null && (!lastHurtMob.isAlive() || tickCount - lastHurtMobTimestamp > 100)) lastHurtMob = null;
        if (isDeadOrDying()) deathTime++;
    }

    @Override
    public void tick() {
        super.tick();
        if (isAlive()) {
            tickEffects();
            updatingUsingItem();
        }
        // The swing always lasts 6 ticks, while Minecraft shortens it with Haste and lengthens it
        // with Mining Fatigue.
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
    }

    // ---- effects
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }
    /**
     * This is always true and addEffect never asks it, whereas Minecraft refuses, for example,
     * poison and regeneration for types tagged to ignore them.
     */
    public boolean canBeAffected(MobEffectInstance instance) { return true; }

    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    /** Asks NeoForge (MobEffectEvent.Applicable) first, then adds the effect or merges it into the active one. */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (!CommonHooks.canMobEffectBeApplied(this, instance, source)) return false;
        return putEffect(instance, source);
    }

    /** Adds without asking whether the effect may be applied. */
    public void forceAddEffect(MobEffectInstance instance, Entity source) { putEffect(instance, source); }

    private boolean putEffect(MobEffectInstance instance, Entity source) {
        MobEffect effect = instance.getEffect().value();
        MobEffectInstance old = activeEffects.get(effect);
        if (old == null) {
            activeEffects.put(effect, instance);
            onEffectAdded(instance, source);
            return true;
        }
        int oldAmplifier = old.getAmplifier();
        if (!old.update(instance)) return false;
        onEffectUpdated(old, old.getAmplifier() != oldAmplifier, source);
        return true;
    }

    protected void onEffectAdded(MobEffectInstance instance, Entity source) {
        MobEffect effect = instance.getEffect().value();
        effect.addAttributeModifiers(this, instance.getAmplifier());
        effect.onEffectAdded(this, instance.getAmplifier());
        effect.onEffectStarted(this, instance.getAmplifier());
    }

    protected void onEffectUpdated(MobEffectInstance instance, boolean reapply, Entity source) {
        if (!reapply) return;
        MobEffect effect = instance.getEffect().value();
        effect.removeAttributeModifiers(this);
        effect.addAttributeModifiers(this, instance.getAmplifier());
        effect.onEffectStarted(this, instance.getAmplifier());
    }

    protected void onEffectRemoved(MobEffectInstance instance) { instance.getEffect().value().removeAttributeModifiers(this); }

    /** Takes the effect off without undoing its attribute modifiers. */
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) { return activeEffects.remove(effect.value()); }

    /**
     * No MobEffectEvent.Remove is posted, so removal cannot be cancelled as it can under NeoForge.
     */
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance instance = removeEffectNoUpdate(effect);
        if (instance == null) return false;
        onEffectRemoved(instance);
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) removeEffect(instance.getEffect());
        return any;
    }

    /** Removes every effect whose instance lists the cure. */
    public boolean removeEffectsCuredBy(EffectCure cure) {
        boolean any = false;
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            if (instance.getCures().contains(cure)) any |= removeEffect(instance.getEffect());
        }
        return any;
    }

    protected void tickEffects() {
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            MobEffect effect = instance.getEffect().value();
            if (activeEffects.get(effect) != instance) continue;
            if (!instance.tick(this) && activeEffects.get(effect) == instance) removeEffect(instance.getEffect());
        }
    }

    // ---- equipment and items
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(slotOf(hand)); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(slotOf(hand), stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public boolean hasInfiniteMaterials() { return false; }
    /** Called when an equipped item breaks; the break sound and particles are not modelled. */
    public void onEquippedItemBroken(Item item, EquipmentSlot slot) {}

    private static EquipmentSlot slotOf(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }

    /** Starts using the item in the hand for its use duration; completeUsingItem runs when it is used up. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        // LivingEntityUseItemEvent.Start is not posted, whereas under NeoForge it can change the
        // duration or stop the use with a negative one.
        useItemRemaining = stack.getUseDuration(this);
        usedItemHand = hand;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedItemHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }

    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        // This is an identity check, so a different stack of the same item stops the use, where
        // Minecraft compares with ItemStack.isSameItem; there is also no Tick event or onUseTick
        // call.
        if (getItemInHand(usedItemHand) != useItem) stopUsingItem();
        else if (--useItemRemaining <= 0 && !level().isClientSide()) completeUsingItem();
    }

    /** Finishes the item (Item.finishUsingItem), posts LivingEntityUseItemEvent.Finish and puts the result in the hand. */
    public void completeUsingItem() {
        if (!isUsingItem()) return;
        InteractionHand hand = usedItemHand;
        ItemStack used = useItem;
        ItemStack original = used.copy();
        ItemStack result = used.finishUsingItem(level(), this);
        result = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, original, useItemRemaining, result)).getResultStack();
        stopUsingItem();
        if (result != used) setItemInHand(hand, result);
    }

    /** Eating: the stack shrinks by one (unless materials are infinite). */
    public ItemStack eat(Level level, ItemStack stack, FoodProperties food) {
        // Only the shrink happens, while Minecraft also plays the eating sound, applies the food's
        // effects and emits an eat game event.
        if (!hasInfiniteMaterials()) stack.shrink(1);
        return stack;
    }

    // ---- sleeping
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public void setSleepingPos(BlockPos pos) { sleepingPos = pos; }
    public void clearSleepingPos() { sleepingPos = null; }
    public boolean isSleeping() { return sleepingPos != null; }
    public void startSleeping(BlockPos pos) { setSleepingPos(pos); setPose(Pose.SLEEPING); setDeltaMovement(Vec3.ZERO); }
    public void stopSleeping() { clearSleepingPos(); setPose(Pose.STANDING); }

    // ---- combat bookkeeping
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public LivingEntity getLastAttacker() { return lastHurtByMob; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtByMob(LivingEntity attacker) {
        lastHurtByMob = attacker;
        lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtByPlayer(Player player) {
        lastHurtByPlayer = player;
        lastHurtByPlayerTime = player == null ? 0 : 100;
    }

    public void setLastHurtMob(Entity target) {
        if (target instanceof LivingEntity living) {
            lastHurtMob = living;
            lastHurtMobTimestamp = tickCount;
        }
    }

    // ---- damage and death
    /**
     * Server-side damage: LivingIncomingDamageEvent (may cancel or change the amount), invulnerability frames,
     * absorption then health, LivingDamageEvent.Post, and death when health reaches 0.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || isInvulnerableTo(source) || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        if (isSleeping()) stopSleeping();
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = Math.max(0.0F, incoming.getAmount());
        float dealt = amount;
        // Sources tagged BYPASSES_COOLDOWN still meet this check, whereas Minecraft lets them skip
        // it.
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            hurtTime = 10;
        }
        invulnerableTime = 20;
        lastHurt = amount;
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) setLastHurtByMob(living);
        if (attacker instanceof Player player) setLastHurtByPlayer(player);
        if (attacker instanceof LivingEntity living) living.setLastHurtMob(this);
        actuallyHurt(source, dealt);
        if (isDeadOrDying() && !checkTotemDeathProtection(source)) die(source);
        return true;
    }

    /** Absorption takes the damage first, health the rest; then LivingDamageEvent.Post. */
    protected void actuallyHurt(DamageSource source, float amount) {
        // There is no armour, enchantment or Resistance reduction and no LivingDamageEvent.Pre,
        // which Minecraft and NeoForge apply before absorption; for example, 5 damage against 2
        // absorption leaves 3 for health.
        float absorbed = Math.min(absorptionAmount, amount);
        setAbsorptionAmount(absorptionAmount - absorbed);
        float toHealth = amount - absorbed;
        if (toHealth > 0.0F) setHealth(health - toHealth);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, toHealth));
    }

    /** Hook for saving the entity from death; the stand-in has no totem items. */
    protected boolean checkTotemDeathProtection(DamageSource source) { return false; }

    /**
     * Death: LivingDeathEvent (a cancel, or health raised above 0 by a listener, keeps it alive), then the drops
     * collected from dropAllDeathLoot go through LivingDropsEvent into the level. Non-players are removed.
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled() || health > 0.0F) return;
        dead = true;
        captureDrops(new ArrayList<>());
        dropAllDeathLoot(source);
        Collection<ItemEntity> drops = captureDrops(null);
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, lastHurtByPlayerTime > 0)).isCanceled()) {
            for (ItemEntity drop : drops) level().addFreshEntity(drop);
        }
        setPose(Pose.DYING);
        // Removal is immediate, whereas Minecraft keeps the body while deathTime counts to 20 and
        // removes it in tickDeath.
        if (!(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    /** What the entity drops on death; there are no loot tables in the stand-in. */
    protected void dropAllDeathLoot(DamageSource source) {}

    // ---- movement helpers
    /** Teleports to the point if the entity's box fits there. */
    public boolean randomTeleport(double x, double y, double z, boolean broadcastTeleport) {
        // The box is tested at the exact point, while Minecraft first lowers the target to the
        // first motion-blocking block below and also rejects spots holding liquid.
        AABB box = getBoundingBox().move(x - getX(), y - getY(), z - getZ());
        if (!level().noCollision(this, box)) return false;
        if (isPassenger()) stopRiding();
        teleportTo(x, y, z);
        return true;
    }

    /** True when no block collider lies between the two eyes (and the target is within 128 blocks). */
    public boolean hasLineOfSight(Entity target) {
        if (target.level() != level()) return false;
        Vec3 from = getEyePosition(), to = target.getEyePosition();
        if (to.distanceTo(from) > 128.0D) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /**
     * This value is fixed, whereas Minecraft reads the STEP_HEIGHT attribute, so modifiers to that
     * attribute have no effect here.
     */
    @Override
    public float maxUpStep() { return 0.6F; }

    // ---- saving
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorptionAmount);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
    }
}
