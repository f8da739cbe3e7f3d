package com.bridavio;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Tracks player playtime.
 * Stores data in playtime.yml and provides methods for querying playtime info.
 */
public class PlaytimeTracker {
    
    /**
     * All maps are plain HashMaps with no locking, so every access must happen on the main server
     * thread.
     */
    private final BridaVioPlugin plugin;
    private final File dataFile;
    
    // UUID -> total playtime in seconds
    private final Map<UUID, Long> totalPlaytime = new HashMap<>();
    // UUID -> session start time (millis)
    private final Map<UUID, Long> sessionStart = new HashMap<>();
    // Lowercase name -> UUID for reverse lookup
    private final Map<String, UUID> nameToUuid = new HashMap<>();
    
    public PlaytimeTracker(BridaVioPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "playtime.yml");
        // Only totals and names are loaded. Players online when the tracker is built get no
        // session until they next join.
        loadData();
    }
    
    /**
     * Called when a player joins the server. Starts tracking their session.
     */
    public void onPlayerJoin(Player player) {
        UUID uuid = player.getUniqueId();
        // A second join without a quit overwrites the start time, and the earlier session's time
        // is lost.
        sessionStart.put(uuid, System.currentTimeMillis());
        // Registers the player in totals so saveData() writes them before their first quit.
        totalPlaytime.putIfAbsent(uuid, 0L);
        nameToUuid.put(player.getName().toLowerCase(), uuid);
    }
    
    /**
     * Called when a player quits the server. Ends session and adds to total.
     */
    public void onPlayerQuit(Player player) {
        UUID uuid = player.getUniqueId();
        // The start is removed so a session is never added twice. A quit with no recorded join
        // adds nothing.
        Long start = sessionStart.remove(uuid);
        if (start != null) {
            // Integer division truncates. For example, 59,999 ms counts as 59 s, so leftover
            // milliseconds are dropped per session.
            long sessionSeconds = (System.currentTimeMillis() - start) / 1000;
            totalPlaytime.merge(uuid, sessionSeconds, Long::sum);
        }
        // Earlier names stay mapped to the same UUID, so a renamed player can still be found by an
        // old name.
        nameToUuid.put(player.getName().toLowerCase(), uuid);
    }
    
    /**
     * Gets total playtime in seconds for an online or offline player.
     */
    public long getTotalPlaytime(UUID uuid) {
        long total = totalPlaytime.getOrDefault(uuid, 0L);
        
        // Add current session if player is online
        Long start = sessionStart.get(uuid);
        if (start != null) {
            total += (System.currentTimeMillis() - start) / 1000;
        }
        
        return total;
    }
    
    /**
     * Gets the current session playtime in seconds.
     */
    public long getCurrentSession(UUID uuid) {
        Long start = sessionStart.get(uuid);
        if (start == null) return 0;
        return (System.currentTimeMillis() - start) / 1000;
    }
    
    /**
     * Formats seconds into a readable string like "34h 12m".
     */
    public String formatPlaytime(long seconds) {
        // Negative input, for example after the clock moves backwards, is shown as "0m".
        if (seconds < 0) seconds = 0;
        
        // For example, 123,000 s gives 1 day, 10 h and 10 m, shown as "1d 10h 10m". 86,460 s gives
        // "1d 0h 1m", and anything under 60 s gives "0m".
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("d ");
        }
        if (hours > 0 || days > 0) {
            sb.append(hours).append("h ");
        }
        sb.append(minutes).append("m");
        
        return sb.toString().trim();
    }
    
    /**
     * Gets a player's UUID by name. Works for offline players who have previously joined.
     */
    public UUID getUuidByName(String name) {
        // Check online players first
        Player onlinePlayer = plugin.getServer().getPlayerExact(name);
        if (onlinePlayer != null) {
            return onlinePlayer.getUniqueId();
        }
        
        // Check our name cache
        UUID uuid = nameToUuid.get(name.toLowerCase());
        if (uuid != null) {
            return uuid;
        }
        
        // Fall back to Bukkit's offline player lookup
        try {
            OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(name);
            // hasPlayedBefore() limits this fallback to players who have joined this server.
            if (offlinePlayer.hasPlayedBefore() && offlinePlayer.getUniqueId() != null) {
                return offlinePlayer.getUniqueId();
            }
        } catch (Exception e) {
            plugin.getLogger().fine("Could not look up offline player: " + name);
        }
        
        return null;
    }
    
    /**
     * Gets a player's name by UUID.
     */
    public String getPlayerName(UUID uuid) {
        // Check online players
        Player player = plugin.getServer().getPlayer(uuid);
        if (player != null) {
            return player.getName();
        }
        
        // Check name cache (reverse the map)
        for (Map.Entry<String, UUID> entry : nameToUuid.entrySet()) {
            if (entry.getValue().equals(uuid)) {
                // Get proper case from Bukkit cache
                OfflinePlayer offline = plugin.getServer().getOfflinePlayer(uuid);
                // Bukkit's cached name keeps the original case. The fallback only capitalises the
                // first letter, so "steve_99" becomes "Steve_99".
                if (offline.getName() != null) {
                    return offline.getName();
                }
                // Fall back to stored lowercase (capitalize first letter)
                String key = entry.getKey();
                return key.substring(0, 1).toUpperCase() + key.substring(1);
            }
        }
        
        // Last resort: Bukkit offline player
        OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(uuid);
        if (offlinePlayer.getName() != null) {
            return offlinePlayer.getName();
        }
        
        // saveData() treats this exact string as "no name known".
        return "Unknown";
    }
    
    /**
     * Loads playtime data from disk.
     */
    private void loadData() {
        // A missing file leaves all maps empty.
        if (!dataFile.exists()) return;
        
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        for (String key : config.getKeys(false)) {
            try {
                // Top-level keys that are not valid UUIDs are skipped without logging.
                UUID uuid = UUID.fromString(key);
                totalPlaytime.put(uuid, config.getLong(key + ".playtime", 0L));
                String lastName = config.getString(key + ".last-name", null);
                if (lastName != null) {
                    nameToUuid.put(lastName.toLowerCase(), uuid);
                }
            } catch (IllegalArgumentException e) {
                // Skip invalid UUID entries
            }
        }
        
        plugin.getLogger().info("Loaded playtime data for " + totalPlaytime.size() + " players.");
    }
    
    /**
     * Saves all playtime data to disk.
     */
    public void saveData() {
        try {
            // The file is rebuilt from memory alone and fully replaces what was on disk.
            YamlConfiguration config = new YamlConfiguration();
            
            for (Map.Entry<UUID, Long> entry : totalPlaytime.entrySet()) {
                UUID uuid = entry.getKey();
                // The live session is included in the saved value but not committed, so repeated
                // periodic saves never add the same session twice.
                long playtime = getTotalPlaytime(uuid); // includes active session
                String path = uuid.toString();
                
                config.set(path + ".playtime", playtime);
                
                // Store the player's last known name
                String name = getPlayerName(uuid);
                // Players with no known name get no last-name entry. After a reload they cannot be
                // found by name through the cache.
                if (name != null && !name.equals("Unknown")) {
                    config.set(path + ".last-name", name);
                }
            }
            
            // Only IOException is caught here. Any other failure propagates to the caller.
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save playtime data: " + e.getMessage());
        }
    }
    
    /**
     * Flushes all active sessions and saves. Called during plugin disable.
     */
    public void flushAndSave() {
        // Commit all active sessions
        for (Map.Entry<UUID, Long> entry : sessionStart.entrySet()) {
            UUID uuid = entry.getKey();
            long start = entry.getValue();
            long sessionSeconds = (System.currentTimeMillis() - start) / 1000;
            totalPlaytime.merge(uuid, sessionSeconds, Long::sum);
        }
        // After this, players still online are no longer tracked until they join again.
        sessionStart.clear();
        
        saveData();
    }
}
