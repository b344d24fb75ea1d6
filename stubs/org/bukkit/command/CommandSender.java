// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
