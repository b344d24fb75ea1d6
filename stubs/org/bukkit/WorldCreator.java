// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit;

public class WorldCreator {
    private final String name;

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
