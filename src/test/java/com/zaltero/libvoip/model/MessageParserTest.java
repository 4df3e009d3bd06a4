/*
 * Checks MessageParser on semicolon-separated signal text, where check() decides validity. A
 * well-formed signal yields its type, title and content, while plain text, version 02 and an empty
 * TYPE all come out invalid.
 */
package com.zaltero.libvoip.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageParserTest {

    @Test
    public void parsesASignal() {
        MessageParser.ParseResult result = new MessageParser().parse("TYPE=call;VER=01;TITLE=setup;CONTENT:12;");
        result.check();
        assertTrue(result.valid);
        assertEquals("call", result.type);
        assertEquals("setup", result.subtype);
        // In this signal the subtype and the title both take the TITLE value "setup".
        assertEquals("setup", result.title);
        assertEquals("12", result.content);
    }

    @Test
    public void rejectsMalformedText() {
        for (String text : new String[] {"hello", "TYPE=call;VER=02;TITLE=setup;CONTENT:12;", "TYPE=;VER=01;TITLE=x;CONTENT:y;"}) {
            MessageParser.ParseResult result = new MessageParser().parse(text);
            result.check();
            assertFalse(text, result.valid);
        }
    }
}
