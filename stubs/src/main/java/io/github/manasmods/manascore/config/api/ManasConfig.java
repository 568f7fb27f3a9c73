// Stand-in for ManasCore (config): written from galroro's call sites.
package io.github.manasmods.manascore.config.api;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A config kept in a TOML file. Every public instance field is an entry; a field whose type is a
 * {@link ManasSubConfig} is a table holding that object's public fields. {@link Comment} gives the
 * entry's comment. {@link #load()} reads the file into the fields (a missing or wrong-typed entry
 * keeps the field's value) and writes the file back with every entry and comment, keeping entries
 * it does not know.
 */
public abstract class ManasConfig {
    private CommentedFileConfig config;

    /** The file name without extension. */
    public String getFileName() { return getClass().getSimpleName().toLowerCase(Locale.ROOT); }

    /** The file, relative to the working directory. */
    public Path getConfigPath() { return Paths.get("config", getFileName() + ".toml"); }

    /** The file's content as read by the last {@link #load()}, with the fields written into it. */
    public CommentedFileConfig getConfig() { return config; }

    public void load() {
        Path path = getConfigPath();
        createParent(path);
        config = CommentedFileConfig.builder(path, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        if (Files.exists(path)) config.load();
        read(this, new ArrayList<>());
        save();
    }

    /** Writes the fields' current values to the file. */
    public void save() {
        if (config == null) throw new IllegalStateException("Config " + getFileName() + " was never loaded");
        write(this, new ArrayList<>());
        createParent(getConfigPath());
        config.save();
    }

    private void read(Object holder, List<String> path) {
        for (Field field : entries(holder)) {
            path.add(field.getName());
            try {
                Object current = field.get(holder);
                if (current instanceof ManasSubConfig sub) read(sub, path);
                else {
                    Object stored = config.get(List.copyOf(path));
                    Object value = stored == null ? null : convert(stored, field);
                    if (value != null) field.set(holder, value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            path.removeLast();
        }
    }

    private void write(Object holder, List<String> path) {
        for (Field field : entries(holder)) {
            path.add(field.getName());
            try {
                Object current = field.get(holder);
                if (current instanceof ManasSubConfig sub) write(sub, path);
                else config.set(List.copyOf(path), current instanceof Float f ? (Object) f.doubleValue() : current);
                Comment comment = field.getAnnotation(Comment.class);
                if (comment != null) config.setComment(List.copyOf(path), " " + comment.value());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            path.removeLast();
        }
    }

    private static List<Field> entries(Object holder) {
        List<Field> fields = new ArrayList<>();
        for (Field f : holder.getClass().getFields())
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) fields.add(f);
        return fields;
    }

    /** The stored value as the field's type, or null when it does not fit. */
    private static Object convert(Object stored, Field field) {
        Class<?> type = field.getType();
        if (stored instanceof Number n) {
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            return null;
        }
        if (stored instanceof Boolean b) return type == boolean.class || type == Boolean.class ? b : null;
        if (stored instanceof String s) {
            if (type == String.class) return s;
            if (type.isEnum()) for (Object c : type.getEnumConstants()) if (((Enum<?>) c).name().equals(s)) return c;
            return null;
        }
        if (stored instanceof List<?> list && List.class.isAssignableFrom(type)) {
            boolean strings = field.getGenericType() instanceof ParameterizedType p && p.getActualTypeArguments()[0] == String.class;
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(strings ? String.valueOf(o) : o);
            return out;
        }
        return null;
    }

    private static void createParent(Path path) {
        try {
            if (path.getParent() != null) Files.createDirectories(path.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
