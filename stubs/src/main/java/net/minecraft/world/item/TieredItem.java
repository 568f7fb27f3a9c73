// Stand-in for Minecraft 1.21.1 (items): written from galroro's call sites.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Properties properties) {
        super(properties.durability(properties.maxDamage > 0 ? properties.maxDamage : tier.getUses()));
        this.tier = tier;
    }

    public Tier getTier() { return tier; }
}
