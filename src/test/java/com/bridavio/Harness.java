package com.bridavio;

import static org.junit.jupiter.api.Assertions.fail;

import com.bridavio.stubs.discord.DiscordStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * The plug-in as a user runs it: loaded by the Paper stand-in from its build output, with the bot
 * on the Discord stand-in. Settings are config.yml paths and values, applied over the shipped file.
 */
final class Harness implements AutoCloseable {
    static final String TOKEN = "test-token";

    final DiscordStandIn discord = new DiscordStandIn(TOKEN);
    final List<String> log = new CopyOnWriteArrayList<>();
    final File dir;
    final File config;
    final Server server;
    final BridaVioPlugin plugin;
    private final AbstractAppender appender;
    private int chatRead;

    Harness(Object... settings) throws IOException {
        this(null, true, settings);
    }

    /** A harness with no config.yml at all: the plug-in's first start. */
    static Harness firstStart() throws IOException {
        return new Harness(null, false, new Object[0]);
    }

    /** A new start in the folder of a harness that was closed, with its files. */
    static Harness restart(File dir) throws IOException {
        return new Harness(dir, false, new Object[0]);
    }

    private Harness(File existing, boolean writeConfig, Object[] settings) throws IOException {
        discord.start(0);
        System.setProperty("bridavio.discord-api", discord.apiUrl());
        System.setProperty("bridavio.discord-gateway", discord.gatewayUrl());
        dir = existing != null ? existing : Files.createTempDirectory("bridavio").toFile();
        config = new File(dir, "plugins/BridaVio/config.yml");
        appender = new AbstractAppender("test-log", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                log.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        ((Logger) LogManager.getRootLogger()).addAppender(appender);
        if (writeConfig) {
            config.getParentFile().mkdirs();
            Files.copy(new File("src/main/resources/config.yml").toPath(), config.toPath());
            configure("bot-token", TOKEN, "guild-id", discord.homeGuildId(),
                    "channels.chat-channel-id", discord.chatChannelId(),
                    "channels.console-channel-id", discord.consoleChannelId());
            configure(settings);
        }
        server = new Server(dir);
        server.start();
        plugin = (BridaVioPlugin) server.loadPlugin(new File("target/classes"));
        if (TOKEN.equals(plugin.getPluginConfig().getBotToken())) {
            boolean home = discord.homeGuildId().equals(plugin.getPluginConfig().getGuildId());
            await(() -> plugin.getBotManager().isConnected() && (!home || !discord.registeredCommands().isEmpty()));
        }
    }

    void configure(Object... settings) throws IOException {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(config);
        for (int i = 0; i + 1 < settings.length; i += 2) {
            yml.set((String) settings[i], settings[i + 1]);
        }
        yml.save(config);
    }

    /** Changes settings and runs /bridavio reload from the console. */
    void reload(Object... settings) throws IOException {
        configure(settings);
        server.console("bridavio reload");
    }

    /** What the bot posted in #chat, one readable line a message. */
    List<String> chat() {
        return discord.sentTo(discord.chatChannelId()).stream().map(DiscordStandIn::describe).toList();
    }

    List<String> consoleChannel() {
        return discord.sentTo(discord.consoleChannelId()).stream().map(DiscordStandIn::describe).toList();
    }

    /** Waits for the next line in #chat, after the last one awaited, that holds the text. */
    String awaitChat(String text) {
        await(() -> chat().stream().skip(chatRead).anyMatch(m -> m.contains(text)));
        List<String> chat = chat();
        while (!chat.get(chatRead).contains(text)) {
            chatRead++;
        }
        return chat.get(chatRead++);
    }

    /** Waits until the interaction has its final answer (the reply, then an edit) and returns that. */
    String awaitAnswer(String interactionId, int answers) {
        await(() -> discord.interactionAnswers(interactionId).size() >= answers);
        return discord.interactionAnswers(interactionId).get(answers - 1);
    }

    String lastSeenBy(Player player) {
        List<String> seen = player.getReceivedMessages();
        return seen.isEmpty() ? "" : seen.get(seen.size() - 1);
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.stop();
        ((Logger) LogManager.getRootLogger()).removeAppender(appender);
        discord.stop();
    }
}
