/*
 * Splits a signalling text into its type, version, title and content fields with one regular
 * expression. parse only fills the fields and leaves valid false until check() is called.
 */
package com.zaltero.libvoip.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the signalling text messages "TYPE=%s;VER=01;TITLE=%s;CONTENT:%s;".
 */
public class MessageParser {

    /**
     * DOTALL lets content span lines, and the greedy group ends it at the last semicolon:
     * "TYPE=A;VER=01;TITLE=T;CONTENT:x;y;" gives content "x;y".
     */
    private static final Pattern FORMAT =
            Pattern.compile("TYPE=([^;]*);VER=([^;]*);TITLE=([^;]*);CONTENT:(.*);", Pattern.DOTALL);

    public static class ParseResult {
        public String type;
        public String version;
        public String subtype;
        public String title;
        public String content;
        public boolean valid;

        /**
         * A message is valid when it has a type, is of version 01 and has its content.
         */
        public void check() {
            valid = type != null && type.length() > 0 && "01".equals(version) && content != null;
        }
    }

    public ParseResult parse(String text) {
        ParseResult result = new ParseResult();
        // Null becomes an empty string, which never matches, so every field stays null.
        Matcher m = FORMAT.matcher(text == null ? "" : text.trim());
        if (m.matches()) {
            result.type = m.group(1);
            result.version = m.group(2);
            result.subtype = m.group(3);
            result.title = m.group(3);
            result.content = m.group(4);
        }
        return result;
    }
}
