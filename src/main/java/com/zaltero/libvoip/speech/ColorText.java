/*
 * Wraps the given text in an HTML font tag with one fixed hex color.
 */
package com.zaltero.libvoip.speech;

public class ColorText {
    public static String colorize(String v) {
        String hex = "33b5e5";
        return String.format("<font color=\"#%s\">%s</font>", hex, v);
    }
}
