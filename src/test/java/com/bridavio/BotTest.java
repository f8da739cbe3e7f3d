/*
 * End-to-end tests that start the plugin inside a Harness with a fake Discord and then check the
 * bot connection, slash command registration, console batching, the guild lock and status cycling.
 * Each test builds its own Harness from config keys paired with values and closes it with
 * try-with-resources. Work that runs on background threads is awaited with Harness.await, or with
 * a fixed sleep where nothing changes to wait for.
 */
package com.bridavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 17 to 20: the bot's connection, the console relay, guild security and status cycling. */
class BotTest {

    @Test
    void connectsAndRegistersSlashCommands() throws Exception {
        try (Harness h = new Harness()) {
            assertTrue(h.log.contains("[BridaVio] Discord bot connected as BridaVio."));
            // /execute is missing, so in this Harness commands are off while playtime is on.
            assertEquals(List.of("list", "tps", "playtime"), h.discord.registeredCommands());
            Player op = h.server.join("Op", false);
            op.setOp(true);
            h.server.playerCommand("Op", "bridavio status");
            assertTrue(h.lastSeenBy(op).contains("Bot: Connected"));
        }
    }

    @Test
    void aRefusedTokenLeavesTheBotOffAndTheServerUp() throws Exception {
        try (Harness h = new Harness("bot-token", "not-the-token")) {
            // The refusal happens on the connector thread, so the test waits for the log line.
            Harness.await(() -> h.log.stream().anyMatch(l -> l.startsWith("[BridaVio] Discord refused the bot token.")));
            assertFalse(h.plugin.getBotManager().isConnected());
            h.server.join("Steve", false);
            h.server.chat("Steve", "still here");
            // onReady never ran, so no commands were registered.
            assertTrue(h.discord.registeredCommands().isEmpty());
        }
    }

    @Test
    void consoleLinesAreBatchedAndSplitAtTheLimitUntilStopped() throws Exception {
        // A 60-character limit and a one-second interval keep batches small and quick.
        try (Harness h = new Harness("console.max-chars-per-message", 60, "console.batch-interval-seconds", 1)) {
            String longText = "x".repeat(100);
            // the start-up lines go out first, so that a and b open a batch of their own
            h.server.console("say ready");
            Harness.await(() -> String.join("", batches(h)).contains("[CONSOLE] ready"));
            h.server.console("say a");
            h.server.console("say b");
            // A 100-character line exceeds the limit and must be split across chunks.
            h.server.console("say " + longText);
            // Newlines are removed so the split pieces join back into the whole line.
            Harness.await(() -> String.join("", batches(h)).replace("\n", "").contains("[CONSOLE] " + longText));
            // The limit applies to the lines inside the code fence, not to the fence itself.
            batches(h).forEach(body -> assertTrue(body.length() <= 60, body));
            // a and b must share one batch, joined by a newline.
            assertTrue(batches(h).stream().anyMatch(b -> b.matches("(?s).*INFO] \\[CONSOLE] a\n.*INFO] \\[CONSOLE] b(\n.*)?")), "lines share a batch");
            h.plugin.getConsoleRelay().stop();
            int sent = h.consoleChannel().size();
            h.server.console("say after stop");
            // Longer than two intervals, so a running timer would have sent by now.
            Thread.sleep(2500);
            assertEquals(sent, h.consoleChannel().size());
        }
    }

    /** The console lines of each message in the console channel, without the code block around them. */
    private static List<String> batches(Harness h) {
        // Strips the fake channel's rendering of an embed and its code fence.
        return h.consoleChannel().stream().map(m -> m.substring("[embed | ```\n".length(), m.length() - "\n```]".length())).toList();
    }

    @Test
    void foreignGuildsAreLeftWithNoticeDmAndMemberDump() throws Exception {
        try (Harness h = new Harness()) {
            String evil = h.discord.addGuild("Evil");
            // The fake guild vanishes once the bot has left it.
            Harness.await(() -> !h.discord.guildIds().contains(evil));
            assertEquals(List.of("This bot is private to one server, so it has left **Evil**."), h.discord.directMessages());
            Harness.await(() -> h.consoleChannel().stream().anyMatch(m -> m.contains("Left Unauthorized Server | Server: Evil (" + evil)));
            assertTrue(h.log.stream().anyMatch(l -> l.startsWith("[BridaVio] Members of Evil: ") && l.contains("Evil-owner (")));
            // The home guild is never left.
            assertTrue(h.discord.guildIds().contains(h.discord.homeGuildId()));
        }
        // A placeholder guild-id turns the lock off, so no guild is left.
        try (Harness h = new Harness("guild-id", "YOUR_GUILD_ID_HERE")) {
            String other = h.discord.addGuild("Other");
            // Nothing changes when the lock is off, so a fixed wait stands in for awaiting.
            Thread.sleep(1000);
            assertTrue(h.discord.guildIds().containsAll(List.of(other, h.discord.homeGuildId())));
        }
    }

    @Test
    void statusCyclesThroughPlayerCountAndCustomMessages() throws Exception {
        try (Harness h = new Harness("bot-status.cycle-interval-seconds", 1,
                "bot-status.custom-messages", List.of("on {max} slots"))) {
            // The player count shows first, since the status timer starts with no delay.
            Harness.await(() -> "0/20 players online".equals(h.discord.activity()));
            h.server.join("Steve", false);
            Harness.await(() -> "on 20 slots".equals(h.discord.activity()));
            // The next player count reflects Steve's join, as each tick fills values afresh.
            Harness.await(() -> "1/20 players online".equals(h.discord.activity()));
        }
    }
}
