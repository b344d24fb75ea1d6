// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
