/*
 * Unit checks of the TextUtil string helpers, called directly with no server or bot. They cover
 * mass mentions and mention stripping, emoji and colour-code removal, markdown escaping,
 * sanitising Discord text by flags, truncation, placeholder filling, and role-colour MiniMessage
 * tags.
 */
package com.bridavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.dv8tion.jda.api.entities.Role;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.junit.jupiter.api.Test;

/** The text rules the relays rest on. */
class TextUtilTest {

    @Test
    void mentionsAndMassMentions() {
        // The check ignores case but needs the "@": plain "everyone here" does not count.
        assertTrue(TextUtil.containsMassMention("hi @EveryOne"));
        assertFalse(TextUtil.containsMassMention("everyone here"));
        assertEquals("@here", TextUtil.getMassMentionType("@HERE then @everyone"));
        assertNull(TextUtil.getMassMentionType("mail me at home"));
        // With true, Discord mention tokens, channel tags, "@name" words and mass mentions are
        // removed, and the gaps close to single spaces.
        assertEquals("hi there", TextUtil.stripMinecraftMentions("hi <@123> <@!4> <@&5> <#6> @Bob there @everyone", true));
        assertEquals("hi <@123> @Bob", TextUtil.stripMinecraftMentions("hi <@123> @Bob", false));
        assertEquals("", TextUtil.stripMinecraftMentions("@here @Bob", true));
        assertEquals("ok", TextUtil.stripDiscordToMcMentions("@Alex ok @here", true));
        // The "@" inside an e-mail-like word is not treated as a mention.
        assertEquals("a@b.c", TextUtil.stripDiscordToMcMentions("a@b.c", true));
    }

    @Test
    void emojisAndColourCodes() {
        // Unicode emoji (including the variation selector and a zero-width-joiner sequence) and
        // both static and animated custom emoji tags are all removed.
        assertEquals("Admin", TextUtil.stripEmojis("\uD83D\uDC51Admin\u2764\uFE0F<:crown:123><a:spin:45>\uD83D\uDC68\u200D\uD83D\uDCBB"));
        assertEquals("VIP+ rank", TextUtil.stripMcColorCodes("&c&lVIP+ \u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70&#A1B2C3rank&r"));
        // "&z" is not a colour code, so it is kept as written.
        assertEquals("&z stays", TextUtil.stripMcColorCodes("&z stays"));
    }

    @Test
    void markdownEscapingAndDiscordSanitizing() {
        assertEquals("\\*a\\* \\_b\\_ \\~\\~c\\~\\~ \\`d\\` \\|\\|e\\|\\| \\> f \\\\", TextUtil.escapeDiscordMarkdown("*a* _b_ ~~c~~ `d` ||e|| > f \\"));
        // Flags false and true: markdown and the quote marker are removed, the newline becomes a
        // space, the custom emoji becomes ":wave:", and Unicode emoji stay.
        assertEquals("hi bold strike spoiler code :wave: x \uD83D\uDE00", TextUtil.sanitizeDiscordMessage(
                "hi **bold** ~~strike~~ ||spoiler|| `code` <:wave:99>\n> x \uD83D\uDE00", false, true));
        // With both flags false the text comes back unchanged.
        assertEquals("> **kept** \uD83D\uDE00", TextUtil.sanitizeDiscordMessage("> **kept** \uD83D\uDE00", false, false));
        // Flags true and false: the custom and Unicode emoji are removed, CRLF becomes a space,
        // and the trailing space is trimmed.
        assertEquals("line one line two", TextUtil.sanitizeDiscordMessage("line one <:e:1>\r\nline two \uD83D\uDE00", true, false));
    }

    @Test
    void truncatingAndFormatting() {
        assertEquals("short", TextUtil.truncate("short", 5));
        // With a limit of 7, four characters plus "..." make exactly 7; text already at the limit
        // is returned unchanged.
        assertEquals("abcd...", TextUtil.truncate("abcdefghij", 7));
        assertEquals("Diamond Sword", TextUtil.formatMaterialName("DIAMOND_SWORD"));
        assertEquals("7.5/20.0 \u2764", TextUtil.formatHealth(7.5, 20));
        // Arguments come in name and value pairs. The inserted value "{message}" is not expanded
        // again, and the unknown placeholder is left as written.
        assertEquals("Bob said {message} in {unknown}", TextUtil.format("{username} said {message} in {unknown}",
                "message", "{message}", "username", "Bob"));
    }

    @Test
    void roleColoursRoundTripThroughMiniMessage() {
        String tagged = TextUtil.roleColorToMiniMessage(0x1ABC9C) + "Mod" + TextUtil.roleColorCloseTag(0x1ABC9C) + " rest";
        Component parsed = MiniMessage.miniMessage().deserialize(tagged);
        assertEquals(TextColor.color(0x1ABC9C), parsed.children().get(0).color());
        assertNull(parsed.children().get(1).color());
        // The default role colour gives empty open and close tags, so such a name keeps no colour.
        assertEquals("", TextUtil.roleColorToMiniMessage(Role.DEFAULT_COLOR_RAW) + TextUtil.roleColorCloseTag(Role.DEFAULT_COLOR_RAW));
    }
}
