// Stand-in for Brigadier (Mojang command library): written from galroro's call sites.
package com.mojang.brigadier.exceptions;

/** The input did not match a command, an argument did not parse, or a command refused to run. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    /** The message alone, without the input context. */
    public String getRawMessage() { return super.getMessage(); }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    @Override public String getMessage() {
        return input == null || cursor < 0 ? getRawMessage() : getRawMessage() + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
