// Stand-in for Brigadier (Mojang command library): written from galroro's call sites.
package com.mojang.brigadier.context;

import java.util.LinkedHashMap;
import java.util.Map;

/** The source and the parsed argument values of one command run. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = new LinkedHashMap<>(arguments);
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public boolean hasArgument(String name) { return arguments.containsKey(name); }
    public void putArgument(String name, Object value) { arguments.put(name, value); }

    public CommandContext<S> copy() { return new CommandContext<>(source, input, arguments); }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // A primitive class passes with no check of the value, whereas Brigadier maps it to its
        // wrapper and checks the value against that.
        if (type.isInstance(value) || type.isPrimitive()) return (V) value;
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + type);
    }
}
