// Stand-in for Minecraft 1.21.1 (translations): written from galroro's call sites.
package net.minecraft.locale;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import net.neoforged.fml.loading.StandInHost;

/** English (en_us) translations: every {@code assets/<ns>/lang/en_us.json} on the class path, read once. */
public class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Language instance;
    private final Map<String, String> entries;

    protected Language(Map<String, String> entries) { this.entries = Collections.unmodifiableMap(entries); }

    public static Language getInstance() {
        if (instance == null) synchronized (Language.class) { if (instance == null) instance = new Language(loadClassPath()); }
        return instance;
    }

    public static void inject(Language language) { instance = language; }

    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }
    public boolean has(String key) { return entries.containsKey(key); }
    public Map<String, String> getLanguageData() { return entries; }

    private static Map<String, String> loadClassPath() {
        Map<String, String> out = new HashMap<>();
        StandInHost.forEachClassPathFile("assets", LANG_FILE, (m, json) -> out.putAll(parse(json)));
        return out;
    }

    /** The string members of a JSON object; other values are skipped. */
    static Map<String, String> parse(String json) {
        Map<String, String> out = new HashMap<>();
        Json p = new Json(json);
        p.expect('{');
        if (p.peek() == '}') return out;
        do {
            String key = p.string();
            p.expect(':');
            Object value = p.value();
            // Only string values are kept, with format codes as written; the game's loader turns
            // numbers and booleans into text, rejects objects and arrays, and rewrites %d and %f
            // codes to %s.
            if (value instanceof String s) out.put(key, s);
        } while (p.comma());
        p.expect('}');
        return out;
    }

    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= s.length()) throw new IllegalArgumentException("Unexpected end of JSON");
            return s.charAt(i);
        }

        void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("Expected '" + c + "' at " + i);
            i++;
        }

        boolean comma() { if (peek() == ',') { i++; return true; } return false; }

        Object value() {
            char c = peek();
            if (c == '"') return string();
            if (c == '{' || c == '[') {
                char close = c == '{' ? '}' : ']';
                i++;
                if (peek() == close) { i++; return null; }
                do { if (close == '}') { string(); expect(':'); } value(); } while (comma());
                expect(close);
                return null;
            }
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            return null;
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
            return b.toString();
        }
    }
}
