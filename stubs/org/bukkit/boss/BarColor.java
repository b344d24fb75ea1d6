// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit.boss;

public enum BarColor {
    YELLOW, RED
}
