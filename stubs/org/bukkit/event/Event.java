// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit.event;

/** Base of the events; the server acts on whether a handler cancelled it. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
