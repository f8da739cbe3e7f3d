/*
 * Checks the plug-in's own lifecycle: first start with no config, the /bridavio status and reload
 * commands, shutdown, and playtime that survives quits and restarts. Each test builds its own
 * Harness in a fresh temporary folder. firstStart writes no config.yml, so the plug-in makes one
 * from its defaults and leaves the bot unconnected. Two tests close the harness themselves instead
 * of using try-with-resources. They do this because they read playtime.yml after the plug-in has
 * stopped and reuse h.dir for a restart.
 */
package com.bridavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 5: enable, /bridavio status and reload, disable, playtime. */
class ServerJobsTest {

    @Test
    void firstStartWritesConfigAndEnablesWithTheBotOff() throws Exception {
        // The bot token is not TOKEN here, so the harness does not wait for a connection and the
        // bot stays off.
        try (Harness h = Harness.firstStart()) {
            assertTrue(h.config.exists());
            assertTrue(Files.readString(h.config.toPath()).contains("YOUR_BOT_TOKEN_HERE"));
            assertTrue(h.log.contains("[BridaVio] BridaVio: Bot token not configured!"));
            assertTrue(h.log.contains("[BridaVio] BridaVio: Guild ID not configured!"));
            assertTrue(h.log.contains("[BridaVio] BridaVio has been enabled!"));
            assertFalse(h.plugin.getBotManager().isConnected());
        }
    }

    @Test
    void statusForAdminsOnly() throws Exception {
        try (Harness h = new Harness()) {
            Player op = h.server.join("Admin", false);
            Player guest = h.server.join("Guest", false);
            // Only Admin is made operator; Guest's command further down must be refused.
            h.server.console("op Admin");
            // /bridavio with no subcommand answers with the status block.
            h.server.playerCommand("Admin", "bridavio");
            String status = h.lastSeenBy(op);
            assertTrue(status.startsWith("---[BridaVio Status]---"), status);
            assertTrue(status.contains("Bot: Connected") && status.contains("Console Relay: Running"), status);
            // An unknown subcommand gets the usage line instead of the status.
            h.server.playerCommand("Admin", "bridavio nonsense");
            assertEquals("Usage: /bridavio <reload|status>", h.lastSeenBy(op));
            h.server.playerCommand("Guest", "bridavio status");
            assertEquals("You do not have permission to use this command.", h.lastSeenBy(guest));
        }
    }

    @Test
    void reloadAppliesConsoleCommandAndPlaytimeSettings() throws Exception {
        try (Harness h = new Harness("playtime.enabled", false, "commands.enabled", true)) {
            assertNull(h.plugin.getPlaytimeTracker());
            assertTrue(h.discord.registeredCommands().contains("execute"));
            Player steve = h.server.join("Steve", false);
            h.reload("console.enabled", false, "commands.enabled", false, "playtime.enabled", true);
            assertFalse(h.plugin.getConsoleRelay().isRunning());
            // An exact, ordered match: "execute" is gone with commands.enabled false, and
            // "playtime" appears now that playtime is on.
            Harness.await(() -> h.discord.registeredCommands().equals(List.of("list", "tps", "playtime")));
            assertNotNull(h.plugin.getPlaytimeTracker());
            // Slightly over a second, so a session counted in whole seconds reaches at least 1. It
            // shows that Steve, who joined before the tracker existed, was picked up at reload.
            Thread.sleep(1100);
            assertTrue(h.plugin.getPlaytimeTracker().getCurrentSession(steve.getUniqueId()) >= 1, "online at reload, tracked");
            // Only console.enabled changes; the other values set by the earlier reload stay in the
            // file.
            h.reload("console.enabled", true);
            assertTrue(h.plugin.getConsoleRelay().isRunning());
        }
    }

    @Test
    void disableSavesPlaytimeAndShutsTheBotDown() throws Exception {
        // Not in try-with-resources, because the assertions below run after close.
        Harness h = new Harness();
        h.server.join("Steve", false);
        h.close();
        assertFalse(h.plugin.getBotManager().isConnected());
        assertFalse(h.plugin.getConsoleRelay().isRunning());
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(h.dir, "plugins/BridaVio/playtime.yml"));
        // Steve is the only player who ever joined, so the first top-level key in playtime.yml is
        // his UUID and its last-name is checked.
        assertEquals("Steve", saved.getString(saved.getKeys(false).iterator().next() + ".last-name", null));
    }

    @Test
    void playtimeIsKeptAcrossQuitsAndRestarts() throws Exception {
        Harness h = new Harness();
        Player steve = h.server.join("Steve", false);
        h.close();
        File playtime = new File(h.dir, "plugins/BridaVio/playtime.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(playtime);
        // 7260 seconds is 2 hours and 60 seconds, which formats as "2h 1m" after the restart.
        yml.set(steve.getUniqueId() + ".playtime", 7260);
        yml.save(playtime);

        // Reuses the folder with its config.yml and playtime.yml. No config is rewritten, so the
        // saved token connects the bot again.
        try (Harness again = Harness.restart(h.dir)) {
            PlaytimeTracker tracker = again.plugin.getPlaytimeTracker();
            // The lower-case "steve" still finds the UUID, so lookup by name ignores case.
            assertEquals(steve.getUniqueId(), tracker.getUuidByName("steve"));
            assertEquals("2h 1m", tracker.formatPlaytime(tracker.getTotalPlaytime(steve.getUniqueId())));
            again.server.join("Steve", false);
            Thread.sleep(1100);
            // Quitting adds the session of just over a second to the total, giving at least 7260 +
            // 1, and sets the current session back to 0.
            again.server.quit("Steve");
            assertTrue(tracker.getTotalPlaytime(steve.getUniqueId()) >= 7261);
            assertEquals(0, tracker.getCurrentSession(steve.getUniqueId()));
        }
    }

    @Test
    void configDefaultsForMissingKeysAndTheRolePermissionMap() throws Exception {
        try (Harness h = Harness.firstStart()) {
            // Replaces the whole config with only a role map. Every other getter below returns its
            // default after the reload.
            Files.writeString(h.config.toPath(), "commands:\n  role-command-permissions:\n    111: [say, list]\n    '222': []\n");
            h.server.console("bridavio reload");
            PluginConfig config = h.plugin.getPluginConfig();
            assertEquals("", config.getBotToken());
            assertFalse(config.isCommandsEnabled());
            assertTrue(config.isRelayJoin() && config.isGuildLockEnabled());
            assertEquals(4080, config.getConsoleMaxChars());
            assertEquals("{username} joined {server}", config.getJoinFormat());
            // The unquoted YAML key 111 comes back as the string "111". Role 222, with an empty
            // list, is left out of the map completely.
            assertEquals(Map.of("111", List.of("say", "list")), config.getRoleCommandPermissions());
            assertNull(config.getRoleAllowedCommands("222"));
        }
    }

    @Test
    void playtimeFormat() throws Exception {
        try (Harness h = Harness.firstStart()) {
            PlaytimeTracker tracker = h.plugin.getPlaytimeTracker();
            // A negative value gives "0m", and so does 59 seconds, because any part of a minute is
            // dropped.
            assertEquals("0m", tracker.formatPlaytime(-5));
            assertEquals("0m", tracker.formatPlaytime(59));
            assertEquals("1h 0m", tracker.formatPlaytime(3600));
            // 86,460 seconds is 1 day plus 60 seconds. Once a larger unit appears, every smaller
            // unit is shown, even when it is 0.
            assertEquals("1d 0h 1m", tracker.formatPlaytime(86_460));
        }
    }
}
