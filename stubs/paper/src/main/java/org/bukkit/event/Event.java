// Stand-in for Paper's org.bukkit.event.Event: the base of everything a listener can observe.
package org.bukkit.event;

public abstract class Event {
}
