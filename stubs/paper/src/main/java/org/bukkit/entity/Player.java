// Stand-in for Paper's org.bukkit.entity.Player: an online player the stand-in server keeps,
// with health, main hand, op state and the last player that hurt them.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Bukkit;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity {
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> received = new ArrayList<>();
    private double health = 20.0;
    private boolean op;
    private Player killer;

    public Player(String name, UUID uuid) {
        super(name, uuid);
    }

    public PlayerInventory getInventory() { return inventory; }
    public double getHealth() { return health; }
    public double getMaxHealth() { return 20.0; }
    public Player getKiller() { return killer; }
    public boolean isOp() { return op; }

    public void setHealth(double health) { this.health = Math.max(0, Math.min(20.0, health)); }
    public void setKiller(Player killer) { this.killer = killer; }
    public void setOp(boolean op) { this.op = op; }

    /** Permissions the plug-in declares default to operators; players hold no others here. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    /** What reaches the player's screen is also written to the console, as the game shows it. */
    @Override
    public void sendMessage(String message) {
        record(message);
        LogManager.getRootLogger().info("[to " + getName() + "] " + message);
    }

    /** Keeps what the player was shown; the host logs a broadcast once, not per player. */
    public void record(String message) {
        synchronized (received) {
            received.add(message);
        }
    }

    /** Every message this player has been shown, oldest first. */
    public List<String> getReceivedMessages() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void kick(Component reason) {
        Bukkit.getServer().kick(this, reason);
    }
}
