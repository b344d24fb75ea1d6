// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit;

public enum GameMode {
    SURVIVAL, ADVENTURE, SPECTATOR
}
