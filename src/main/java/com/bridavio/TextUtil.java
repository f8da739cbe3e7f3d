package com.bridavio;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.entities.Role;

/**
 * Static text helpers shared by the chat relay and the Discord commands.
 */
public final class TextUtil {

    // Pictographs, symbols, dingbats and flags, plus the joiners, variation selectors, keycaps and
    // tag characters that glue emoji sequences together.
    private static final Pattern UNICODE_EMOJI = Pattern.compile(
            "[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2300}-\\x{23FF}\\x{2B00}-\\x{2BFF}"
            + "\\x{200D}\\x{FE0E}\\x{FE0F}\\x{20E3}\\x{E0020}-\\x{E007F}]");
    private static final Pattern CUSTOM_EMOJI = Pattern.compile("<a?:(\\w+):\\d+>");
    // Legacy colour and format codes, with the &x&r&r&g&g&b&b and &#rrggbb hex forms first.
    private static final Pattern MC_COLOR = Pattern.compile(
            "(?i)[&§]x(?:[&§][0-9a-f]){6}|[&§]#[0-9a-f]{6}|[&§][0-9a-fk-or]");
    private static final Pattern MASS_MENTION = Pattern.compile("(?i)@(everyone|here)");
    private static final Pattern DISPLAY_MENTION = Pattern.compile("(?<!\\S)@\\S+");
    private static final Pattern RAW_MENTION = Pattern.compile("<@[!&]?\\d+>|<#\\d+>");
    private static final Pattern MARKDOWN = Pattern.compile("(?m)^>{1,3} |\\*\\*|__|~~|\\|\\||```|[*`]");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([\\w-]+)}");

    private TextUtil() {
    }

    /**
     * Replaces each {key} in the template with its value, in one pass, so a value that itself
     * holds a {key} is left as typed. Unknown keys stay as they are.
     */
    public static String format(String template, String... keysAndValues) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1] != null ? keysAndValues[i + 1] : "");
        }
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = values.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        return m.appendTail(out).toString();
    }

    /** Drops Unicode emoji and Discord custom emoji tags. */
    public static String stripEmojis(String text) {
        return UNICODE_EMOJI.matcher(CUSTOM_EMOJI.matcher(text).replaceAll("")).replaceAll("");
    }

    /** Drops & and § colour and format codes, hex forms included. */
    public static String stripMcColorCodes(String text) {
        return MC_COLOR.matcher(text).replaceAll("");
    }

    public static boolean containsMassMention(String text) {
        return MASS_MENTION.matcher(text).find();
    }

    /** Returns "@everyone" or "@here", whichever comes first, or null when there is none. */
    public static String getMassMentionType(String text) {
        Matcher m = MASS_MENTION.matcher(text);
        return m.find() ? "@" + m.group(1).toLowerCase(Locale.ROOT) : null;
    }

    /**
     * When blocking, removes @everyone, @here, @name and raw Discord mention tags from Minecraft
     * chat, so nothing in it can ping on Discord.
     */
    public static String stripMinecraftMentions(String text, boolean block) {
        return block ? collapse(DISPLAY_MENTION.matcher(RAW_MENTION.matcher(text).replaceAll("")).replaceAll("")) : text;
    }

    /** When blocking, removes the @name, @everyone and @here forms Discord shows for mentions. */
    public static String stripDiscordToMcMentions(String text, boolean block) {
        return block ? collapse(DISPLAY_MENTION.matcher(text).replaceAll("")) : text;
    }

    /** Puts a backslash before each character Discord reads as markdown. */
    public static String escapeDiscordMarkdown(String text) {
        return text.replaceAll("([\\\\*_~`|>])", "\\\\$1");
    }

    /** At most max characters; a cut text ends in "...". */
    public static String truncate(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, Math.max(0, max - 3)) + "...";
    }

    /** DIAMOND_SWORD becomes "Diamond Sword". */
    public static String formatMaterialName(String name) {
        StringBuilder out = new StringBuilder();
        for (String word : name.toLowerCase(Locale.ROOT).split("_")) {
            if (!word.isEmpty()) {
                out.append(out.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return out.toString();
    }

    /** For example "7.5/20.0 ❤". */
    public static String formatHealth(double health, double max) {
        return String.format(Locale.ROOT, "%.1f/%.1f \u2764", health, max);
    }

    /**
     * Makes a Discord message fit one line of Minecraft chat: custom emoji tags dropped (or shown
     * as :name: when emojis are kept), Unicode emoji and markdown markers dropped when asked, line
     * breaks turned into spaces.
     */
    public static String sanitizeDiscordMessage(String text, boolean stripEmojis, boolean stripMarkdown) {
        String result = CUSTOM_EMOJI.matcher(text).replaceAll(stripEmojis ? "" : ":$1:");
        if (stripEmojis) {
            result = UNICODE_EMOJI.matcher(result).replaceAll("");
        }
        if (stripMarkdown) {
            result = MARKDOWN.matcher(result).replaceAll("");
        }
        return collapse(result.replaceAll("\\R", " "));
    }

    /** The MiniMessage tag that opens a role's colour, or "" for a role without one. */
    public static String roleColorToMiniMessage(int color) {
        return color == Role.DEFAULT_COLOR_RAW ? "" : String.format("<#%06x>", color & 0xFFFFFF);
    }

    /** The tag that closes what roleColorToMiniMessage opened. */
    public static String roleColorCloseTag(int color) {
        return color == Role.DEFAULT_COLOR_RAW ? "" : String.format("</#%06x>", color & 0xFFFFFF);
    }

    private static String collapse(String text) {
        return text.replaceAll(" {2,}", " ").trim();
    }
}
