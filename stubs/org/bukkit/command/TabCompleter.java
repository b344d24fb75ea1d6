// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
