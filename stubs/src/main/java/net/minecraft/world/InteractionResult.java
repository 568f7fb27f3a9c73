// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world;

/** How an interaction went: whether it used up the action, and whether the arm swings. */
public enum InteractionResult {
    SUCCESS, SUCCESS_NO_ITEM_USED, CONSUME, CONSUME_PARTIAL, PASS, FAIL;

    public boolean consumesAction() { return this == SUCCESS || this == SUCCESS_NO_ITEM_USED || this == CONSUME || this == CONSUME_PARTIAL; }
    public boolean shouldSwing() { return this == SUCCESS || this == SUCCESS_NO_ITEM_USED; }
    public boolean indicateItemUse() { return this == SUCCESS || this == CONSUME; }

    /** SUCCESS on the client (which swings the arm), CONSUME on the server. */
    public static InteractionResult sidedSuccess(boolean isClientSide) { return isClientSide ? SUCCESS : CONSUME; }
}
