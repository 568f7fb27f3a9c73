// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.server.MinecraftServer;

/**
 * Game rules. Keys and their types are registered statically; each server holds one GameRules
 * whose values are made from the type's default on first read, so rules registered after the
 * server was made are still there.
 */
public class GameRules {
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", Category.PLAYER, BooleanValue.create(false));

    private final Map<Key<?>, Value<?>> values = new HashMap<>();

    public static synchronized <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (TYPES.containsKey(key)) throw new IllegalStateException("Duplicate game rule registration for " + name);
        TYPES.put(key, type);
        return key;
    }

    /** Every registered key, in registration order. */
    public static synchronized Collection<Key<?>> keys() { return List.copyOf(TYPES.keySet()); }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) values.computeIfAbsent(key, k -> {
            Type<?> type = TYPES.get(k);
            if (type == null) throw new IllegalArgumentException("Tried to access invalid game rule " + k.getId());
            return type.createRule();
        });
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    /** The name and category of a rule; equal by name. */
    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        Key(String id, Category category) { this.id = id; this.category = category; }

        public String getId() { return id; }
        public Category getCategory() { return category; }
        public String getDescriptionId() { return "gamerule." + id; }

        @Override public boolean equals(Object o) { return this == o || o instanceof Key<?> k && k.id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return id; }
    }

    /** Makes the value of a rule. */
    public static final class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;

        Type(Function<Type<T>, T> constructor) { this.constructor = constructor; }

        public T createRule() { return constructor.apply(this); }
    }

    /** The current value of a rule. */
    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;

        protected Value(Type<T> type) { this.type = type; }

        /** Sets the value from its text form (as the gamerule command does). */
        public abstract void setFromString(String text, MinecraftServer server);

        public abstract String serialize();

        @Override public String toString() { return serialize(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) { super(type); this.value = value; }

        public static Type<BooleanValue> create(boolean defaultValue) { return new Type<>(t -> new BooleanValue(t, defaultValue)); }

        public boolean get() { return value; }
        /**
         * Only stores the value, and the server argument is ignored. In the game, set also runs
         * the rule's change callback.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
        @Override public void setFromString(String text, MinecraftServer server) { value = Boolean.parseBoolean(text); }
        @Override public String serialize() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(Type<IntegerValue> type, int value) { super(type); this.value = value; }

        public static Type<IntegerValue> create(int defaultValue) { return new Type<>(t -> new IntegerValue(t, defaultValue)); }

        public int get() { return value; }
        /**
         * Like BooleanValue.set, no change callback runs here.
         */
        public void set(int value, MinecraftServer server) { this.value = value; }
        /**
         * Text that is not an integer throws NumberFormatException here, while the game's parsing
         * logs a warning and falls back to 0.
         */
        @Override public void setFromString(String text, MinecraftServer server) { value = Integer.parseInt(text); }
        @Override public String serialize() { return Integer.toString(value); }
    }
}
