// Stand-in for GeckoLib 4 (animation and rendering API): written from galroro's call sites.
package software.bernie.geckolib.animation;

public enum PlayState { CONTINUE, STOP }
