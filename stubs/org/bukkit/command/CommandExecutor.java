// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
