// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import org.jetbrains.annotations.Nullable;

/**
 * A dimension: its entities, the block states set in it (every other position is air; no ground
 * is assumed), game time, weather and border. Entity reads go through {@link #getAllEntities()} and
 * block reads through {@link #getBlockState}, so a client level may override them to show the
 * server level's contents. Sounds, particles and block-crack progress are accepted and do nothing.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final TickRateManager ownTickRateManager = new TickRateManager();
    /**
     * Each level owns its rules and tick-rate manager here. In the game, a server level reads
     * rules from level data shared with the overworld and gets its tick-rate manager from the
     * server, so a rule set in one dimension changes them all.
     */
    private final GameRules ownGameRules = new GameRules();
    private DamageSources damageSources;
    protected long gameTime;
    protected boolean raining, thundering;
    protected BlockPos spawnPos = BlockPos.ZERO;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }
    public void setGameTime(long time) { gameTime = time; }
    @Nullable public MinecraftServer getServer() { return null; }
    public GameRules getGameRules() { return ownGameRules; }
    public TickRateManager tickRateManager() { return ownTickRateManager; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.ALL; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return raining && thundering; }
    public BlockPos getSharedSpawnPos() { return spawnPos; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    // ---- height and loading: every chunk exists, the build height is the overworld's ----

    public int getMinBuildHeight() { return -64; }
    /**
     * Every dimension gets these numbers here, so the nether and end also span y -64 to 319. In
     * the game their dimension types give 0 to 255.
     */
    public int getHeight() { return 384; }
    public int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
    public boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos) && hasChunkAt(pos); }

    // ---- blocks ----

    public BlockState getBlockState(BlockPos pos) {
        // The game returns void air, a separate block, outside the build height. Here it is the
        // plain air state, so callers cannot tell the two apart.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Positions holding a non-air block (the stand-in world starts empty); used to clear it between runs. */
    public java.util.Set<BlockPos> nonAirPositions() { return java.util.Set.copyOf(blocks.keySet()); }

    /** Sets the state (flags are accepted; there are no neighbour updates); false outside the build height. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos key = pos.immutable();
        if (state.isAir()) blocks.remove(key); else blocks.put(key, state);
        // This always drops and remakes the block entity and returns true, even for an unchanged
        // state. The game returns false and keeps the block entity when the new state equals the
        // old.
        blockEntities.remove(key);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity be = entityBlock.newBlockEntity(key, state);
            if (be != null) blockEntities.put(key, be);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /**
     * Always leaves air and ignores isMoving. The game sets the legacy block of the position's
     * fluid state instead, so removing a waterlogged block leaves water.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public boolean mayInteract(Player player, BlockPos pos) { return worldBorder.isWithinBounds(pos); }

    // ---- entities ----

    /** A snapshot of the entities in this level. */
    public List<Entity> getAllEntities() { return List.copyOf(entities); }

    /** Adds the entity unless it is already here (by UUID) or a join listener cancels it. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        for (Entity e : entities) if (e == entity || e.getUUID().equals(entity.getUUID())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.add(entity);
        return true;
    }

    /** Takes the entity out of this level, posting the leave event if it was here. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    @Nullable public Entity getEntity(int id) {
        for (Entity e : getAllEntities()) if (e.getId() == id) return e;
        return null;
    }

    @Nullable public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public List<? extends Player> players() {
        List<Player> list = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) list.add(p);
        return list;
    }

    /** Entities other than {@code except} whose box intersects the area and that pass the filter. */
    public List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> list = new ArrayList<>();
        for (Entity e : getAllEntities())
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(area) && filter.test(e)) list.add(e);
        return list;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB area) { return getEntities(except, area, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> list = new ArrayList<>();
        for (Entity e : getAllEntities())
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(area) && filter.test(type.cast(e))) list.add(type.cast(e));
        return list;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) { return getEntitiesOfClass(type, area, e -> true); }

    // ---- collisions and ray tests ----

    public boolean noCollision(@Nullable Entity entity, AABB box) { return noBlockCollision(entity, box) && getEntityCollisions(entity, box).isEmpty(); }

    public boolean noCollision(AABB box) { return noCollision(null, box); }

    public boolean noBlockCollision(@Nullable Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only cells the box overlaps are tested, so a shape that reaches out of its own cell is
        // missed, such as a fence's 1.5-block top just below the box. The game's scan also checks
        // one block beyond the box.
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++)
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++)
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    pos.set(x, y, z);
                    for (AABB b : getBlockState(pos).getCollisionShape(this, pos, context).toAabbs())
                        if (b.move(x, y, z).intersects(box)) return false;
                }
        return true;
    }

    /** The boxes of entities the given entity collides with (only entities it can collide with). */
    public List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        // A null entity gets no collisions here. The game still returns collidable entities such
        // as boats for it, and for a non-null entity it leaves out spectators.
        if (entity == null || box.getSize() < 1.0E-7) return shapes;
        for (Entity e : getEntities(entity, box.inflate(1.0E-7), entity::canCollideWith)) shapes.add(Shapes.create(e.getBoundingBox()));
        return shapes;
    }

    public boolean containsAnyLiquid(AABB box) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++)
            for (int y = Mth.floor(box.minY); y < Mth.ceil(box.maxY); y++)
                for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++)
                    if (!getBlockState(pos.set(x, y, z)).getFluidState().isEmpty()) return true;
        return false;
    }

    /** Whether no living entity stands where the state's collision shape would be at pos. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        for (AABB b : state.getCollisionShape(this, pos, context).toAabbs()) {
            AABB box = b.move(pos);
            // The game tests each entity's blocksBuilding flag instead, so non-living entities
            // such as boats and minecarts can obstruct there too.
            for (Entity e : getEntities(null, box)) if (e instanceof LivingEntity && !e.isSpectator()) return false;
        }
        return true;
    }

    /** Steps block by block from the start to the end and returns the first block (or fluid) shape hit. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo(), d = to.subtract(from);
        if (d.lengthSqr() < 1.0E-14) return BlockHitResult.miss(to, Direction.getNearest(d), BlockPos.containing(to));
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / d.x, tdy = sy == 0 ? Double.MAX_VALUE : sy / d.y, tdz = sz == 0 ? Double.MAX_VALUE : sz / d.z;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (from.x - x) : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (from.y - y) : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (from.z - z) : from.z - z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (true) {
            BlockHitResult hit = clipBlock(context, pos.set(x, y, z), from, to, d);
            if (hit != null) return hit;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx < ty && tx < tz) { x += sx; tx += tdx; } else if (ty < tz) { y += sy; ty += tdy; } else { z += sz; tz += tdz; }
        }
        return BlockHitResult.miss(to, Direction.getNearest(d), BlockPos.containing(to));
    }

    @Nullable private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to, Vec3 d) {
        BlockState state = getBlockState(pos);
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        Vec3 nudged = from.add(d.scale(0.001));
        for (VoxelShape shape : List.of(context.getBlockShape(state, this, pos), context.getFluidShape(state.getFluidState(), this, pos))) {
            for (AABB local : shape.toAabbs()) {
                AABB box = local.move(pos);
                if (box.contains(nudged)) return new BlockHitResult(nudged, Direction.getNearest(d).getOpposite(), pos.immutable(), true);
                Vec3 at = box.clip(from, to).orElse(null);
                if (at != null && at.distanceToSqr(from) < bestDist) {
                    bestDist = at.distanceToSqr(from);
                    best = new BlockHitResult(at, box.clipFace(from, to), pos.immutable(), false);
                }
            }
        }
        return best;
    }

    // ---- explosions ----

    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
                             Vec3 pos, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
            // BLOCK, MOB and TNT all destroy whatever the game rules say. In the game, MOB gives
            // KEEP when mobGriefing is off, and each picks destroying with or without drop decay
            // from its own rule.
            default -> Explosion.BlockInteraction.DESTROY;
        };
        Explosion explosion = new Explosion(this, source, damageSource, calculator, pos, radius, fire, blocks);
        if (!isClientSide) explosion.explode();
        return explosion;
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, new Vec3(x, y, z), radius, false, interaction);
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    // ---- effects without state: sound, particles, crack progress, entity events, game events ----

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source) {}
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}
    public void broadcastEntityEvent(Entity entity, byte event) {}
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {}
}
