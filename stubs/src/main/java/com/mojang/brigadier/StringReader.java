// Stand-in for Brigadier (Mojang command library): written from galroro's call sites.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over the command text. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public int getRemainingLength() { return string.length() - cursor; }
    public String getRemaining() { return string.substring(cursor); }
    public String getRead() { return string.substring(0, cursor); }
    public boolean canRead() { return canRead(1); }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public void skipWhitespace() { while (canRead() && Character.isWhitespace(peek())) skip(); }

    public CommandSyntaxException error(String message) { return new CommandSyntaxException(message, string, cursor); }

    /** Characters up to the next whitespace. */
    public String readWord() {
        int start = cursor;
        while (canRead() && !Character.isWhitespace(peek())) skip();
        return string.substring(start, cursor);
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    /** A double- or single-quoted string (backslash escapes the quote and itself), or an unquoted one. */
    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (quote != '"' && quote != '\'') return readUnquotedString();
        skip();
        StringBuilder b = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') { setCursor(cursor - 1); throw error("Invalid escape sequence '" + c + "' in quoted string"); }
                b.append(c);
                escaped = false;
            } else if (c == '\\') escaped = true;
            else if (c == quote) return b.toString();
            else b.append(c);
        }
        throw error("Unclosed quoted string");
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String s = readNumber();
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { cursor = start; throw error("Invalid integer '" + s + "'"); }
    }

    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String s = readNumber();
        try { return Long.parseLong(s); } catch (NumberFormatException e) { cursor = start; throw error("Invalid long '" + s + "'"); }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String s = readNumber();
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { cursor = start; throw error("Invalid double '" + s + "'"); }
    }

    public float readFloat() throws CommandSyntaxException { return (float) readDouble(); }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        // An empty value gives the invalid-bool error here, whereas Brigadier throws a separate
        // expected-bool error.
        String s = readString();
        if (s.equals("true")) return true;
        if (s.equals("false")) return false;
        cursor = start;
        throw error("Invalid bool, expected true or false but found '" + s + "'");
    }

    /**
     * Character.isDigit also accepts non-ASCII digits, which Brigadier stops at. When nothing is
     * read, the callers report an invalid number instead of Brigadier's expected-number error.
     */
    private String readNumber() {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) skip();
        return string.substring(start, cursor);
    }
}
