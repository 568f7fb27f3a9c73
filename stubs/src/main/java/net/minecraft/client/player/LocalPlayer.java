// Stand-in for Minecraft 1.21.1 (client player): written from galroro's call sites.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The player this client controls. Each tick it reads its input from the keys, posts MovementInputUpdateEvent, takes
 * the (possibly changed) input as its strafe/forward impulse and sneak, then ticks as a player. It is not moved by
 * the input: its position follows the server player (see Minecraft.tick).
 */
public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public Input input;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        input = new KeyboardInput(minecraft.options);
    }

    @Override
    public void tick() {
        input.tick();
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        setShiftKeyDown(input.shiftKeyDown);
        super.tick();
    }

    /** As the container-close packet does: the server player with this UUID closes its open menu too. */
    @Override
    public void closeContainer() {
        super.closeContainer();
        if (level() instanceof ClientLevel client && client.source().getEntity(getUUID()) instanceof Player twin && twin != this) twin.closeContainer();
    }
}
