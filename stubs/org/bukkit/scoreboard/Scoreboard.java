// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

/** Teams by name; an entry belongs to at most one team of a board. */
public class Scoreboard {
    final Map<String, Team> teams = new LinkedHashMap<>();

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    public Team getTeam(String name) {
        return teams.get(name);
    }

    public Team getEntryTeam(String entry) {
        return teams.values().stream().filter(team -> team.hasEntry(entry)).findFirst().orElse(null);
    }
}
