// Stand-in for NeoForge 1.21.1: written from galroro's call sites.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A config specification built with {@link Builder}: named values with defaults, ranges and comments.
 * A spec registered through {@code ModContainer.registerConfig} is loaded from its TOML file by the
 * loader (a missing or out-of-range value takes its default) and written back with comments. A spec
 * that no mod registers is never loaded, so {@link #isLoaded()} stays false and each value reads as
 * its default (or what {@code set} stored).
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;
    private CommentedFileConfig file;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = List.copyOf(values); }

    public boolean isLoaded() { return loaded; }

    /** Reads the values from the TOML file (creating it when absent) and writes them back. */
    public void load(Path path) {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        file = CommentedFileConfig.builder(path, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        if (Files.exists(path)) file.load();
        for (ConfigValue<?> value : values) value.read(file.get(value.path));
        loaded = true;
        save();
    }

    /** Writes the values to the spec's file; a spec without a loaded file has nowhere to write. */
    public void save() {
        if (!loaded) throw new IllegalStateException("Config spec is not loaded from a file, nothing to save to");
        for (ConfigValue<?> value : values) {
            file.set(value.path, value.get());
            if (value.comment != null) file.setComment(value.path, " " + value.comment.replace("\n", "\n "));
        }
        file.save();
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private T value;

        ConfigValue(List<String> path, String comment, T defaultValue) {
            this.path = List.copyOf(path);
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /** Takes a stored value when it has the right kind and range, else the default. */
        void read(Object stored) { value = defaultValue; }

        public T get() { return value; }
        public void set(T value) { this.value = value; }
        public T getDefault() { return defaultValue; }
        public List<String> getPath() { return path; }
        public String getComment() { return comment; }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(List<String> path, String comment, int def, int min, int max) {
            super(path, comment, def);
            this.min = min;
            this.max = max;
        }

        @Override
        void read(Object stored) {
            super.read(stored);
            if (stored instanceof Number n && n.longValue() >= min && n.longValue() <= max) set(n.intValue());
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(List<String> path, String comment, double def, double min, double max) {
            super(path, comment, def);
            this.min = min;
            this.max = max;
        }

        @Override
        void read(Object stored) {
            super.read(stored);
            if (stored instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max) set(n.doubleValue());
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        /** Sets the comment (one line per argument) of the next defined value. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            return this;
        }

        public Builder pop() {
            currentPath.removeLast();
            return this;
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            checkRange(name, def, min, max);
            return add(new IntValue(path(name), takeComment(), def, min, max));
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            checkRange(name, def, min, max);
            return add(new DoubleValue(path(name), takeComment(), def, min, max));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unbalanced push/pop: " + currentPath);
            return new ModConfigSpec(values);
        }

        private static void checkRange(String name, double def, double min, double max) {
            if (min > max || def < min || def > max) throw new IllegalArgumentException("Bad range for " + name + ": " + def + " not in [" + min + ", " + max + "]");
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(currentPath);
            p.add(name);
            return p;
        }

        private String takeComment() {
            String c = comment;
            comment = null;
            return c;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }
}
