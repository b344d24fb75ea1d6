// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a board's team entries and option settings in memory.
 */
public class Team {
    public enum Option {NAME_TAG_VISIBILITY}

    public enum OptionStatus {ALWAYS, NEVER}

    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Takes the entry out of its team on this board first. */
    public void addEntry(String entry) {
        Team old = board.getEntryTeam(entry);
        if (old != null) old.entries.remove(entry);
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        return entries.remove(entry);
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    public void setOption(Option option, OptionStatus status) {
        options.put(option, status);
    }

    public OptionStatus getOption(Option option) {
        return options.getOrDefault(option, OptionStatus.ALWAYS);
    }

    /**
     * Later calls still work here; Bukkit throws IllegalStateException once a team is
     * unregistered.
     */
    public void unregister() {
        board.teams.remove(name);
        entries.clear();
    }
}
