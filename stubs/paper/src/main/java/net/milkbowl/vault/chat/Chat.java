// Stand-in for the Vault plug-in's chat service: answers the rank prefix set for a player on the
// stand-in server's console.
package net.milkbowl.vault.chat;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class Chat {
    public String getPlayerPrefix(Player player) {
        return Bukkit.getServer().getRankPrefix(player.getUniqueId());
    }
}
