/*
 * Owns the JDA connection and everything the plugin sends to Discord. The constructor starts a
 * connector thread; connect builds JDA with ChatRelay, the command handler and this class as
 * listeners; onReady then registers commands, checks each guild and starts the status timer. Each
 * send method looks its channel ID up in the config at call time, resolves it against the live
 * JDA, and queues the request asynchronously, logging any failure. jda is written from the
 * connector and event threads and read from the server thread, and the shutDown flag lets a
 * shutdown that runs while build is still blocking close the instance once it appears.
 */
package com.bridavio.relay;

import com.bridavio.BridaVioPlugin;
import com.bridavio.PluginConfig;
import com.bridavio.TextUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.guild.GuildJoinEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.exceptions.InvalidTokenException;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;
import net.dv8tion.jda.api.utils.MemberCachePolicy;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

/**
 * The Discord bot. Connects with the configured token, hands Discord events to ChatRelay and
 * AtlasCommandHandler, registers the slash commands, guards the guild, cycles the bot's status and
 * sends everything the plugin posts. Every send is skipped quietly while the bot is off or the
 * channel is not set.
 */
public class BotManager extends ListenerAdapter {

    private final BridaVioPlugin plugin;
    /**
     * Null until build returns or READY arrives, whichever is first, and stays null after a failed
     * connect.
     */
    private volatile JDA jda;
    /**
     * Checked right after build, so a connection finishing after shutdown() is closed at once.
     */
    private volatile boolean shutDown;
    private ScheduledExecutorService statusCycler;
    /**
     * Grows by one each tick and is taken modulo the current list size.
     */
    private int statusIndex;

    public BotManager(BridaVioPlugin plugin) {
        this.plugin = plugin;
        String token = plugin.getPluginConfig().getBotToken();
        // onEnable has already logged a missing or placeholder token.
        if (token.isEmpty() || token.equals("YOUR_BOT_TOKEN_HERE")) {
            // jda stays null, so isConnected is false and every send finds no channel.
            return;
        }
        // build() checks the token with Discord over the network, so it runs off the server thread.
        Thread connector = new Thread(() -> connect(token), "BridaVio-Connect");
        connector.setDaemon(true);
        connector.start();
    }

    private void connect(String token) {
        // GUILD_MEMBERS with MemberCachePolicy.ALL keeps members cached, which the member dump in
        // secureGuild reads; MESSAGE_CONTENT gives listeners the text of messages.
        JDABuilder builder = JDABuilder.createDefault(token)
                .enableIntents(GatewayIntent.GUILD_MESSAGES, GatewayIntent.MESSAGE_CONTENT, GatewayIntent.GUILD_MEMBERS)
                .setMemberCachePolicy(MemberCachePolicy.ALL)
                .addEventListeners(plugin.getChatRelay(), plugin.getCommandHandler(), this);
        // Optional settings that point JDA at another Discord API and gateway; unset, JDA talks
        // to Discord itself.
        String api = System.getProperty("bridavio.discord-api");
        String gateway = System.getProperty("bridavio.discord-gateway");
        if (api != null) {
            builder.setRestConfig(new RestConfig().setBaseUrl(api));
        }
        if (gateway != null) {
            builder.setSessionController(new ConcurrentSessionController() {
                @Override
                public @NotNull String getGateway() {
                    return gateway;
                }
            });
        }
        try {
            JDA built = builder.build();
            jda = built;
            // A shutdown that ran while build blocked saw jda as null and could not close it, so
            // it is closed here.
            if (shutDown) {
                built.shutdown();
            }
        } catch (InvalidTokenException e) {
            plugin.getLogger().severe("Discord refused the bot token. Check 'bot-token' in config.yml. Discord features are disabled.");
        } catch (RuntimeException e) {
            plugin.getLogger().severe("Could not connect the Discord bot: " + e.getMessage());
        }
    }

    @Override
    public void onReady(@NotNull ReadyEvent event) {
        // READY can arrive before build() has returned.
        jda = event.getJDA();
        plugin.getLogger().info("Discord bot connected as " + event.getJDA().getSelfUser().getName() + ".");
        refreshSlashCommands();
        // Each guild the bot is already in is checked at connect time.
        event.getJDA().getGuilds().forEach(this::secureGuild);
        startStatusCycling();
    }

    @Override
    public void onGuildJoin(@NotNull GuildJoinEvent event) {
        // Joining a guild may make the home guild available, so the commands are pushed again.
        refreshSlashCommands();
        secureGuild(event.getGuild());
    }

    /**
     * Registers the slash commands in the configured guild: /list and /tps always, /execute while
     * commands are enabled, /playtime while playtime is enabled.
     */
    public void refreshSlashCommands() {
        // Null while disconnected, when guild-id is not all digits, or when the bot is not in that
        // guild.
        Guild guild = homeGuild();
        if (guild == null) {
            return;
        }
        PluginConfig config = plugin.getPluginConfig();
        List<CommandData> commands = new ArrayList<>();
        commands.add(Commands.slash("list", "Show the players online"));
        commands.add(Commands.slash("tps", "Show the server's performance"));
        if (config.isCommandsEnabled()) {
            commands.add(Commands.slash("execute", "Run a command on the server console")
                    .addOption(OptionType.STRING, "command", "The command to run", true));
        }
        if (config.isPlaytimeEnabled()) {
            commands.add(Commands.slash("playtime", "Show a player's playtime")
                    .addOption(OptionType.STRING, "player", "The player's name", true));
        }
        // updateCommands replaces the guild's whole command set, so a command switched off in
        // config disappears on the next refresh.
        guild.updateCommands().addCommands(commands).queue(
                done -> plugin.getLogger().info("Registered " + done.size() + " slash commands."),
                error -> plugin.getLogger().warning("Could not register slash commands: " + error.getMessage()));
    }

    /** Sends a player's chat line, then tracks it so Discord replies to it can name the player. */
    public void sendChatMessageWithTracking(String text, String playerName, String snippet) {
        // Null while the bot is off or the chat channel is unset; the line is then dropped.
        TextChannel channel = channel(plugin.getPluginConfig().getChatChannelId());
        if (channel != null) {
            // Tracking waits for the success callback because it needs the message ID Discord
            // assigns.
            channel.sendMessage(text).queue(
                    sent -> plugin.getChatRelay().trackMessage(sent.getIdLong(), playerName, snippet),
                    error -> plugin.getLogger().warning("Could not relay chat to Discord: " + error.getMessage()));
        }
    }

    public void sendChatEmbed(MessageEmbed embed) {
        sendEmbed(plugin.getPluginConfig().getChatChannelId(), embed);
    }

    public void sendConsoleExecutionEmbed(String username, String userId, String displayName, String avatarUrl, String command) {
        sendConsoleCommandEmbed("Command Executed", plugin.getPluginConfig().getExecutionEmbedColor(),
                username, userId, displayName, avatarUrl, command);
    }

    public void sendConsoleUnauthorizedAttemptEmbed(String username, String userId, String displayName, String avatarUrl, String command) {
        sendConsoleCommandEmbed("Unauthorized Command Attempt", plugin.getPluginConfig().getUnauthorizedAttemptEmbedColor(),
                username, userId, displayName, avatarUrl, command);
    }

    private void sendConsoleCommandEmbed(String title, String color, String username, String userId,
                                         String displayName, String avatarUrl, String command) {
        // Author line shows the Discord display name and avatar with no link.
        EmbedBuilder embed = new EmbedBuilder()
                .setColor(ChatRelay.decodeColor(color))
                .setAuthor(displayName, null, avatarUrl)
                .setTitle(title)
                .addField("User", username + " (" + userId + ")", false)
                .addField("Command", "`/" + command + "`", false)
                .setTimestamp(Instant.now());
        sendEmbed(plugin.getPluginConfig().getConsoleChannelId(), embed.build());
    }

    /** Sends one batch of console lines to the console channel, as a code block. */
    public void sendConsoleBatch(String lines) {
        // The code fence adds 8 characters, so a 60-character batch makes a 68-character
        // description.
        sendEmbed(plugin.getPluginConfig().getConsoleChannelId(),
                new EmbedBuilder().setDescription("```\n" + lines + "\n```").build());
    }

    private void sendEmbed(String channelId, MessageEmbed embed) {
        TextChannel channel = channel(channelId);
        if (channel != null) {
            channel.sendMessageEmbeds(embed).queue(null,
                    error -> plugin.getLogger().warning("Could not send to Discord: " + error.getMessage()));
        }
    }

    /**
     * Leaves a guild other than the configured one, with the notices guild-security asks for.
     * Never acts while guild-id is unset.
     */
    private void secureGuild(Guild guild) {
        PluginConfig config = plugin.getPluginConfig();
        String homeId = config.getGuildId();
        // guild-id that is empty or still the placeholder turns the lock off, so the bot never
        // leaves every guild for want of a home.
        if (!config.isGuildLockEnabled() || homeId.isEmpty() || homeId.equals("YOUR_GUILD_ID_HERE")
                || guild.getId().equals(homeId)) {
            return;
        }
        plugin.getLogger().warning("Leaving unauthorized Discord server " + guild.getName() + " (" + guild.getId() + ").");
        if (config.isGuildLockNotifyConsole()) {
            sendEmbed(config.getConsoleChannelId(), new EmbedBuilder()
                    .setColor(ChatRelay.decodeColor(config.getUnauthorizedAttemptEmbedColor()))
                    .setTitle("Left Unauthorized Server")
                    .addField("Server", guild.getName() + " (" + guild.getId() + ")", false)
                    .addField("Owner ID", guild.getOwnerId(), false)
                    .addField("Members", String.valueOf(guild.getMemberCount()), false)
                    .setTimestamp(Instant.now())
                    .build());
        }
        if (config.isGuildLockDumpMembers()) {
            // Lists the cached members, one "name (id)" per member, joined by commas.
            plugin.getLogger().info("Members of " + guild.getName() + ": " + guild.getMembers().stream()
                    .map(m -> m.getUser().getName() + " (" + m.getId() + ")")
                    .collect(Collectors.joining(", ")));
        }
        // The owner is written to before leaving, while the bot still shares the server with them.
        Runnable leave = () -> guild.leave().queue(null,
                error -> plugin.getLogger().warning("Could not leave " + guild.getId() + ": " + error.getMessage()));
        // leave runs on success and on failure, so an owner with closed DMs does not keep the bot
        // in the guild.
        if (config.isGuildLockDmOwner()) {
            guild.retrieveOwner()
                    .flatMap(owner -> owner.getUser().openPrivateChannel())
                    .flatMap(dm -> dm.sendMessage("This bot is private to one server, so it has left **"
                            + guild.getName() + "**."))
                    .queue(sent -> leave.run(), error -> leave.run());
        } else {
            leave.run();
        }
    }

    /** Shows the player count, then each custom message in turn, every cycle interval. */
    private synchronized void startStatusCycling() {
        // Stops any earlier timer, so a repeated call replaces the cycler rather than adding a
        // second one.
        stopStatusCycling();
        PluginConfig config = plugin.getPluginConfig();
        if (!config.isBotStatusEnabled()) {
            return;
        }
        statusCycler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BridaVio-Status");
            t.setDaemon(true);
            return t;
        });
        long interval = Math.max(1, config.getBotStatusCycleInterval());
        // Initial delay zero, so the first status shows immediately.
        statusCycler.scheduleAtFixedRate(this::showNextStatus, 0, interval, TimeUnit.SECONDS);
    }

    private void showNextStatus() {
        // Rebuilt on each tick, so edited custom messages apply on the next one; with one custom
        // message, ticks alternate player count, custom, player count.
        List<String> statuses = new ArrayList<>();
        statuses.add("{online}/{max} players online");
        statuses.addAll(plugin.getPluginConfig().getBotStatusCustomMessages());
        // Values are filled in per tick, so "{online}/{max} players online" becomes, say, "1/20
        // players online" right after a join.
        String status = TextUtil.format(statuses.get(statusIndex++ % statuses.size()),
                "online", String.valueOf(Bukkit.getOnlinePlayers().size()),
                "max", String.valueOf(Bukkit.getMaxPlayers()));
        // Cycling starts only from onReady, which has already set jda.
        jda.getPresence().setActivity(Activity.playing(status));
    }

    private synchronized void stopStatusCycling() {
        if (statusCycler != null) {
            statusCycler.shutdownNow();
            statusCycler = null;
        }
    }

    public boolean isConnected() {
        // Reports false while connecting or reconnecting, not just when off.
        return jda != null && jda.getStatus() == JDA.Status.CONNECTED;
    }

    /** Stops status cycling and shuts JDA down, waiting briefly for it to close. */
    public void shutdown() {
        // Set before jda is read, so connect sees it if build is still running.
        shutDown = true;
        stopStatusCycling();
        JDA current = jda;
        if (current != null) {
            current.shutdown();
            try {
                // Waits up to 5 seconds for a clean close, then forces it.
                if (!current.awaitShutdown(5, TimeUnit.SECONDS)) {
                    current.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    private Guild homeGuild() {
        String guildId = plugin.getPluginConfig().getGuildId();
        // An empty or placeholder guild-id fails the digits check and yields null instead of a
        // lookup.
        return jda == null || !guildId.matches("\\d+") ? null : jda.getGuildById(guildId);
    }

    private TextChannel channel(String channelId) {
        // Same digits check as homeGuild, so unset channels make every send a quiet no-op.
        return jda == null || !channelId.matches("\\d+") ? null : jda.getTextChannelById(channelId);
    }
}
