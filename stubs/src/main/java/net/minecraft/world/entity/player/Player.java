// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * A player: profile, inventory (the hands and armour live in it), abilities, food, item cooldowns, attack
 * strength and menus. Its tick is wrapped in PlayerTickEvent.Pre/Post.
 */
public abstract class Player extends LivingEntity {
    /** The part of the persistent data that survives respawn. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final AbstractContainerMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    /** Ticks since the last attack; a new player starts fully charged. */
    protected int attackStrengthTicker = 100;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    public Vec3 currentImpulseImpactPos;
    public boolean ignoreFallDamageFromCurrentImpulse;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0D);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.1D);
        inventoryMenu = new AbstractContainerMenu(null, 0) {
            @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player player) { return true; }
        };
        containerMenu = inventoryMenu;
    }

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        this(level, gameProfile);
        moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, 0.0F);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public String getScoreboardName() { return gameProfile.getName(); }

    @Override public Component getName() { return Component.literal(gameProfile.getName()); }

    /** Chat or action-bar text to this player; only a server player records it. */
    public void displayClientMessage(Component message, boolean actionBar) {}

    /**
     * Always false here whatever the abilities; in the game the server and client players answer
     * from their game mode.
     */
    public boolean isCreative() { return false; }
    @Override public boolean isSpectator() { return false; }
    public void onUpdateAbilities() {}

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        attackStrengthTicker++;
        cooldowns.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    // ---- equipment lives in the inventory
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        // Any slot but the two hands maps to the armour slot of its index; the game does that only
        // for the four armour slots and reads the body slot as empty.
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.getItem(Inventory.SLOT_OFFHAND);
            default -> inventory.getItem(Inventory.INVENTORY_SIZE + slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.setItem(Inventory.SLOT_OFFHAND, stack);
            default -> inventory.setItem(Inventory.INVENTORY_SIZE + slot.getIndex(), stack);
        }
    }

    @Override public HumanoidArm getMainArm() { return mainArm; }
    public void setMainArm(HumanoidArm arm) { mainArm = arm; }
    @Override public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    // ---- food
    public boolean canEat(boolean canAlwaysEat) { return abilities.invulnerable || canAlwaysEat || foodData.needsFood(); }

    @Override
    public ItemStack eat(Level level, ItemStack stack, FoodProperties food) {
        foodData.eat(food);
        return super.eat(level, stack, food);
    }

    // ---- combat
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // The game rules that switch off drowning, fall, fire and freeze damage for players are
        // not checked here.
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override public boolean isPickable() { return !isSpectator() && super.isPickable(); }

    /** Teams are not modelled: any player may harm any other. */
    public boolean canHarmPlayer(Player other) { return true; }

    public float getCurrentItemAttackStrengthDelay() { return (float) (20.0D / getAttributeValue(Attributes.ATTACK_SPEED)); }

    /** Attack charge 0..1: ticks since the last attack over the attack delay. */
    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay()));
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    public void resetCurrentImpulseContext() {
        currentImpulseImpactPos = null;
        ignoreFallDamageFromCurrentImpulse = false;
    }

    /**
     * A melee attack: AttackEntityEvent (cancelable), then the target is hurt by a player attack of the attack
     * damage scaled by the attack charge (0.2 + 0.8 * charge^2); the charge restarts.
     */
    public void attack(Entity target) {
        // Only the charge scaling is modelled; the game also adds enchantment damage, critical
        // hits, sprint knockback and sweeping, which this stub never does.
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled() || !target.isAttackable()) return;
        float charge = getAttackStrengthScale(0.5F);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + charge * charge * 0.8F);
        resetAttackStrengthTicker();
        if (damage > 0.0F && target.hurt(damageSources().playerAttack(this), damage)) setLastHurtMob(target);
    }

    /** Unless keepInventory is on, the inventory is dropped on death. */
    @Override
    protected void dropAllDeathLoot(DamageSource source) {
        // Unlike the game, curse of vanishing stacks are dropped rather than destroyed, and the
        // experience the game drops at this point is not dropped.
        if (!level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) inventory.dropAll();
    }

    // ---- reach and building
    public boolean mayBuild() { return abilities.mayBuild; }
    /**
     * Face and stack are ignored; the game also allows an adventure-mode player whose stack may be
     * placed on the block behind that face.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return abilities.mayBuild; }
    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

    public boolean canInteractWithBlock(BlockPos pos, double extraRange) {
        return withinRange(new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1), blockInteractionRange() + extraRange);
    }

    public boolean canInteractWithEntity(Entity entity, double extraRange) { return canInteractWithEntity(entity.getBoundingBox(), extraRange); }
    public boolean canInteractWithEntity(AABB box, double extraRange) { return withinRange(box, entityInteractionRange() + extraRange); }

    /** Distance from the eyes to the nearest point of the box, against the range. */
    private boolean withinRange(AABB box, double range) {
        Vec3 eye = getEyePosition();
        double dx = Math.max(box.minX - eye.x, Math.max(0.0D, eye.x - box.maxX));
        double dy = Math.max(box.minY - eye.y, Math.max(0.0D, eye.y - box.maxY));
        double dz = Math.max(box.minZ - eye.z, Math.max(0.0D, eye.z - box.maxZ));
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** Sounds are not played by the stand-in. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.selected = tag.getInt("SelectedItemSlot");
    }
}
