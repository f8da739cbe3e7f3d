/*
 * Sets up and runs the plugin. onEnable loads the configuration and warns when the bot token or
 * guild ID is empty or still a placeholder. It then builds the playtime tracker, chat relay,
 * console relay, command handler and bot manager, and starts a five-minute playtime autosave. The
 * components sit in fields reached through getters and the static getInstance. The /bridavio
 * command shows a MiniMessage status panel or reloads config.yml, bringing the console relay and
 * playtime tracker in line with it. onDisable flushes playtime before shutting down the bot and
 * the console relay.
 */
package com.bridavio;

import com.bridavio.commands.AtlasCommandHandler;
import com.bridavio.console.ConsoleRelay;
import com.bridavio.relay.BotManager;
import com.bridavio.relay.ChatRelay;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Main plugin class for BridaVio.
 */
public class BridaVioPlugin extends JavaPlugin {
    
    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so getInstance returns
     * null outside that window.
     */
    private static BridaVioPlugin instance;
    private PluginConfig pluginConfig;
    private BotManager botManager;
    private ChatRelay chatRelay;
    private ConsoleRelay consoleRelay;
    private AtlasCommandHandler commandHandler;
    /**
     * Stays null while playtime is disabled. The reload command can create it later, and once set
     * it is never cleared, so callers of getPlaytimeTracker must handle null.
     */
    private PlaytimeTracker playtimeTracker;
    
    @Override
    public void onEnable() {
        // Assigned before any component is constructed, so constructors that call getInstance
        // already see this plugin.
        instance = this;
        
        // Save default config
        saveDefaultConfig();
        
        // Initialize configuration
        this.pluginConfig = new PluginConfig(this);
        this.pluginConfig.load();
        
        // Validate required configuration
        if (pluginConfig.getBotToken().isEmpty() || pluginConfig.getBotToken().equals("YOUR_BOT_TOKEN_HERE")) {
            // These warnings do not abort onEnable; every component below is still created.
            getLogger().severe("===========================================");
            getLogger().severe("BridaVio: Bot token not configured!");
            getLogger().severe("Please set 'bot-token' in config.yml");
            getLogger().severe("===========================================");
            getLogger().severe("Plugin will load but Discord features are disabled.");
        }
        
        // Like the token check, this only logs; startup continues with the unset guild ID.
        if (pluginConfig.getGuildId().isEmpty() || pluginConfig.getGuildId().equals("YOUR_GUILD_ID_HERE")) {
            getLogger().severe("===========================================");
            getLogger().severe("BridaVio: Guild ID not configured!");
            getLogger().severe("Please set 'guild-id' in config.yml");
            getLogger().severe("===========================================");
            getLogger().severe("Guild security will not leave any servers until guild-id is set.");
        }
        
        // Initialize playtime tracker before chat relay
        if (pluginConfig.isPlaytimeEnabled()) {
            // The constructor reads playtime.yml at once, so stored totals and last names are in
            // memory before any join event reaches it.
            this.playtimeTracker = new PlaytimeTracker(this);
            getLogger().info("Playtime tracking enabled.");
        }
        
        // Initialize chat relay and register event listeners
        this.chatRelay = new ChatRelay(this);
        getServer().getPluginManager().registerEvents(chatRelay, this);
        
        // Initialize console relay
        this.consoleRelay = new ConsoleRelay(this);
        if (pluginConfig.isConsoleEnabled()) {
            consoleRelay.start();
            getLogger().info("Console relay enabled - forwarding logs to Discord.");
        }
        
        // Initialize command handler
        this.commandHandler = new AtlasCommandHandler(this);
        
        // Initialize bot manager
        this.botManager = new BotManager(this);
        
        // Schedule periodic playtime saving (every 5 minutes = 6000 ticks)
        // Scheduled even while playtime is off, so a tracker that a reload creates is saved too.
        // Bukkit timers count in ticks. 6000 ticks is 5 minutes at 20 ticks per second, and
        // the first save waits one full period. The task runs on the main thread, the same
        // thread as the join and quit handlers. Exceptions are caught here and logged as one
        // short warning line.
        getServer().getScheduler().runTaskTimer(this, () -> {
            // Checked on every run rather than once, because the field can go from null to a
            // tracker after a reload.
            if (playtimeTracker == null) return;
            try {
                // saveData writes each total plus the time of any open session but leaves sessions
                // open. A player online for 10 minutes is saved with 600 extra seconds and keeps
                // counting.
                playtimeTracker.saveData();
            } catch (Exception e) {
                getLogger().warning("Failed to save playtime data: " + e.getMessage());
            }
        }, 6000L, 6000L);
        
        // This summary reflects the configuration at enable time only; the reload command does not
        // print it again.
        getLogger().info("BridaVio has been enabled!");
        getLogger().info("Chat relay: Active (Java + Bedrock support)");
        getLogger().info("Chat format: Player messages = plain text | Events = embeds");
        getLogger().info("Display: Platform=" + pluginConfig.isShowPlatformPrefix() + " Rank=" + pluginConfig.isShowRank());
        getLogger().info("Event relays: Join=" + pluginConfig.isRelayJoin() + 
                        " Quit=" + pluginConfig.isRelayQuit() + 
                        " Kick=" + pluginConfig.isRelayKick() + 
                        " Death=" + pluginConfig.isRelayDeaths() + 
                        " Advancement=" + pluginConfig.isRelayAdvancements());
        getLogger().info("PvP Kill Feed: " + (pluginConfig.isPvpKillFeedEnabled() ? "Enabled" : "Disabled"));
        getLogger().info("Bot Status Cycling: " + (pluginConfig.isBotStatusEnabled() ? "Enabled" : "Disabled"));
        getLogger().info("Mention Protection: " + 
                        (pluginConfig.isBlockMentions() ? "Enabled" : "Disabled") + 
                        " | Kick on Mass Mention: " + 
                        (pluginConfig.isKickOnMassMention() ? "Enabled" : "Disabled"));
        getLogger().info("Playtime Tracking: " + (pluginConfig.isPlaytimeEnabled() ? "Enabled" : "Disabled"));
        getLogger().info("Guild security: " + (pluginConfig.isGuildLockEnabled() ? "Enabled" : "Disabled"));
        getLogger().info("Per-Role Command Permissions: " + 
                (pluginConfig.getRoleCommandPermissions().isEmpty() ? "Not configured (all authorized roles get full access)" : 
                 pluginConfig.getRoleCommandPermissions().size() + " role(s) configured"));
    }
    
    /**
     * The null checks below matter because a field stays null if onEnable stopped before assigning
     * it.
     */
    @Override
    public void onDisable() {
        // Save playtime data before shutdown
        if (playtimeTracker != null) {
            try {
                // flushAndSave folds every open session into the totals and clears the sessions
                // before writing. Later reads therefore do not add the same session a second time.
                playtimeTracker.flushAndSave();
                getLogger().info("Playtime data saved.");
            } catch (Exception e) {
                // Caught so that a failed save still lets the bot manager and console relay shut
                // down below.
                getLogger().warning("Failed to save playtime data on disable: " + e.getMessage());
            }
        }
        
        if (botManager != null) {
            botManager.shutdown();
        }
        
        if (consoleRelay != null) {
            consoleRelay.stop();
        }
        
        getLogger().info("BridaVio has been disabled!");
        // Clearing the static reference stops getInstance from returning a disabled plugin.
        instance = null;
    }
    
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, 
                            @NotNull String label, @NotNull String[] args) {
        // Returning false for any other command name makes Bukkit show that command's usage text.
        if (!command.getName().equalsIgnoreCase("bridavio")) {
            return false;
        }
        
        // Returning true after the denial keeps Bukkit from also printing usage text.
        if (!sender.hasPermission("bridavio.admin")) {
            sender.sendMessage("You do not have permission to use this command.");
            return true;
        }
        
        if (args.length == 0) {
            sendStatus(sender);
            return true;
        }
        
        // Lowercasing makes subcommands case-insensitive, so "RELOAD" behaves like "reload". Any
        // arguments after the first are ignored.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                // Bukkit's reloadConfig rereads config.yml from disk. It runs before
                // pluginConfig.load so the new values are in place when the load runs.
                reloadConfig();
                pluginConfig.load();
                sender.sendMessage("BridaVio configuration reloaded.");
                
                // Restart console relay if config changed
                if (pluginConfig.isConsoleEnabled() && (consoleRelay == null || !consoleRelay.isRunning())) {
                    // A stopped relay is replaced by a new instance rather than restarted. Turning
                    // the console off and then on across two reloads therefore yields a fresh
                    // ConsoleRelay.
                    consoleRelay = new ConsoleRelay(this);
                    consoleRelay.start();
                } else if (!pluginConfig.isConsoleEnabled() && consoleRelay != null && consoleRelay.isRunning()) {
                    // The relay object is kept after stopping, so the status panel reports it as
                    // Stopped rather than missing.
                    consoleRelay.stop();
                }
                
                // Refresh slash commands
                if (botManager != null) {
                    botManager.refreshSlashCommands();
                }
                
                // Create playtime tracker if newly enabled
                if (pluginConfig.isPlaytimeEnabled() && playtimeTracker == null) {
                    // An existing tracker is never dropped, even when playtime is turned off on
                    // reload. Players already online get their sessions here, as at a join.
                    playtimeTracker = new PlaytimeTracker(this);
                    // Without this, players online at reload time would have no open session, and
                    // their time until the next join would not be counted.
                    getServer().getOnlinePlayers().forEach(playtimeTracker::onPlayerJoin);
                }
                
                // Sent after the "configuration reloaded" line, so a reload gives the sender two
                // messages.
                sender.sendMessage("BridaVio reloaded successfully.");
            }
            case "status" -> sendStatus(sender);
            // Any subcommand other than reload or status, such as "help", prints only this usage
            // line.
            default -> sender.sendMessage("Usage: /bridavio <reload|status>");
        }
        
        // Every path that reaches here has already answered the sender, so Bukkit's usage text is
        // suppressed.
        return true;
    }
    
    private void sendStatus(CommandSender sender) {
        // Each status is built as a MiniMessage-tagged string and joined into one template, which
        // is parsed once at the end. Bot and console relay report live state, while the other
        // lines read the configuration.
        String botStatus = (botManager != null && botManager.isConnected()) 
            ? "<green>Connected</green>" : "<red>Disconnected</red>";
        String consoleStatus = (consoleRelay != null && consoleRelay.isRunning()) 
            ? "<green>Running</green>" : "<red>Stopped</red>";
        String cmdStatus = pluginConfig.isCommandsEnabled() 
            ? "<green>Enabled</green>" : "<red>Disabled</red>";
        String guildLockStatus = pluginConfig.isGuildLockEnabled() 
            ? "<green>Enabled</green>" : "<red>Disabled</red>";
        String pvpStatus = pluginConfig.isPvpKillFeedEnabled() 
            ? "<green>Enabled</green>" : "<red>Disabled</red>";
        String statusCycleStatus = pluginConfig.isBotStatusEnabled() 
            ? "<green>Enabled</green>" : "<red>Disabled</red>";
        String mentionStatus = pluginConfig.isBlockMentions() 
            ? "<green>Enabled</green>" : "<red>Disabled</red>";
        String playtimeStatus = pluginConfig.isPlaytimeEnabled() 
            ? "<green>Enabled</green>" : "<red>Disabled</red>";
        // Only emptiness is checked, so a wrong but non-empty channel ID still shows as Set.
        String chatChannel = pluginConfig.getChatChannelId().isEmpty() 
            ? "<red>Not Set</red>" : "<green>Set</green>";
        String consoleChannel = pluginConfig.getConsoleChannelId().isEmpty() 
            ? "<red>Not Set</red>" : "<green>Set</green>";
        
        // An empty role map is shown as granting every role full access; otherwise the number of
        // configured roles is shown, for example "3 role(s)".
        String rolePerms = pluginConfig.getRoleCommandPermissions().isEmpty() 
            ? "<gray>None (all roles get full access)</gray>" 
            : "<green>" + pluginConfig.getRoleCommandPermissions().size() + " role(s)</green>";
        
        Component message = MiniMessage.miniMessage().deserialize(
            "<dark_gray>---<gray>[<aqua>BridaVio Status</aqua>]<dark_gray>---\n" +
            "<gray>Bot:</gray> " + botStatus + "\n" +
            "<gray>Chat Channel:</gray> " + chatChannel + "\n" +
            "<gray>Console Channel:</gray> " + consoleChannel + "\n" +
            "<gray>Console Relay:</gray> " + consoleStatus + "\n" +
            "<gray>Command Execution:</gray> " + cmdStatus + "\n" +
            "<gray>Role Permissions:</gray> " + rolePerms + "\n" +
            "<gray>Guild Security:</gray> " + guildLockStatus + "\n" +
            "<gray>PvP Kill Feed:</gray> " + pvpStatus + "\n" +
            "<gray>Bot Status Cycling:</gray> " + statusCycleStatus + "\n" +
            "<gray>Mention Protection:</gray> " + mentionStatus + "\n" +
            "<gray>Playtime Tracking:</gray> " + playtimeStatus + "\n" +
            "<gray>Chat Relay:</gray> <green>Active</green>\n" +
            "<gray>Show Platform:</gray> " + boolToMm(pluginConfig.isShowPlatformPrefix()) + "  " +
            "<gray>Show Rank:</gray> " + boolToMm(pluginConfig.isShowRank()) + "\n" +
            "<gray>Relay Join:</gray> " + boolToMm(pluginConfig.isRelayJoin()) + "  " +
            "<gray>Quit:</gray> " + boolToMm(pluginConfig.isRelayQuit()) + "  " +
            "<gray>Kick:</gray> " + boolToMm(pluginConfig.isRelayKick()) + "\n" +
            "<gray>Relay Deaths:</gray> " + boolToMm(pluginConfig.isRelayDeaths()) + "  " +
            "<gray>Advancements:</gray> " + boolToMm(pluginConfig.isRelayAdvancements())
        );
        
        // The whole panel is one Component, so the player receives it as a single multi-line chat
        // message.
        sender.sendMessage(message);
    }
    
    private String boolToMm(boolean value) {
        // Used for the compact yes/no pairs at the bottom of the status panel, in the same green
        // and red as the other status values.
        return value ? "<green>Yes</green>" : "<red>No</red>";
    }
    
    public static BridaVioPlugin getInstance() {
        return instance;
    }
    
    public PluginConfig getPluginConfig() {
        return pluginConfig;
    }
    
    public BotManager getBotManager() {
        return botManager;
    }
    
    public ChatRelay getChatRelay() {
        return chatRelay;
    }
    
    public ConsoleRelay getConsoleRelay() {
        return consoleRelay;
    }
    
    public AtlasCommandHandler getCommandHandler() {
        return commandHandler;
    }
    
    public PlaytimeTracker getPlaytimeTracker() {
        return playtimeTracker;
    }
}
