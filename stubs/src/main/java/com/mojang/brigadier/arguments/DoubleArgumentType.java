// Stand-in for Brigadier (Mojang command library): written from galroro's call sites.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum, maximum;

    private DoubleArgumentType(double minimum, double maximum) { this.minimum = minimum; this.maximum = maximum; }

    public static DoubleArgumentType doubleArg() { return doubleArg(-Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min) { return doubleArg(min, Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min, double max) { return new DoubleArgumentType(min, max); }
    public static double getDouble(CommandContext<?> context, String name) { return context.getArgument(name, Double.class); }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double value = reader.readDouble();
        if (value < minimum || value > maximum) {
            reader.setCursor(start);
            // Both bounds give this one message, whereas Brigadier throws separate too-low and
            // too-high errors.
            throw reader.error("Double must be between " + minimum + " and " + maximum + ", found " + value);
        }
        return value;
    }
}
