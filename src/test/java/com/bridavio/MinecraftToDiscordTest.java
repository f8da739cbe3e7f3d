/*
 * Checks how in-game events reach the Discord chat channel: chat lines, kicks for mass mentions,
 * join, quit and kick embeds, deaths, the PvP kill feed and advancements. One Harness, with the
 * server name "Test SMP", is shared by every test in the class, so the #chat history builds up
 * across tests. Each test reads new posts through awaitChat, which only looks past the last line
 * it returned, and each uses its own player names. The one test that changes relay settings
 * restores them in a finally block, so the other tests still see those defaults. Expected strings
 * use DiscordStandIn.describe: plain text for messages, "[embed #RRGGBB | ...]" for embeds.
 */
package com.bridavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 6 to 11: what players do in game, as the bot posts it in #chat. */
class MinecraftToDiscordTest {
    private static Harness h;

    @BeforeAll
    static void start() throws Exception {
        // This setting supplies the "Test SMP" text in the join, quit and kick embeds below.
        h = new Harness("chat.server-name", "Test SMP");
    }

    @AfterAll
    static void stop() throws Exception {
        h.close();
    }

    @Test
    void chatIsRelayedWithRankAndEscapedMarkdownWithoutMentions() {
        h.server.join("Chatter", false);
        // The expected line shows the colour code, brackets and plus sign dropped from this
        // prefix, and the rank in bold.
        h.server.setRankPrefix("Chatter", "&c[VIP+] ");
        h.server.chat("Chatter", "a *b* _c_ @Someone <@123>");
        // The markdown characters are escaped and both "@Someone" and "<@123>" are removed, along
        // with the space they leave at the end.
        assertEquals("[Java] **VIP** Chatter: a \\*b\\* \\_c\\_", h.awaitChat("Chatter:"));
        // Only mentions, so nothing is left once they are stripped. If an empty line were posted,
        // it would read "[Java] **VIP** Chatter: ", and the next awaitChat would return it and
        // fail.
        h.server.chat("Chatter", "@Someone <@&42>");
        h.server.chat("Chatter", "done");
        assertEquals("[Java] **VIP** Chatter: done", h.awaitChat("Chatter:"), "a message of mentions alone is dropped");
    }

    @Test
    void massMentionKicksAndIsNotRelayed() {
        h.server.join("Pinger", true);
        // "@EVERYONE" in upper case still counts, because the mass-mention check ignores case.
        h.server.chat("Pinger", "hey @EVERYONE");
        assertEquals("[embed #FEE75C | Pinger was kicked from Test SMP (Reason: Do not try to mention @everyone or @here"
                + " through the relay!)]", h.awaitChat("was kicked"));
        // Waiting for the leave embed ensures the kick has finished before the lookup below
        // expects no player.
        h.awaitChat("Pinger left");
        assertNull(h.server.getPlayerExact("Pinger"));
        // Searches the whole shared history. No other test posts the word "hey", so a match could
        // only be this message.
        assertTrue(h.chat().stream().noneMatch(m -> m.contains("hey")));
    }

    @Test
    void joinQuitAndKickEmbedsFollowTheirToggles() throws Exception {
        h.server.join("Visitor", true);
        assertEquals("[embed #57F287 | Visitor joined Test SMP]", h.awaitChat("Visitor joined"));
        // The kick reason is relayed with its markdown escaped, as the next assertion shows.
        h.server.console("kick Visitor griefing *a lot*");
        assertEquals("[embed #FEE75C | Visitor was kicked from Test SMP (Reason: griefing \\*a lot\\*)]", h.awaitChat("kicked"));
        assertEquals("[embed #ED4245 | Visitor left Test SMP]", h.awaitChat("Visitor left"));
        try {
            // Join, quit and kick relays and the platform prefix are all turned off. The join
            // format drops {server} and adds {bedrock}. The next join then shows that {bedrock}
            // still adds the label while the prefix setting is off.
            h.reload("chat.relay-join", false, "chat.relay-quit", false, "chat.relay-kick", false,
                    "chat.show-platform-prefix", false, "chat.join-format", "{bedrock}{username} joined");
            // Snapshot of the #chat size. Any post the suppressed events make would show up as
            // extra lines after this.
            int before = h.chat().size();
            h.server.join("Visitor", true);
            h.server.console("kick Visitor again");
            // Marker joins and chats after the suppressed join and kick. Its message is the one
            // post expected, and the test relies on it arriving after anything those events would
            // have posted.
            h.server.join("Marker", false);
            h.server.chat("Marker", "marker");
            h.awaitChat("Marker: marker");
            // Visitor's join, kick and leave and Marker's join add nothing, so the difference is
            // exactly 1.
            assertEquals(1, h.chat().size() - before, "only the marker is posted");
            // configure loads the saved file before changing it, so only relay-join returns and
            // the other settings stay off.
            h.reload("chat.relay-join", true);
            h.server.join("Visitor", true);
            // {bedrock} becomes "[Bedrock] " for this Bedrock player. The server name is gone
            // because the format no longer has {server}.
            assertEquals("[embed #57F287 | [Bedrock] Visitor joined]", h.awaitChat("Visitor joined"));
        } finally {
            // Runs even when an assertion fails, so the later tests that share h get these
            // settings back.
            h.reload("chat.relay-join", true, "chat.relay-quit", true, "chat.relay-kick", true,
                    "chat.show-platform-prefix", true, "chat.join-format", "{username} joined {server}");
        }
    }

    @Test
    void deathWithoutAKillerPlayer() {
        h.server.join("Faller", false);
        // No killer and no weapon, so the plain grey death embed is expected rather than the PvP
        // feed.
        h.server.die("Faller", null, null);
        assertEquals("[embed #99AAB5 | Faller Faller died]", h.awaitChat("died"));
    }

    @Test
    void pvpKillFeedNamesWeaponCriticalHitAndKillerHealth() {
        h.server.join("Killer", false);
        h.server.join("Victim", true);
        // Victim's hit on Killer is the only damage Killer takes, which leaves the expected
        // "Killer HP: 19.0/20.0".
        h.server.hit("Victim", "Killer", false);
        // Killer's critical hit is the last one before the death, reported as "Critical Hit: Yes".
        h.server.hit("Killer", "Victim", true);
        h.server.die("Victim", "Killer", Material.NETHERITE_SWORD);
        assertEquals("[embed #E74C3C | \u2694 PvP Kill | Killer: [Java] Killer | Victim: [Bedrock] Victim"
                + " | Weapon: Netherite Sword | Critical Hit: Yes | Killer HP: 19.0/20.0 \u2764]", h.awaitChat("PvP Kill"));
        h.server.hit("Killer", "Victim", false);
        // A kill with a stick is reported as "Fist", and the non-critical last hit gives "Critical
        // Hit: No".
        h.server.die("Victim", "Killer", Material.STICK);
        String feed = h.awaitChat("PvP Kill");
        assertTrue(feed.contains("Weapon: Fist | Critical Hit: No"), feed);
    }

    @Test
    void advancementTitlesAreRelayedAndRecipesAndHiddenOnesSkipped() {
        h.server.join("Miner", false);
        // A recipe advancement and an advancement with no title (the next line) are both skipped.
        // Only Stone_Age is posted, with its underscore escaped.
        h.server.advancement("Miner", "minecraft:recipes/misc/stick", "Stick");
        h.server.advancement("Miner", "minecraft:story/hidden", null);
        h.server.advancement("Miner", "minecraft:story/mine_stone", "Stone_Age");
        assertEquals("[embed #5865F2 | Miner has made the advancement Stone\\_Age]", h.awaitChat("advancement"));
        // Counts over the whole shared history, so this is the only advancement post in the class.
        assertEquals(1, h.chat().stream().filter(m -> m.contains("advancement")).count());
    }
}
