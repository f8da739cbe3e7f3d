/*
 * Lets members of one configured Discord guild run console commands on the Minecraft server, and
 * query the online players, server performance and stored playtime. onSlashCommandInteraction
 * routes each slash command by name to one of four handlers. Each handler first checks that the
 * event comes from the configured guild, then sends an ephemeral reply at once to acknowledge the
 * interaction. The real work runs later in a scheduler task, which replaces that reply through the
 * interaction hook. /execute also passes through authorization, role-restriction and blocklist
 * checks, in that order, before it dispatches the command as the console sender.
 */
package com.bridavio.commands;

import com.bridavio.BridaVioPlugin;
import com.bridavio.PluginConfig;
import com.bridavio.TextUtil;
import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;

import java.awt.Color;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.geysermc.floodgate.api.FloodgateApi;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps no per-interaction state, so one instance can serve every slash-command event; all data
 * comes from the event or from the plugin.
 */
public class AtlasCommandHandler extends ListenerAdapter {

    /**
     * The handlers reach the config, logger, bot manager, playtime tracker and scheduler owner
     * through this reference, and each one fetches the config again rather than caching it here.
     */
    private final BridaVioPlugin plugin;

    public AtlasCommandHandler(BridaVioPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        // A command name other than these four falls through the switch and gets no reply from
        // this listener.
        switch (event.getName()) {
            case "execute" -> handleExecute(event);
            case "list" -> handleList(event);
            case "tps" -> handleTps(event);
            case "playtime" -> handlePlaytime(event);
        }
    }

    // ======================== /execute ========================

    private void handleExecute(SlashCommandInteractionEvent event) {
        PluginConfig config = plugin.getPluginConfig();

        // The enabled flag is checked before the guild check, so a disabled setup answers with the
        // same message in every guild and in direct messages.
        if (!config.isCommandsEnabled()) {
            event.reply("Command execution is currently disabled on this server.").setEphemeral(true).queue();
            return;
        }

        // Only accept commands from the configured guild
        String configGuildId = config.getGuildId();
        // An empty configured guild ID denies every request. isFromGuild is tested first so that
        // getGuild, which is null outside a guild, is never dereferenced.
        if (configGuildId.isEmpty() || !event.isFromGuild() || !event.getGuild().getId().equals(configGuildId)) {
            event.reply("This bot is not authorized for this server.").setEphemeral(true).queue();
            return;
        }

        // Extract and validate command input
        OptionMapping commandOption = event.getOption("command");
        if (commandOption == null) {
            event.reply("Please provide a command to execute.").setEphemeral(true).queue();
            return;
        }

        // Trimming makes an input of only whitespace count as missing.
        String rawCommand = commandOption.getAsString().trim();
        if (rawCommand.isEmpty()) {
            event.reply("Please provide a command to execute.").setEphemeral(true).queue();
            return;
        }

        // Strip leading "/" if present
        String command = rawCommand.startsWith("/") ? rawCommand.substring(1) : rawCommand;
        // An input of just "/" strips to an empty string and is caught here. Only one leading
        // slash is removed, so "//say hi" becomes "/say hi".
        if (command.isEmpty()) {
            event.reply("Please provide a command to execute.").setEphemeral(true).queue();
            return;
        }

        // Resolve user info
        Member member = event.getMember();
        if (member == null) {
            event.reply("Could not verify your identity.").setEphemeral(true).queue();
            return;
        }

        User user = member.getUser();
        String username = user.getName();
        String displayName = member.getEffectiveName();
        String userId = user.getId();
        String avatarUrl = user.getEffectiveAvatarUrl();

        // Check authorization (three-tier system)
        AuthorizationResult authResult = checkAuthorization(member, command, config);
        // A denied request gets the configured deny message, and the attempt is also reported to
        // the console channel with the slash-stripped command.
        if (!authResult.authorized) {
            event.reply(config.getDenyMessage()).setEphemeral(true).queue();
            // Report unauthorized attempt
            plugin.getBotManager().sendConsoleUnauthorizedAttemptEmbed(username, userId, displayName, avatarUrl, command);
            return;
        }

        // Check role-specific command restrictions
        if (authResult.restricted) {
            // Only users whose every matching role carries an allow-list reach this check; the
            // command must match an entry collected from those roles.
            if (!isCommandAllowedForRole(command, member, config)) {
                event.reply("Your role does not have permission to execute that command.").setEphemeral(true).queue();
                // Report unauthorized attempt (role not allowed for this command)
                plugin.getBotManager().sendConsoleUnauthorizedAttemptEmbed(username, userId, displayName, avatarUrl, command);
                return;
            }
        }

        // Check blocked commands
        if (isBlockedCommand(command, config)) {
            // The blocklist runs after authorization and applies to every tier, so even a user
            // listed by ID cannot run a blocked command.
            event.reply("That command is not allowed to be executed from Discord.").setEphemeral(true).queue();
            // Report unauthorized attempt (blocked command)
            plugin.getBotManager().sendConsoleUnauthorizedAttemptEmbed(username, userId, displayName, avatarUrl, command);
            return;
        }

        // Execute command
        event.reply("Executing command...").setEphemeral(true).queue();

        // The "Executing command..." reply above is queued first so the interaction is
        // acknowledged in time; the hook edits inside the task later replace its text. The log
        // format gets username, userid and command as name/value pairs.
        String logEntry = TextUtil.format(config.getCommandLogFormat(), "username", username, "userid", userId, "command", command);
        plugin.getLogger().info(logEntry);

        // Send console log embed to Discord
        plugin.getBotManager().sendConsoleExecutionEmbed(username, userId, displayName, avatarUrl, command);

        // dispatchCommand touches server state, so it is scheduled on the main thread for the next
        // tick rather than run on the JDA event thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // dispatchCommand returns false when no such command exists on the server.
                if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
                    // A false return from dispatch becomes "Unknown command". A thrown exception
                    // is logged and its message is also echoed back to the user.
                    event.getHook().editOriginal("Unknown command: `/" + command + "`").queue();
                    return;
                }
                event.getHook().editOriginal("Command executed: `/" + command + "`").queue();
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to execute command from Discord: " + e.getMessage());
                event.getHook().editOriginal("Failed to execute command: " + e.getMessage()).queue();
            }
        });
    }

    // ======================== Authorization ========================

    private record AuthorizationResult(boolean authorized, boolean restricted) {}

    /**
     * Three-tier authorization check:
     * 1. General user ID → always allowed, unrestricted
     * 2. General role → allowed, unrestricted
     * 3. Role with restrictions → allowed, restricted
     * 4. Not found → denied
     */
    private AuthorizationResult checkAuthorization(Member member, String command, PluginConfig config) {
        // The command argument plays no part in this decision; the command text is checked only
        // afterwards, by the role and blocklist checks.
        String userId = member.getId();

        // Tier 1: general user ID
        if (config.getAllowedUserIds().contains(userId)) {
            // A listed user ID returns before any role is looked at, so that user is unrestricted
            // whatever roles they hold.
            return new AuthorizationResult(true, false);
        }

        // Tier 2 & 3: check roles
        boolean hasAnyAllowedRole = false;
        boolean hasUnrestrictedRole = false;

        // Any single allowed role without an allow-list makes the member unrestricted. For
        // example, holding role A with no list and role B with the list ["kick"] gives (true,
        // false). An empty list counts as a restriction, not as none, because only null sets the
        // unrestricted flag.
        for (Role role : member.getRoles()) {
            String roleId = role.getId();
            if (config.getAllowedRoleIds().contains(roleId)) {
                hasAnyAllowedRole = true;
                if (config.getRoleAllowedCommands(roleId) == null) {
                    // No restrictions for this role
                    hasUnrestrictedRole = true;
                }
            }
        }

        // A member whose roles match none of the allowed role IDs is denied, even if some of those
        // roles have command lists.
        if (!hasAnyAllowedRole) {
            return new AuthorizationResult(false, false);
        }

        if (hasUnrestrictedRole) {
            return new AuthorizationResult(true, false);
        }

        // At least one role but all have restrictions — authorized but restricted
        return new AuthorizationResult(true, true);
    }

    /**
     * Gathers the union of the command lists of every allowed role the member holds, so two
     * restricted roles together allow the commands of both. A role with an empty list adds
     * nothing, so if every matching role has an empty list, this returns false for any command.
     */
    private boolean isCommandAllowedForRole(String command, Member member, PluginConfig config) {
        String lowerCommand = normalizeCommand(command);

        // Gather all allowed commands from roles that have restrictions
        List<String> allAllowedCommands = new ArrayList<>();
        for (Role role : member.getRoles()) {
            String roleId = role.getId();
            if (config.getAllowedRoleIds().contains(roleId)) {
                List<String> rolePerms = config.getRoleAllowedCommands(roleId);
                if (rolePerms != null) {
                    allAllowedCommands.addAll(rolePerms);
                }
            }
        }

        // Check if command starts with any allowed command as whole words (case-insensitive)
        for (String allowed : allAllowedCommands) {
            String allowedLower = normalizeCommand(allowed);
            // An entry matches the whole command or a prefix of it that ends at a word boundary.
            // With "gamemode" allowed, "GameMode  creative" normalizes to "gamemode creative" and
            // matches, while "gamemodex" does not.
            if (lowerCommand.equals(allowedLower) || lowerCommand.startsWith(allowedLower + " ")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests the normalized command and its namespace-stripped form against every prefix, so
     * "minecraft:stop" is caught through "stop". Matching is plain startsWith with no word
     * boundary: a configured "ban" also blocks "banlist".
     */
    private boolean isBlockedCommand(String command, PluginConfig config) {
        String lowerCommand = normalizeCommand(command);
        String bareCommand = stripNamespace(lowerCommand);

        // Check config blocked commands (case-insensitive starts-with)
        for (String blocked : config.getBlockedCommands()) {
            // An entry that normalizes to the empty string matches every command, because
            // startsWith("") is always true.
            String blockedLower = normalizeCommand(blocked);
            if (lowerCommand.startsWith(blockedLower) || bareCommand.startsWith(blockedLower)) {
                return true;
            }
        }

        // Always-blocked prefixes
        String[] blockedPrefixes = {"stop", "restart", "shutdown", "bridavio", "op ", "deop "};
        // "stop" has no trailing space, so it also blocks e.g. "stopsound". "op " and "deop " need
        // an argument after them, so "options" is not matched.
        for (String prefix : blockedPrefixes) {
            if (lowerCommand.startsWith(prefix) || bareCommand.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lower-cases, trims and collapses each run of whitespace to a single space, so both sides of
     * a comparison share one form; for example, "  Say   Hi " becomes "say hi".
     */
    private static String normalizeCommand(String command) {
        return command.toLowerCase().trim().replaceAll("\\s+", " ");
    }

    /**
     * Only the first word is searched for a colon, and everything up to its last colon is dropped.
     * "minecraft:give steve x:y" becomes "give steve x:y", while "say a:b" is returned unchanged.
     * Because the label is a prefix of the command, the colon index is valid in both.
     */
    private static String stripNamespace(String command) {
        int space = command.indexOf(' ');
        String label = space < 0 ? command : command.substring(0, space);
        int colon = label.lastIndexOf(':');
        return colon < 0 ? command : command.substring(colon + 1);
    }

    // ======================== /list ========================

    private void handleList(SlashCommandInteractionEvent event) {
        PluginConfig config = plugin.getPluginConfig();

        String configGuildId = config.getGuildId();
        // Same guild gate as /execute; /list needs no role or user authorization.
        if (configGuildId.isEmpty() || !event.isFromGuild() || !event.getGuild().getId().equals(configGuildId)) {
            event.reply("This bot is not authorized for this server.").setEphemeral(true).queue();
            return;
        }

        event.reply("Fetching online players...").setEphemeral(true).queue();

        // Build embed on the main thread (Bukkit API access)
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // The online players are copied into a list so that indexOf below can give each
                // player's position for the remaining count.
                List<Player> onlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
                int total = onlinePlayers.size();
                int maxPlayers = Bukkit.getMaxPlayers();

                // With nobody online, a plain text edit replaces the embed and still shows the
                // slot count.
                if (total == 0) {
                    event.getHook().editOriginal("No players are currently online. (" + maxPlayers + " slots)").queue();
                    return;
                }

                EmbedBuilder embed = new EmbedBuilder()
                        .setColor(new Color(0x58, 0x65, 0xF2))
                        .setTitle("Online Players (" + total + "/" + maxPlayers + ")")
                        .setTimestamp(Instant.now());

                StringBuilder playerList = new StringBuilder();
                for (Player player : onlinePlayers) {
                    boolean isBedrock = isBedrockPlayer(player);
                    // With the platform prefix and rank both off, the line starts with a single
                    // space before the name.
                    String platform = config.isShowPlatformPrefix() ? (isBedrock ? "[Bedrock]" : "[Java]") : "";
                    String rank = config.isShowRank() ? getPlayerRank(player) : "";
                    // Sanitize rank: strip emojis, then keep only letters, digits, spaces, dashes and underscores
                    rank = TextUtil.stripEmojis(rank).replaceAll("[^a-zA-Z0-9 \\-_]", "").trim();
                    // A rank that becomes empty after cleaning, such as one made only of emojis or
                    // symbols, is left out instead of shown as "[]".
                    String rankStr = rank.isEmpty() ? "" : "[" + rank + "]";
                    // Playtime
                    String playtime = "";
                    // The playtime suffix appears only when the feature is enabled and a tracker
                    // exists; the same pair of conditions is checked again for /playtime.
                    if (config.isPlaytimeEnabled() && plugin.getPlaytimeTracker() != null) {
                        long totalPt = plugin.getPlaytimeTracker().getTotalPlaytime(player.getUniqueId());
                        playtime = " | " + plugin.getPlaytimeTracker().formatPlaytime(totalPt);
                    }
                    playerList.append(platform).append(rankStr.isEmpty() ? "" : " " + rankStr).append(" ").append(player.getName()).append(playtime).append("\n");

                    // The length is checked after appending, so the text can run a little past 900
                    // characters. The remainder is total minus index minus one. For example, with
                    // 20 players and the cap reached at index 11, the list ends "... and 8 more".
                    // If the last player crosses the cap, it shows "... and 0 more".
                    if (playerList.length() > 900) {
                        playerList.append("... and ").append(total - onlinePlayers.indexOf(player) - 1).append(" more");
                        break;
                    }
                }

                embed.setDescription(playerList.toString());
                event.getHook().editOriginalEmbeds(embed.build()).queue();

            } catch (Exception e) {
                plugin.getLogger().warning("Failed to handle /list command: " + e.getMessage());
                event.getHook().editOriginal("Error fetching player list.").queue();
            }
        });
    }

    // ======================== /tps ========================

    private void handleTps(SlashCommandInteractionEvent event) {
        PluginConfig config = plugin.getPluginConfig();

        String configGuildId = config.getGuildId();
        if (configGuildId.isEmpty() || !event.isFromGuild() || !event.getGuild().getId().equals(configGuildId)) {
            event.reply("This bot is not authorized for this server.").setEphemeral(true).queue();
            return;
        }

        event.reply("Fetching server performance...").setEphemeral(true).queue();

        // Build embed on the main thread (Bukkit API access)
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                double[] tps;
                try {
                    // On a server API without getTPS, the NoSuchMethodError is caught and all
                    // three averages read 20.0, so the embed then shows green.
                    tps = Bukkit.getTPS();
                } catch (NoSuchMethodError e) {
                    tps = new double[]{20.0, 20.0, 20.0};
                }

                double avgTickTime;
                try {
                    avgTickTime = Bukkit.getAverageTickTime();
                } catch (NoSuchMethodError e) {
                    // -1 marks average tick time as unavailable, and the MSPT field below is then
                    // left out.
                    avgTickTime = -1;
                }

                Runtime runtime = Runtime.getRuntime();
                // Integer division by 1024*1024 rounds each value down to whole MiB. Used memory
                // is measured against the heap allocated now, and max is the heap ceiling, so
                // "Memory" can show, for example, 300MB / 4096MB while the total allocated is
                // 512MB.
                long totalMemory = runtime.totalMemory() / (1024 * 1024);
                long freeMemory = runtime.freeMemory() / (1024 * 1024);
                long usedMemory = totalMemory - freeMemory;
                long maxMemory = runtime.maxMemory() / (1024 * 1024);

                // Color based on TPS health
                Color embedColor;
                double tps1m = tps[0];
                // The colour follows only the one-minute average: 19.5 gives green, 15.0 gives
                // yellow, and 10.0 gives red.
                if (tps1m >= 18.0) {
                    embedColor = new Color(0x57, 0xF2, 0x87);
                } else if (tps1m >= 14.0) {
                    embedColor = new Color(0xFE, 0xE7, 0x5C);
                } else {
                    embedColor = new Color(0xED, 0x42, 0x45);
                }

                EmbedBuilder embed = new EmbedBuilder()
                        .setColor(embedColor)
                        .setTitle("Server Performance")
                        .addField("TPS (1m)", String.format("%.1f", tps[0]), true)
                        .addField("TPS (5m)", String.format("%.1f", tps[1]), true)
                        .addField("TPS (15m)", String.format("%.1f", tps[2]), true);

                if (avgTickTime >= 0) {
                    embed.addField("MSPT", String.format("%.1f ms", avgTickTime), true);
                }

                embed.addField("Memory", usedMemory + "MB / " + maxMemory + "MB", true)
                        .addField("Total Allocated", totalMemory + "MB", true)
                        .addField("Players Online", Bukkit.getOnlinePlayers().size() + "/" + Bukkit.getMaxPlayers(), true)
                        .setTimestamp(Instant.now());

                event.getHook().editOriginalEmbeds(embed.build()).queue();

            } catch (Exception e) {
                plugin.getLogger().warning("Failed to handle /tps command: " + e.getMessage());
                event.getHook().editOriginal("Error fetching server performance.").queue();
            }
        });
    }

    // ======================== /playtime ========================

    private void handlePlaytime(SlashCommandInteractionEvent event) {
        PluginConfig config = plugin.getPluginConfig();

        String configGuildId = config.getGuildId();
        if (configGuildId.isEmpty() || !event.isFromGuild() || !event.getGuild().getId().equals(configGuildId)) {
            event.reply("This bot is not authorized for this server.").setEphemeral(true).queue();
            return;
        }

        // Both conditions are checked before the option is read, so a disabled tracker answers
        // with the same message whatever was typed.
        if (!config.isPlaytimeEnabled() || plugin.getPlaytimeTracker() == null) {
            event.reply("Playtime tracking is not enabled on this server.").setEphemeral(true).queue();
            return;
        }

        OptionMapping playerOption = event.getOption("player");
        if (playerOption == null) {
            event.reply("Please provide a player name.").setEphemeral(true).queue();
            return;
        }

        String playerName = playerOption.getAsString().trim();
        if (playerName.isEmpty()) {
            event.reply("Please provide a player name.").setEphemeral(true).queue();
            return;
        }

        event.reply("Looking up playtime...").setEphemeral(true).queue();

        // The tracker lookups run on an async task instead of the main thread, after the ephemeral
        // reply above has acknowledged the interaction.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                UUID uuid = plugin.getPlaytimeTracker().getUuidByName(playerName);
                // A name the tracker cannot map to a UUID ends with a "not found" edit that echoes
                // the typed name.
                if (uuid == null) {
                    event.getHook().editOriginal("Player `" + playerName + "` not found.").queue();
                    return;
                }

                long totalPlaytime = plugin.getPlaytimeTracker().getTotalPlaytime(uuid);
                long currentSession = plugin.getPlaytimeTracker().getCurrentSession(uuid);
                String formattedTotal = plugin.getPlaytimeTracker().formatPlaytime(totalPlaytime);

                // The title uses the name the tracker returns for the UUID, not the typed text, so
                // it can differ in case from the input.
                String actualName = plugin.getPlaytimeTracker().getPlayerName(uuid);
                Player onlinePlayer = Bukkit.getPlayer(uuid);
                boolean isOnline = onlinePlayer != null;
                String status = isOnline ? "Online" : "Offline";

                Color embedColor = isOnline ? new Color(0x57, 0xF2, 0x87) : new Color(0x99, 0xAA, 0xB5);

                EmbedBuilder embed = new EmbedBuilder()
                        .setColor(embedColor)
                        .setTitle("Playtime: " + actualName)
                        .addField("Total Playtime", formattedTotal, true)
                        .addField("Status", status, true);

                // The session and platform fields appear only for an online player; the session
                // field also needs a positive value.
                if (isOnline && currentSession > 0) {
                    embed.addField("Current Session", plugin.getPlaytimeTracker().formatPlaytime(currentSession), true);
                }

                if (isOnline) {
                    embed.addField("Platform", isBedrockPlayer(onlinePlayer) ? "Bedrock" : "Java", true);
                }

                embed.setTimestamp(Instant.now());

                event.getHook().editOriginalEmbeds(embed.build()).queue();

            } catch (Exception e) {
                plugin.getLogger().warning("Failed to handle /playtime command: " + e.getMessage());
                event.getHook().editOriginal("Error looking up playtime.").queue();
            }
        });
    }

    // ======================== Helpers ========================

    private boolean isBedrockPlayer(Player player) {
        // The Floodgate API is asked only when that plugin is enabled. Any exception from it falls
        // through to the UUID test below instead of failing the listing.
        if (Bukkit.getPluginManager().isPluginEnabled("floodgate")) {
            try {
                return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
            } catch (Exception ignored) {
                // Fall back to the UUID check
            }
        }
        // Without Floodgate, a UUID whose first four groups are all zeros is treated as Bedrock.
        return player.getUniqueId().toString().startsWith("00000000-0000-0000-0000-");
    }

    /**
     * Returns the first non-empty colour-stripped prefix it finds, or an empty string. LuckPerms
     * is tried first: the inherited groups, then the user's own prefix. Vault is tried next.
     * getUser returns null for a user not loaded in LuckPerms, and that case also falls through to
     * Vault.
     */
    private String getPlayerRank(Player player) {
        // 1. Try LuckPerms first
        if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            try {
                LuckPerms luckPerms = LuckPermsProvider.get();
                net.luckperms.api.model.user.User user = luckPerms.getUserManager().getUser(player.getUniqueId());
                if (user != null) {
                    // Check inherited groups for prefix, highest weight first
                    Collection<Group> groups = user.getInheritedGroups(user.getQueryOptions());
                    String prefix = groups.stream()
                            .sorted(Comparator.comparingInt(g -> -g.getWeight().orElse(0)))
                            .map(g -> g.getCachedData().getMetaData().getPrefix())
                            .filter(Objects::nonNull)
                            .map(p -> TextUtil.stripMcColorCodes(p).trim())
                            .filter(p -> !p.isEmpty())
                            .findFirst()
                            .orElse("");
                    // Fallback: player's own prefix
                    if (prefix.isEmpty()) {
                        String userPrefix = user.getCachedData().getMetaData().getPrefix();
                        if (userPrefix != null) {
                            prefix = TextUtil.stripMcColorCodes(userPrefix).trim();
                        }
                    }
                    if (!prefix.isEmpty()) {
                        return prefix;
                    }
                }
            } catch (Exception e) {
                // Fall through to Vault
            }
        }

        // 2. Fallback: Vault (if available)
        if (Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            try {
                // Vault is reached only through reflection, so this class does not need Vault to
                // load. A missing class or method, or a failed invoke, is caught and gives an
                // empty rank.
                RegisteredServiceProvider<?> chatService = Bukkit.getServer().getServicesManager()
                        .getRegistration(Class.forName("net.milkbowl.vault.chat.Chat"));
                // When Vault is enabled but no Chat service is registered, the result is an empty
                // rank rather than an error.
                if (chatService == null) {
                    return "";
                }
                Object chat = chatService.getProvider();
                Method method = chat.getClass().getMethod("getPlayerPrefix", Player.class);
                String prefix = (String) method.invoke(chat, player);
                if (prefix == null || prefix.isEmpty()) {
                    return "";
                }
                return TextUtil.stripMcColorCodes(prefix).trim();
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }
}
