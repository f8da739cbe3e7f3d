// Stand-in for the Floodgate plug-in's API: a player is a Floodgate (Bedrock) player when they
// joined the stand-in server as Bedrock.
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.bukkit.Bukkit;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() {
    }

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return Bukkit.getServer().isBedrock(uuid);
    }
}
