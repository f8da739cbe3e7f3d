/*
 * End-to-end tests for Discord chat relayed into the game and for the /execute, /list, /tps and
 * /playtime slash commands, all sharing one Harness. Setup enables commands, blocks ban, creates
 * roles and members in the fake Discord, then reloads the config with their IDs, since those exist
 * only after creation. Steve stays online throughout and tests reuse the same chat history, so
 * assertions look at the newest messages and any player joined for a test quits before it ends.
 */
package com.bridavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 12 to 16: Discord chat into the game, and the slash commands. */
class DiscordJobsTest {
    private static Harness h;
    private static Player steve;
    private static String boss;
    private static String admin;
    private static String mod;
    private static String helper;

    @BeforeAll
    static void start() throws Exception {
        // Role and user IDs do not exist yet, so the authorization lists come in a later reload.
        h = new Harness("commands.enabled", true, "commands.blocked-commands", List.of("ban"));
        String plainRole = h.discord.addRole("Plain", 0x00FF00, false);
        // Alice holds Plain first and Admin second, yet chat shows [Admin]: the role whose flag is
        // true wins.
        String adminRole = h.discord.addRole("Admin", 0xFF0000, true);
        String modRole = h.discord.addRole("Mod", 0, true);
        String helperRole = h.discord.addRole("Helper", 0, true);
        boss = h.discord.addMember("Boss");
        admin = h.discord.addMember("Alice", plainRole, adminRole);
        mod = h.discord.addMember("Mo", modRole);
        helper = h.discord.addMember("Hal", helperRole);
        // Boss is allowed by user ID, Admin and Mod by role; Mod is limited to say and "kick
        // Nobody", while Helper is in no list.
        h.reload("commands.allowed-user-ids", List.of(boss), "commands.allowed-role-ids", List.of(adminRole, modRole),
                "commands.role-command-permissions", Map.of(modRole, List.of("say", "kick  Nobody")));
        steve = h.server.join("Steve", false);
    }

    @AfterAll
    static void stop() throws Exception {
        h.close();
    }

    private static String slash(String user, String command, String option) {
        // Commands answered by an edit are awaited with 2 here, while direct ephemeral refusals
        // below use 1.
        return h.awaitAnswer(h.discord.slash(user, command, option), 2);
    }

    @Test
    void discordChatReachesTheGameWithTheFirstHoistedRole() {
        // Bold markers, the emoji, the raw mention and @everyone are all stripped, leaving "hi
        // there".
        h.discord.post(admin, "hi **there** \uD83D\uDE00 <@" + mod + "> @everyone");
        Harness.await(() -> h.lastSeenBy(steve).contains("Alice"));
        assertEquals("[Discord] [Admin] Alice: hi there", h.lastSeenBy(steve));
        // Only an emoji and @here, so nothing is left and no line reaches the game.
        h.discord.post(mod, "\uD83D\uDE00 @here");
        h.discord.post(mod, "plain");
        Harness.await(() -> h.lastSeenBy(steve).contains("plain"));
        assertEquals("[Discord] [Mod] Mo: plain", h.lastSeenBy(steve));
        assertTrue(steve.getReceivedMessages().stream().noneMatch(m -> m.endsWith("Mo: ")));
    }

    @Test
    void replyToARelayedMessageNamesThePlayerWithTheSnippet() throws InterruptedException {
        h.server.chat("Steve", "anyone up for the nether?");
        h.awaitChat("Steve: anyone up");
        Thread.sleep(500); // the bot tracks the message once Discord has answered the send
        List<com.fasterxml.jackson.databind.JsonNode> sent = h.discord.sentTo(h.discord.chatChannelId());
        // Replies to the newest message the bot sent to the chat channel, which is Steve's relayed
        // line.
        h.discord.reply(admin, sent.get(sent.size() - 1).get("id").asText(), "me!");
        Harness.await(() -> h.lastSeenBy(steve).startsWith("[Discord] \u21a9"));
        List<String> seen = steve.getReceivedMessages();
        // The quoted snippet comes just before the reply line.
        assertEquals("\u21b3 Steve: anyone up for the nether?", seen.get(seen.size() - 2), "the snippet stands above the reply");
        assertEquals("[Discord] \u21a9 Alice \u2192 Steve: me!", seen.get(seen.size() - 1));
    }

    @Test
    void executeRunsOnTheConsoleAndIsLogged() {
        // The leading slash in the option is dropped; the log line shows "say hello from discord".
        assertEquals("edit: Command executed: `/say hello from discord`", slash(boss, "execute", "/say hello from discord"));
        Harness.await(() -> h.lastSeenBy(steve).equals("[CONSOLE] hello from discord"));
        // #9B59B6 is the colour used for executed commands.
        Harness.await(() -> h.consoleChannel().stream().anyMatch(m -> m.startsWith("[embed #9B59B6 | Boss | Command Executed")
                && m.contains("Command: `/say hello from discord`")));
        assertTrue(h.log.contains("[BridaVio] Discord Executed | Boss (" + boss + "): say hello from discord"));
        assertEquals("edit: Unknown command: `/nosuchcommand`", slash(boss, "execute", "nosuchcommand"));
    }

    @Test
    void executeAuthorizationTiersRoleLimitsAndBlockedCommands() {
        assertTrue(slash(admin, "execute", "list").startsWith("edit: Command executed"), "an unrestricted role");
        // Upper case and a doubled space still match the listed "say".
        assertTrue(slash(mod, "execute", "SAY  hi").startsWith("edit: Command executed"), "a listed command");
        // "kick  Nobody" with two spaces matches "kick Nobody now", so comparison is word by word.
        assertTrue(slash(mod, "execute", "kick Nobody now").startsWith("edit: Command executed"), "whole words");
        String id = h.discord.slash(mod, "execute", "sayhi");
        // "sayhi" is refused because "say" must stand as a whole word.
        assertEquals("reply (ephemeral): Your role does not have permission to execute that command.", h.awaitAnswer(id, 1));
        id = h.discord.slash(helper, "execute", "list");
        assertEquals("reply (ephemeral): Sorry, you cannot run this command.", h.awaitAnswer(id, 1));
        // Namespaced, mixed-case and blocked-list commands are all refused, even for Boss.
        for (String blocked : List.of("minecraft:stop", "ban Steve", "bukkit:op Steve", "BridaVio reload")) {
            id = h.discord.slash(boss, "execute", blocked);
            assertEquals("reply (ephemeral): That command is not allowed to be executed from Discord.", h.awaitAnswer(id, 1));
        }
        // Six refusals in all: sayhi, Helper's attempt and the four blocked commands, each logged
        // in #8B0000.
        Harness.await(() -> h.consoleChannel().stream().filter(m -> m.startsWith("[embed #8B0000 | ")).count() == 6);
    }

    @Test
    void listShowsPlayersWithPlatformAndPlaytime() {
        // A Bedrock player shows its own platform tag; it quits at the end to keep the count at 1
        // for other tests.
        h.server.join("Bedrocker", true);
        String list = slash(boss, "list", null);
        assertTrue(list.startsWith("edit: [embed #5865F2 | Online Players (2/20) | "), list);
        assertTrue(list.contains("[Java] Steve | 0m\n") && list.contains("[Bedrock] Bedrocker | 0m\n"), list);
        h.server.quit("Bedrocker");
    }

    @Test
    void tpsShowsPerformance() {
        String tps = slash(boss, "tps", null);
        // Expects 1/20 players, which relies on Bedrocker having quit.
        assertTrue(tps.matches("edit: \\[embed #57F287 \\| Server Performance \\| TPS \\(1m\\): (19\\.\\d|20\\.0) \\| .*"
                + "MSPT: \\d+\\.\\d ms \\| Memory: \\d+MB / \\d+MB \\| Total Allocated: \\d+MB \\| Players Online: 1/20]"), tps);
    }

    @Test
    void playtimeOfKnownAndUnknownPlayers() {
        // "steve" finds Steve, so the name lookup ignores case.
        assertEquals("edit: [embed #57F287 | Playtime: Steve | Total Playtime: 0m | Status: Online | Platform: Java]",
                slash(boss, "playtime", "steve"));
        assertEquals("edit: Player `Nobody` not found.", slash(boss, "playtime", "Nobody"));
    }
}
