// Stand-in for Paper's org.bukkit.entity.Entity: something in the world with a UUID and a fall state.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public class Entity extends CommandSender {
    private final UUID uuid;
    private boolean onGround = true;
    private float fallDistance;

    public Entity(String name, UUID uuid) {
        super(name);
        this.uuid = uuid;
    }

    public UUID getUniqueId() { return uuid; }
    public boolean isOnGround() { return onGround; }
    public float getFallDistance() { return fallDistance; }

    /** The host moves the entity: airborne and falling, or back on the ground. */
    public void setFalling(boolean falling) {
        this.onGround = !falling;
        this.fallDistance = falling ? 1.5f : 0f;
    }
}
