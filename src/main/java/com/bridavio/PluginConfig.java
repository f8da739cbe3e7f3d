/*
 * Reads the plugin's YAML configuration into typed fields and hands them out through getters.
 * load() makes the plugin re-read its file from disk, then pulls each key with a built-in default,
 * so a key absent from the file takes that default. Until load() has run, every field keeps its
 * Java default: null, false or 0. The list and map getters return unmodifiable views, and each
 * load() replaces the stored collections with new ones.
 */
package com.bridavio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed access to all values in config.yml.
 * Call load() to re-read from disk.
 */
public class PluginConfig {

    /**
     * Owning plugin; load() uses it to reload and fetch the parsed configuration.
     */
    private final BridaVioPlugin plugin;

    // Discord
    private String botToken;
    /**
     * Discord IDs are kept as plain strings, and each one defaults to the empty string when its
     * key is missing.
     */
    private String guildId;
    private String chatChannelId;
    private String consoleChannelId;

    // Chat formatting
    private String mcToDiscordFormat;
    /**
     * Format values are raw templates with brace placeholders such as {username} or {message};
     * this class stores them as text and performs no substitution.
     */
    private String discordToMcFormat;

    // Discord reply relay
    private String discordReplyFormat;
    /**
     * The snippet format and its toggle are read independently, so the format is kept even when
     * showReplySnippet is false.
     */
    private String replySnippetFormat;
    private boolean showReplySnippet;

    /**
     * Read from chat.show-rank, default true.
     */
    private boolean showRank;

    // Toggles
    private boolean relayJoin;
    /**
     * Each relay toggle defaults to true, so event relaying is on unless the file turns it off.
     */
    private boolean relayQuit;
    private boolean relayKick;
    private boolean relayDeaths;
    private boolean relayAdvancements;

    /**
     * The default join, quit and kick formats use a {server} placeholder; with no chat.server-name
     * key the name is "Minecraft Server".
     */
    private String serverName;
    private String joinFormat;
    private String quitFormat;
    private String kickFormat;
    private String deathFormat;
    private String advancementFormat;
    /**
     * Embed colours are six-digit hex strings without a leading '#'; they are stored as text and
     * are neither parsed nor validated here.
     */
    private String joinEmbedColor;
    private String quitEmbedColor;
    private String kickEmbedColor;
    private String deathEmbedColor;
    private String advancementEmbedColor;

    // Console
    private boolean consoleEnabled;
    /**
     * Default 4080 characters; the value is not range-checked, so zero or a negative number from
     * the file passes through unchanged.
     */
    private int consoleMaxChars;
    /**
     * Batch interval in seconds, default 3, also not range-checked.
     */
    private int consoleBatchInterval;

    // Commands
    private boolean commandsEnabled;
    /**
     * After load() none of the three command lists is null, because of the guards at the end of
     * load().
     */
    private List<String> allowedUserIds;
    private List<String> allowedRoleIds;
    private List<String> blockedCommands;
    private String commandLogFormat;
    private String denyMessage;
    private boolean sendOutputResponse;
    private String executionEmbedColor;
    private String unauthorizedAttemptEmbedColor;

    /**
     * Maps a role ID to the commands that role may run. Only roles listed with a non-empty command
     * list appear as keys.
     */
    private Map<String, List<String>> roleCommandPermissions;

    // Guild Security
    private boolean guildLockEnabled;
    /**
     * All four guild-security flags default to true.
     */
    private boolean guildLockNotifyConsole;
    private boolean guildLockDmOwner;
    private boolean guildLockDumpMembers;

    // PvP Kill Feed
    private boolean pvpKillFeedEnabled;
    private String pvpKillFeedEmbedColor;

    // Bot Status
    private boolean botStatusEnabled;
    /**
     * Status cycle interval in seconds, default 60.
     */
    private int botStatusCycleInterval;
    /**
     * Custom status messages. load() replaces a null result with an empty list.
     */
    private List<String> botStatusCustomMessages;

    // Mention Protection
    private boolean blockMentions;
    /**
     * Both mention-protection flags default to true.
     */
    private boolean kickOnMassMention;
    private String massMentionKickReason;

    // Playtime Tracker
    private boolean playtimeEnabled;

    private boolean stripEmojis;
    private boolean stripMarkdown;

    private boolean showBedrockPrefix;
    private boolean showPlatformPrefix;

    /**
     * Only stores the plugin. No configuration value is read until load() is called.
     */
    public PluginConfig(BridaVioPlugin plugin) {
        this.plugin = plugin;
    }

    /** Load (or reload) all values from disk. */
    public void load() {
        // Reloading first makes getConfig() return the freshly parsed file rather than the copy
        // already held in memory; without it a reload would re-read stale values.
        plugin.reloadConfig();
        FileConfiguration cfg = plugin.getConfig();

        // Each getString, getBoolean or getInt call with a second argument returns that argument
        // when the path is absent from the file.
        this.botToken          = cfg.getString("bot-token", "");
        this.guildId           = cfg.getString("guild-id", "");
        this.chatChannelId     = cfg.getString("channels.chat-channel-id", "");
        this.consoleChannelId  = cfg.getString("channels.console-channel-id", "");

        this.mcToDiscordFormat = cfg.getString(
                "chat.minecraft-to-discord-format",
                "{platform}{rank-display}{username}: {message}");

        this.discordToMcFormat = cfg.getString(
                "chat.discord-to-minecraft-format",
                "<aqua>[Discord]</aqua> <gray>[</gray>{role-color-open}{role}{role-color-close}<gray>]</gray> <white>{username}</white>: {message}");

        this.discordReplyFormat = cfg.getString(
                "chat.discord-reply-format",
                "<aqua>[Discord]</aqua> <dark_gray>↩</dark_gray> <white>{username}</white> <gray>→</gray> <gray>{replied-to}</gray>: {message}");

        this.replySnippetFormat = cfg.getString(
                "chat.reply-snippet-format",
                "<dark_gray>↳</dark_gray> <gray>{replied-to}: {reply-snippet}</gray>");

        this.showReplySnippet = cfg.getBoolean("chat.show-reply-snippet", true);
        this.stripEmojis = cfg.getBoolean("chat.strip-emojis", true);
        this.stripMarkdown = cfg.getBoolean("chat.strip-markdown", true);
        this.showBedrockPrefix = cfg.getBoolean("chat.show-bedrock-prefix", true);
        this.showPlatformPrefix = cfg.getBoolean("chat.show-platform-prefix", true);

        this.showRank = cfg.getBoolean("chat.show-rank", true);

        this.relayJoin         = cfg.getBoolean("chat.relay-join", true);
        this.relayQuit         = cfg.getBoolean("chat.relay-quit", true);
        this.relayKick         = cfg.getBoolean("chat.relay-kick", true);
        this.relayDeaths       = cfg.getBoolean("chat.relay-deaths", true);
        this.relayAdvancements = cfg.getBoolean("chat.relay-advancements", true);

        this.serverName           = cfg.getString("chat.server-name", "Minecraft Server");
        this.joinFormat           = cfg.getString("chat.join-format", "{username} joined {server}");
        this.quitFormat           = cfg.getString("chat.quit-format", "{username} left {server}");
        this.kickFormat           = cfg.getString("chat.kick-format", "{username} was kicked from {server} (Reason: {reason})");
        this.deathFormat          = cfg.getString("chat.death-format", "{username} {death-message}");
        this.advancementFormat    = cfg.getString("chat.advancement-format", "{username} has made the advancement {advancement}");
        this.joinEmbedColor       = cfg.getString("chat.join-embed-color", "57F287");
        this.quitEmbedColor       = cfg.getString("chat.quit-embed-color", "ED4245");
        this.kickEmbedColor       = cfg.getString("chat.kick-embed-color", "FEE75C");
        this.deathEmbedColor      = cfg.getString("chat.death-embed-color", "99AAB5");
        this.advancementEmbedColor = cfg.getString("chat.advancement-embed-color", "5865F2");

        this.consoleEnabled       = cfg.getBoolean("console.enabled", true);
        this.consoleMaxChars      = cfg.getInt("console.max-chars-per-message", 4080);
        this.consoleBatchInterval = cfg.getInt("console.batch-interval-seconds", 3);

        // Commands default to disabled, unlike most other features in this file, which default to
        // enabled.
        this.commandsEnabled         = cfg.getBoolean("commands.enabled", false);
        this.allowedUserIds          = cfg.getStringList("commands.allowed-user-ids");
        this.allowedRoleIds          = cfg.getStringList("commands.allowed-role-ids");
        this.blockedCommands         = cfg.getStringList("commands.blocked-commands");
        this.commandLogFormat        = cfg.getString("commands.log-format",
                "Discord Executed | {username} ({userid}): {command}");
        this.denyMessage             = cfg.getString("commands.deny-message", "Sorry, you cannot run this command.");
        this.sendOutputResponse      = cfg.getBoolean("commands.send-output-response", true);
        this.executionEmbedColor     = cfg.getString("commands.execution-embed-color", "9B59B6");
        this.unauthorizedAttemptEmbedColor = cfg.getString("commands.unauthorized-attempt-embed-color", "8B0000");

        // A new map is built on every load, so a reload drops roles that were removed from the
        // file. A view returned earlier by getRoleCommandPermissions still wraps the old map.
        this.roleCommandPermissions = new HashMap<>();
        ConfigurationSection roleCmdSection = cfg.getConfigurationSection("commands.role-command-permissions");
        if (roleCmdSection != null) {
            // getKeys(false) returns only the direct children of the section. For example, entries
            // "123": [say, list] and "456": [] produce a map holding only "123" mapped to [say,
            // list]; "456" is skipped.
            for (String roleId : roleCmdSection.getKeys(false)) {
                List<String> allowedCmds = roleCmdSection.getStringList(roleId);
                if (allowedCmds != null && !allowedCmds.isEmpty()) {
                    roleCommandPermissions.put(roleId, allowedCmds);
                }
            }
        }

        // Guild-security options, all enabled unless the file says otherwise.
        this.guildLockEnabled         = cfg.getBoolean("guild-security.enabled", true);
        this.guildLockNotifyConsole   = cfg.getBoolean("guild-security.notify-console-channel", true);
        this.guildLockDmOwner         = cfg.getBoolean("guild-security.dm-guild-owner", true);
        this.guildLockDumpMembers     = cfg.getBoolean("guild-security.dump-member-list", true);

        // The PvP kill feed is on by default, with embed colour E74C3C.
        this.pvpKillFeedEnabled         = cfg.getBoolean("pvp-kill-feed.enabled", true);
        this.pvpKillFeedEmbedColor      = cfg.getString("pvp-kill-feed.embed-color", "E74C3C");

        // Bot status rotation is enabled by default.
        this.botStatusEnabled         = cfg.getBoolean("bot-status.enabled", true);
        this.botStatusCycleInterval   = cfg.getInt("bot-status.cycle-interval-seconds", 60);
        this.botStatusCustomMessages  = cfg.getStringList("bot-status.custom-messages");
        if (this.botStatusCustomMessages == null) this.botStatusCustomMessages = new ArrayList<>();

        // Load Mention Protection settings
        this.blockMentions      = cfg.getBoolean("mention-protection.block-mentions", true);
        // The kick reason is only a stored string; whether a kick happens is governed by
        // kickOnMassMention.
        this.kickOnMassMention  = cfg.getBoolean("mention-protection.kick-on-mass-mention", true);
        this.massMentionKickReason = cfg.getString("mention-protection.kick-reason",
                "Do not try to mention @everyone or @here through the relay!");

        // Playtime tracking is read from playtime.enabled, default true.
        this.playtimeEnabled = cfg.getBoolean("playtime.enabled", true);

        // Guard against null lists from YAML
        if (allowedUserIds  == null) allowedUserIds  = new ArrayList<>();
        if (allowedRoleIds  == null) allowedRoleIds  = new ArrayList<>();
        if (blockedCommands == null) blockedCommands = new ArrayList<>();
    }

    // Getters 

    public String getBotToken()              { return botToken; }
    /**
     * The ID getters return the stored strings, which are empty when the key was absent.
     */
    public String getGuildId()               { return guildId; }
    public String getChatChannelId()         { return chatChannelId; }
    public String getConsoleChannelId()      { return consoleChannelId; }

    /**
     * The template getters return the raw format strings, with placeholders still unreplaced.
     */
    public String  getMcToDiscordFormat()    { return mcToDiscordFormat; }
    public String  getDiscordToMcFormat()    { return discordToMcFormat; }
    public String  getDiscordReplyFormat()   { return discordReplyFormat; }
    public String  getReplySnippetFormat()   { return replySnippetFormat; }

    public boolean isShowReplySnippet()     { return showReplySnippet; }
    public boolean isStripEmojis()          { return stripEmojis; }
    public boolean isStripMarkdown()        { return stripMarkdown; }
    public boolean isShowBedrockPrefix()    { return showBedrockPrefix; }

    /**
     * The platform prefix flag is read from chat.show-platform-prefix and is separate from the
     * Bedrock prefix flag.
     */
    public boolean isShowPlatformPrefix() { return showPlatformPrefix; }

    public boolean isShowRank() { return showRank; }

    /**
     * The relay getters report the toggles read in load(); all default to true.
     */
    public boolean isRelayJoin()         { return relayJoin; }
    public boolean isRelayQuit()         { return relayQuit; }
    public boolean isRelayKick()         { return relayKick; }
    public boolean isRelayDeaths()       { return relayDeaths; }
    public boolean isRelayAdvancements() { return relayAdvancements; }
    public String  getServerName() { return serverName; }
    public String  getJoinFormat() { return joinFormat; }
    public String  getQuitFormat() { return quitFormat; }
    public String  getKickFormat() { return kickFormat; }
    public String  getDeathFormat() { return deathFormat; }
    public String  getAdvancementFormat() { return advancementFormat; }
    /**
     * Colour getters return hex text without '#'.
     */
    public String  getJoinEmbedColor() { return joinEmbedColor; }
    public String  getQuitEmbedColor() { return quitEmbedColor; }
    public String  getKickEmbedColor() { return kickEmbedColor; }
    public String  getDeathEmbedColor() { return deathEmbedColor; }
    public String  getAdvancementEmbedColor() { return advancementEmbedColor; }

    public boolean isConsoleEnabled()        { return consoleEnabled; }
    /**
     * Returned exactly as configured, with no clamping.
     */
    public int     getConsoleMaxChars()      { return consoleMaxChars; }
    public int     getConsoleBatchInterval() { return consoleBatchInterval; }

    public boolean      isCommandsEnabled()       { return commandsEnabled; }
    /**
     * Callers get a read-only view of the list loaded last; any attempt to modify it throws
     * UnsupportedOperationException.
     */
    public List<String> getAllowedUserIds()        { return Collections.unmodifiableList(allowedUserIds); }
    public List<String> getAllowedRoleIds()        { return Collections.unmodifiableList(allowedRoleIds); }
    public List<String> getBlockedCommands()       { return Collections.unmodifiableList(blockedCommands); }
    public String       getCommandLogFormat()      { return commandLogFormat; }
    public String       getDenyMessage()           { return denyMessage; }
    public boolean      isSendOutputResponse()     { return sendOutputResponse; }
    public String       getExecutionEmbedColor()   { return executionEmbedColor; }
    public String       getUnauthorizedAttemptEmbedColor() { return unauthorizedAttemptEmbedColor; }

    /**
     * Read-only view of the role permission map. The lists inside it are the ones read from the
     * file and are not wrapped.
     */
    public Map<String, List<String>> getRoleCommandPermissions() {
        return Collections.unmodifiableMap(roleCommandPermissions);
    }

    /**
     * Returns the stored list directly, not as a read-only view. It returns null for any role not
     * in the map, including a role configured with an empty list.
     */
    public List<String> getRoleAllowedCommands(String roleId) {
        return roleCommandPermissions.get(roleId);
    }

    /**
     * The guild-lock getters expose the four guild-security flags.
     */
    public boolean isGuildLockEnabled()        { return guildLockEnabled; }
    public boolean isGuildLockNotifyConsole()  { return guildLockNotifyConsole; }
    public boolean isGuildLockDmOwner()        { return guildLockDmOwner; }
    public boolean isGuildLockDumpMembers()    { return guildLockDumpMembers; }

    public boolean isPvpKillFeedEnabled() { return pvpKillFeedEnabled; }
    /**
     * Kill-feed embed colour, as hex text.
     */
    public String  getPvpKillFeedEmbedColor() { return pvpKillFeedEmbedColor; }

    public boolean      isBotStatusEnabled()          { return botStatusEnabled; }
    public int          getBotStatusCycleInterval()   { return botStatusCycleInterval; }
    /**
     * Never null after load(), because load() replaces a null custom-message list with an empty
     * one.
     */
    public List<String> getBotStatusCustomMessages()  { return Collections.unmodifiableList(botStatusCustomMessages); }

    public boolean isBlockMentions() { return blockMentions; }
    public boolean isKickOnMassMention() { return kickOnMassMention; }
    public String getMassMentionKickReason() { return massMentionKickReason; }

    /**
     * Playtime tracking flag, default true.
     */
    public boolean isPlaytimeEnabled() { return playtimeEnabled; }
}
