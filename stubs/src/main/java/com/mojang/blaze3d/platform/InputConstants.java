// Stand-in for the host's com.mojang.blaze3d.platform.InputConstants.
package com.mojang.blaze3d.platform;

/** Input device kinds and key codes (keyboard codes are USB HID usage ids: 4 is A, 30 is 1). */
public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYBOARD,
        MOUSE
    }

    /** A readable name for a keyboard code: letters, digits and a few named keys. */
    public static String keyName(int code) {
        if (code >= 4 && code <= 29) return String.valueOf((char) ('A' + code - 4));
        if (code >= 30 && code <= 38) return String.valueOf((char) ('1' + code - 30));
        return switch (code) {
            case 39 -> "0";
            case 40 -> "Enter";
            case 41 -> "Escape";
            case 43 -> "Tab";
            case 44 -> "Space";
            case 75 -> "Page Up";
            case 78 -> "Page Down";
            case 79 -> "Right";
            case 80 -> "Left";
            case 81 -> "Down";
            case 82 -> "Up";
            default -> "Key " + code;
        };
    }
}
