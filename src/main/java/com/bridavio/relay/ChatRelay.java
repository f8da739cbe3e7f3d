package com.bridavio.relay;

import com.bridavio.BridaVioPlugin;
import com.bridavio.PluginConfig;
import com.bridavio.TextUtil;
import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.awt.Color;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.geysermc.floodgate.api.FloodgateApi;
import org.jetbrains.annotations.NotNull;

/**
 * Relays both ways. Bukkit handlers send Minecraft events to Discord, and onMessageReceived sends
 * the configured Discord channel back to Minecraft chat. Handlers run on server and JDA threads,
 * so shared maps are concurrent.
 */
public class ChatRelay extends ListenerAdapter implements Listener {

    private final BridaVioPlugin plugin;

    // Tracks recently sent Minecraft chat messages so Discord replies can be resolved.
    // The value is an Object[2] — [0]=playerName (String), [1]=snippet (String).
    // Bounded at MAX_TRACKED_MESSAGES entries; a batch of entries is evicted when full.
    private static final int MAX_TRACKED_MESSAGES = 2000;
    /**
     * Filled by trackMessage and read in onMessageReceived on the JDA listener thread, so the map
     * must tolerate concurrent access.
     */
    private final Map<Long, Object[]> trackedMessages = new ConcurrentHashMap<>();

    // Stores whether the last melee hit on a player was a critical (true) or not (false).
    // Keyed by victim UUID; populated in onEntityDamageByEntity, consumed in sendPvPKillFeed.
    private final Map<UUID, Boolean> lastHitWasCrit = new ConcurrentHashMap<>();

    public ChatRelay(BridaVioPlugin plugin) {
        this.plugin = plugin;
    }

    // -----------------------------------------------------------------------
    // Minecraft → Discord
    // -----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        String plainMessage = PlainTextComponentSerializer.plainText().serialize(event.message());

        // Blank or whitespace-only chat is never relayed.
        if (plainMessage.isBlank()) return;

        PluginConfig config = plugin.getPluginConfig();

        // Kick on mass mention (@everyone / @here) if configured
        if (config.isKickOnMassMention() && TextUtil.containsMassMention(plainMessage)) {
            String mentionType = TextUtil.getMassMentionType(plainMessage);
            String kickReason = config.getMassMentionKickReason()
                    .replace("{mention}", mentionType != null ? mentionType : "@everyone/@here");

            plugin.getLogger().warning(player.getName() + " tried to say "
                    + (mentionType != null ? mentionType : "a mass mention") + " in chat. Kicking.");

            // Kick must run on the main thread
            Bukkit.getScheduler().runTask(plugin, () ->
                    player.kick(Component.text(kickReason))
            );
            return; // Do not send to Discord
        }

        // Strip Minecraft @s from the message (prevent pings in Discord)
        String sanitizedMessage = TextUtil.stripMinecraftMentions(plainMessage, config.isBlockMentions());
        // A message made only of mentions can be blank after stripping. It is dropped rather than
        // sent empty.
        if (sanitizedMessage.isBlank()) return;

        // Fetch the player's rank prefix from LuckPerms (or Vault as fallback)
        // then strip emojis/special characters so the rank renders cleanly in Discord.
        String rank = config.isShowRank() ? getPlayerRank(player) : "";
        // Remove emoji characters first, then strip remaining special chars (keep letters, digits, spaces, hyphens, underscores)
        rank = TextUtil.stripEmojis(rank).replaceAll("[^a-zA-Z0-9 \\-_]", "").trim();

        // Bold the rank in Discord using ** markdown.
        // rankDisplay is the pre-bolded version used exclusively in {rank-display}.
        String rankDisplay = rank.isEmpty() ? "" : "**" + rank + "** ";

        // Determine if player is Bedrock (Floodgate)
        boolean isBedrock = isBedrockPlayer(player);
        // Java players are only ever labelled through {platform}; {bedrock} stays empty for them.
        String platform = config.isShowPlatformPrefix() ? (isBedrock ? "[Bedrock] " : "[Java] ") : "";
        // Bedrock prefix: shown whenever the player IS Bedrock, unless platform-prefix already covers it.
        String bedrock = (isBedrock && config.isShowBedrockPrefix() && !config.isShowPlatformPrefix())
                ? "[Bedrock] " : "";

        // Pass the ALREADY-STRIPPED rank through format so icons and illegal characters don't leak through.
        // If the user puts {rank} on its own in the format, it gets the clean un-bolded value.
        // If they prefer bold rank only when present, they use {rank-display}.
        String formatted = TextUtil.format(config.getMcToDiscordFormat(),
                "rank", rank,
                "rank-display", rankDisplay,
                "username", player.getName(),
                "message", TextUtil.escapeDiscordMarkdown(sanitizedMessage),
                "platform", platform,
                "bedrock", bedrock);

        // Truncated snippet stored for Discord reply resolution.
        String snippet = TextUtil.truncate(sanitizedMessage, 50);
        // Passing the player name and snippet lets a later Discord reply to the sent message name
        // this player.
        plugin.getBotManager().sendChatMessageWithTracking(formatted,
                player.getName(), snippet);
    }

    // -----------------------------------------------------------------------
    // Player Join
    // -----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        PluginConfig config = plugin.getPluginConfig();

        // Notify playtime tracker so it can record the session start.
        if (config.isPlaytimeEnabled() && plugin.getPlaytimeTracker() != null) {
            plugin.getPlaytimeTracker().onPlayerJoin(player);
        }

        if (!config.isRelayJoin()) return;

        boolean isBedrock = isBedrockPlayer(player);
        String platform = config.isShowPlatformPrefix() ? (isBedrock ? "[Bedrock] " : "[Java] ") : "";
        // Bedrock prefix: shown whenever the player IS Bedrock, unless platform-prefix already covers it.
        String bedrock = (isBedrock && config.isShowBedrockPrefix() && !config.isShowPlatformPrefix())
                ? "[Bedrock] " : "";

        String description = TextUtil.format(config.getJoinFormat(),
                "username", player.getName(),
                "platform", platform,
                "bedrock", bedrock,
                "server", config.getServerName());

        EmbedBuilder embed = new EmbedBuilder()
                .setColor(decodeColor(config.getJoinEmbedColor()))
                .setDescription(description)
                .setTimestamp(Instant.now());

        plugin.getBotManager().sendChatEmbed(embed.build());
    }

    // -----------------------------------------------------------------------
    // Player Quit
    // -----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        PluginConfig config = plugin.getPluginConfig();

        // Record the final session duration before relaying.
        if (config.isPlaytimeEnabled() && plugin.getPlaytimeTracker() != null) {
            plugin.getPlaytimeTracker().onPlayerQuit(player);
        }

        if (!config.isRelayQuit()) return;

        boolean isBedrock = isBedrockPlayer(player);
        String platform = config.isShowPlatformPrefix() ? (isBedrock ? "[Bedrock] " : "[Java] ") : "";
        // Bedrock prefix: shown whenever the player IS Bedrock, unless platform-prefix already covers it.
        String bedrock = (isBedrock && config.isShowBedrockPrefix() && !config.isShowPlatformPrefix())
                ? "[Bedrock] " : "";

        String description = TextUtil.format(config.getQuitFormat(),
                "username", player.getName(),
                "platform", platform,
                "bedrock", bedrock,
                "server", config.getServerName());

        EmbedBuilder embed = new EmbedBuilder()
                .setColor(decodeColor(config.getQuitEmbedColor()))
                .setDescription(description)
                .setTimestamp(Instant.now());

        plugin.getBotManager().sendChatEmbed(embed.build());
    }

    // -----------------------------------------------------------------------
    // Player Kick
    // -----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerKick(PlayerKickEvent event) {
        // The config is checked before any other work, so a disabled kick relay costs one lookup.
        if (!plugin.getPluginConfig().isRelayKick()) return;

        Player player = event.getPlayer();
        PluginConfig config = plugin.getPluginConfig();
        
        boolean isBedrock = isBedrockPlayer(player);
        String platform = config.isShowPlatformPrefix() ? (isBedrock ? "[Bedrock] " : "[Java] ") : "";
        // Bedrock prefix: shown whenever the player IS Bedrock, unless platform-prefix already covers it.
        String bedrock = (isBedrock && config.isShowBedrockPrefix() && !config.isShowPlatformPrefix())
                ? "[Bedrock] " : "";
        
        String reason = PlainTextComponentSerializer.plainText().serialize(event.reason());

        String description = TextUtil.format(config.getKickFormat(),
                "username", player.getName(),
                "platform", platform,
                "bedrock", bedrock,
                "reason", TextUtil.escapeDiscordMarkdown(reason),
                "server", config.getServerName());

        EmbedBuilder embed = new EmbedBuilder()
                .setColor(decodeColor(config.getKickEmbedColor()))
                .setDescription(description)
                .setTimestamp(Instant.now());

        plugin.getBotManager().sendChatEmbed(embed.build());
    }

    // -----------------------------------------------------------------------
    // Player Death
    // -----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        PluginConfig config = plugin.getPluginConfig();

        // If it's a player kill and PvP kill-feed is configured, route it there — always, regardless
        // of whether relay-deaths is true or false. When kill-feed is disabled AND relay-deaths is
        // true, fall through to the standard death embed path below.
        if (killer != null && config.isPvpKillFeedEnabled()) {
            sendPvPKillFeed(victim, killer, event, config);
            return;
        }

        // Standard death embed — requires relay-deaths: true.
        if (!config.isRelayDeaths()) return;

        String deathMessage = PlainTextComponentSerializer.plainText().serialize(
                event.deathMessage() != null ? event.deathMessage() : Component.text("died"));

        boolean isBedrock = isBedrockPlayer(victim);
        String platform = config.isShowPlatformPrefix() ? (isBedrock ? "[Bedrock] " : "[Java] ") : "";
        // Bedrock prefix: shown whenever the player IS Bedrock, unless platform-prefix already covers it.
        String bedrock = (isBedrock && config.isShowBedrockPrefix() && !config.isShowPlatformPrefix())
                ? "[Bedrock] " : "";

        String description = TextUtil.format(config.getDeathFormat(),
                "username", victim.getName(),
                "death-message", TextUtil.escapeDiscordMarkdown(deathMessage),
                "platform", platform,
                "bedrock", bedrock);

        EmbedBuilder embed = new EmbedBuilder()
                .setColor(decodeColor(config.getDeathEmbedColor()))
                .setDescription(description)
                .setTimestamp(Instant.now());

        plugin.getBotManager().sendChatEmbed(embed.build());
    }

    /**
     * Builds and sends the PvP kill-feed embed to the chat channel.
     *
     * <p>Fields shown: Killer (platform + rank + name), Victim (platform + rank + name),
     * Weapon, Critical Hit (from the lastHitWasCrit map), and Killer HP.</p>
     */
    private void sendPvPKillFeed(Player victim, Player killer, PlayerDeathEvent event, PluginConfig config) {
        boolean victimBedrock = isBedrockPlayer(victim);
        boolean killerBedrock = isBedrockPlayer(killer);

        // Build prefixes — same logic as the standard relay-deaths path.
        String victimPlatform = config.isShowPlatformPrefix()
                ? (victimBedrock ? "[Bedrock] " : "[Java] ") : "";
        // Only platform prefixes are built for the kill feed; the Bedrock-only prefix is not used
        // here.
        String killerPlatform = config.isShowPlatformPrefix()
                ? (killerBedrock ? "[Bedrock] " : "[Java] ") : "";

        // Weapon name from the killer's main-hand item; air and sticks count as fists.
        ItemStack weapon = killer.getInventory().getItemInMainHand();
        String weaponName;
        // An empty hand reads as AIR. Holding a stick is also reported as "Fist".
        if (weapon.getType() == Material.AIR || weapon.getType() == Material.STICK) {
            weaponName = "Fist";
        } else {
            weaponName = TextUtil.formatMaterialName(weapon.getType().name());
        }

        // Critical hit — check the map populated by onEntityDamageByEntity.
        boolean wasCrit = Boolean.TRUE.equals(lastHitWasCrit.remove(victim.getUniqueId()));

        // Killer HP remaining (current health / max health).
        String hpRemaining = TextUtil.formatHealth(killer.getHealth(), killer.getMaxHealth());

        // Ranks — stripped of emojis / special chars like the chat relay path.
        String killerRank = config.isShowRank() ? getPlayerRank(killer) : "";
        killerRank = TextUtil.stripEmojis(killerRank)
                .replaceAll("[^a-zA-Z0-9 \\-_]", "").trim();
        // Same sanitizing as the chat path, e.g. "[VIP+]" shows as "**VIP** " before the name.
        String killerRankDisplay = killerRank.isEmpty() ? "" : "**" + killerRank + "** ";

        String victimRank = config.isShowRank() ? getPlayerRank(victim) : "";
        victimRank = TextUtil.stripEmojis(victimRank)
                .replaceAll("[^a-zA-Z0-9 \\-_]", "").trim();
        String victimRankDisplay = victimRank.isEmpty() ? "" : "**" + victimRank + "** ";

        EmbedBuilder embed = new EmbedBuilder()
                .setColor(decodeColor(config.getPvpKillFeedEmbedColor()))
                .setTitle("\u2694 PvP Kill")
                .addField("Killer",
                        killerPlatform + killerRankDisplay + killer.getName(),
                        true)
                .addField("Victim",
                        victimPlatform + victimRankDisplay + victim.getName(),
                        true)
                .addField("Weapon", weaponName, true)
                .addField("Critical Hit", wasCrit ? "Yes" : "No", true)
                .addField("Killer HP", hpRemaining, true)
                .setTimestamp(Instant.now());

        plugin.getBotManager().sendChatEmbed(embed.build());
    }

    // -----------------------------------------------------------------------
    // Entity Damage By Entity — tracks critical hits for PvP kill feed
    // -----------------------------------------------------------------------

    /**
     * Records whether each player-vs-player hit was a critical strike.
     * A hit counts as critical when the attacker is not on the ground and has a
     * positive fall distance. The event is only observed, never cancelled.
     * Entries are consumed in sendPvPKillFeed.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // We only care when: (a) the victim is a Player and (b) the damager is a Player.
        if (!(event.getEntity() instanceof Player victim)) return;
        // Only a direct player damager passes. For a projectile hit the damager is the projectile,
        // so ranged kills never record a crit.
        if (!(event.getDamager() instanceof Player attacker)) return;

        // Critical-hit heuristic: attacker must be airborne and falling.
        boolean isCrit = !attacker.isOnGround() && attacker.getFallDistance() > 0;
        lastHitWasCrit.put(victim.getUniqueId(), isCrit);

        // Prevent unbounded growth if a death event is never triggered for some reason.
        if (lastHitWasCrit.size() > 500) {
            Iterator<UUID> it = lastHitWasCrit.keySet().iterator();
            for (int i = 0; i < 100 && it.hasNext(); i++) {
                it.next();
                it.remove();
            }
        }
    }

    // -----------------------------------------------------------------------
    // Player Advancement
    // -----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerAdvancement(PlayerAdvancementDoneEvent event) {
        if (!plugin.getPluginConfig().isRelayAdvancements()) return;

        Player player = event.getPlayer();
        Advancement advancement = event.getAdvancement();

        // Skip internal recipe-unlock advancements (minecraft:recipes/...)
        String advancementName = getAdvancementName(advancement);
        // Null covers recipe unlocks, advancements without a display, and a null advancement.
        if (advancementName == null) return;

        PluginConfig config = plugin.getPluginConfig();
        boolean isBedrock = isBedrockPlayer(player);
        String platform = config.isShowPlatformPrefix() ? (isBedrock ? "[Bedrock] " : "[Java] ") : "";
        // Bedrock prefix: shown whenever the player IS Bedrock, unless platform-prefix already covers it.
        String bedrock = (isBedrock && config.isShowBedrockPrefix() && !config.isShowPlatformPrefix())
                ? "[Bedrock] " : "";

        String description = TextUtil.format(config.getAdvancementFormat(),
                "username", player.getName(),
                "advancement", TextUtil.escapeDiscordMarkdown(advancementName),
                "platform", platform,
                "bedrock", bedrock);

        EmbedBuilder embed = new EmbedBuilder()
                .setColor(decodeColor(config.getAdvancementEmbedColor()))
                .setDescription(description)
                .setTimestamp(Instant.now());

        plugin.getBotManager().sendChatEmbed(embed.build());
    }

    // -----------------------------------------------------------------------
    // Discord → Minecraft (JDA listener)
    // -----------------------------------------------------------------------

    @Override
    public void onMessageReceived(@NotNull MessageReceivedEvent event) {
        // Ignore bots (including this bot)
        if (event.getAuthor().isBot()) return;

        // Ignore DMs
        if (!event.isFromGuild()) return;

        PluginConfig config = plugin.getPluginConfig();

        // Only process messages from the configured chat channel
        String chatChannelId = config.getChatChannelId();
        // An unset channel ID turns off the Discord-to-Minecraft relay entirely.
        if (chatChannelId.isEmpty()) return;
        if (!event.getChannel().getId().equals(chatChannelId)) return;

        // Verify the message came from the configured guild
        if (!event.getGuild().getId().equals(config.getGuildId())) return;

        Member member = event.getMember();
        // Without a Member there is no display name or role list, so the message is dropped.
        if (member == null) return;

        String username = member.getEffectiveName();
        // Use getContentDisplay() to get the message with all Discord IDs replaced with readable names:
        // - User mentions: @123456 → @username
        // - Role mentions: @&123456 → @rolename
        // - Channel mentions: #123456 → #channelname
        // This prevents Discord IDs from leaking into Minecraft chat.
        String rawMessage = event.getMessage().getContentDisplay();
        String sanitizedMessage = TextUtil.sanitizeDiscordMessage(
                rawMessage, config.isStripEmojis(), config.isStripMarkdown());
        // Mentions are stripped after sanitizing. The blank check below therefore also drops
        // messages that held only mentions, or only emojis when emoji stripping is on.
        sanitizedMessage = TextUtil.stripDiscordToMcMentions(sanitizedMessage, config.isBlockMentions());

        if (sanitizedMessage.isBlank()) return;

        // Resolve the highest hoisted role (the role displayed in the member list sidebar).
        // Null if no hoisted role exists.
        Role visibleRole = getHighestVisibleRole(member);
        String roleName = "";
        String roleColorOpen = "";
        String roleColorClose = "";

        // The role colour tags are inserted unescaped because they must parse as MiniMessage.
        // Every user-supplied value goes through escapeTags, so any tags it contains show as text.
        if (visibleRole != null) {
            // Strip emoji characters from the role name so they don't leak into Minecraft chat.
            roleName = TextUtil.stripEmojis(visibleRole.getName());
            int color = visibleRole.getColorRaw();
            roleColorOpen = TextUtil.roleColorToMiniMessage(color);
            roleColorClose = TextUtil.roleColorCloseTag(color);
        }

        // Check if this is a reply to another message.
        Message referencedMessage = event.getMessage().getReferencedMessage();
        String repliedTo = null;
        String replySnippet = null;
        if (referencedMessage != null) {
            // This only hits for Discord message IDs registered through trackMessage. Evicted or
            // untracked messages take the plain-reply branch instead.
            Object[] tracked = trackedMessages.get(referencedMessage.getIdLong());
            if (tracked != null) {
                repliedTo      = (String) tracked[0];
                replySnippet   = (String) tracked[1];
            } else {
                // Not a tracked Minecraft message — it's a plain Discord user reply
                repliedTo = referencedMessage.getMember() != null
                        ? referencedMessage.getMember().getEffectiveName()
                        : referencedMessage.getAuthor().getName();
                // Use the referenced message's own content as the snippet.
                // Run it through the same sanitize pipeline so IDs, emojis, etc. are stripped.
                String refContent = referencedMessage.getContentDisplay();
                // Truncation comes before sanitizing, so the snippet can end shorter than 50
                // characters. A blank referenced message leaves the snippet null, and no snippet
                // line is sent.
                if (refContent != null && !refContent.isBlank()) {
                    replySnippet = TextUtil.sanitizeDiscordMessage(
                            TextUtil.truncate(refContent, 50),
                            config.isStripEmojis(), config.isStripMarkdown());
                    replySnippet = TextUtil.stripDiscordToMcMentions(
                            replySnippet, config.isBlockMentions());
                }
            }
        }

        String formatted;
        if (repliedTo != null) {
            // Reply message — use reply format
            formatted = TextUtil.format(config.getDiscordReplyFormat(),
                    "username", MiniMessage.miniMessage().escapeTags(username),
                    "replied-to", MiniMessage.miniMessage().escapeTags(repliedTo),
                    "message", MiniMessage.miniMessage().escapeTags(sanitizedMessage),
                    "role", MiniMessage.miniMessage().escapeTags(roleName),
                    "role-color-open", roleColorOpen,
                    "role-color-close", roleColorClose);
            
            // If show-reply-snippet is enabled and we have a snippet, broadcast it above the reply
            if (config.isShowReplySnippet() && replySnippet != null && !replySnippet.isBlank()) {
                String snippetFormatted = TextUtil.format(config.getReplySnippetFormat(),
                        "replied-to", MiniMessage.miniMessage().escapeTags(repliedTo),
                        "reply-snippet", MiniMessage.miniMessage().escapeTags(replySnippet));
                broadcastMiniMessageAbove(snippetFormatted, formatted);
            }
            
            // Broadcast the main reply message
            broadcastMiniMessage(formatted);
        } else {
            // Regular message
            formatted = TextUtil.format(config.getDiscordToMcFormat(),
                    "username", MiniMessage.miniMessage().escapeTags(username),
                    "message", MiniMessage.miniMessage().escapeTags(sanitizedMessage),
                    "role", MiniMessage.miniMessage().escapeTags(roleName),
                    "role-color-open", roleColorOpen,
                    "role-color-close", roleColorClose);
            
            // Broadcast the message
            broadcastMiniMessage(formatted);
        }
    }

    /**
     * Parses a MiniMessage format string and broadcasts it to all players.
     * Supports MiniMessage color tags like <#ff0000>, <red>, <gradient>, <bold>, etc.
     */
    private void broadcastMiniMessage(String formatted) {
        try {
            // Parse MiniMessage format into a Component
            Component message = MiniMessage.miniMessage().deserialize(formatted);
            
            // Broadcast on main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                Bukkit.broadcast(message);
            });
        } catch (Exception e) {
            // Fall back to plain text
            plugin.getLogger().warning("Failed to parse MiniMessage format: " + e.getMessage());
            Bukkit.getScheduler().runTask(plugin, () -> {
                Bukkit.broadcast(Component.text(formatted));
            });
        }
    }

    /**
     * Broadcasts the reply snippet line of a reply message using MiniMessage.
     */
    private void broadcastMiniMessageAbove(String snippetFormatted, String mainFormatted) {
        try {
            // Parse and broadcast the snippet line
            Component snippetComponent = MiniMessage.miniMessage().deserialize(snippetFormatted);
            
            Bukkit.getScheduler().runTask(plugin, () -> {
                Bukkit.broadcast(snippetComponent);
            });
        } catch (Exception e) {
            // Fall back to plain text
            plugin.getLogger().warning("Failed to parse MiniMessage snippet format: " + e.getMessage());
            Bukkit.getScheduler().runTask(plugin, () -> {
                Bukkit.broadcast(Component.text(snippetFormatted));
            });
        }
    }

    /**
     * Tracks a Minecraft message so Discord replies can resolve the replied-to player
     * and show a snippet of what was replied to.
     *
     * @param messageId  the Discord message ID
     * @param playerName the Minecraft player's name
     * @param snippet    a truncated version of the player's message (may be empty)
     */
    public void trackMessage(long messageId, String playerName, String snippet) {
        if (trackedMessages.size() >= MAX_TRACKED_MESSAGES) {
            // Evict a quarter of the entries — ConcurrentHashMap has no insertion order so we
            // just remove whatever keys come up first.
            Iterator<Long> it = trackedMessages.keySet().iterator();
            // At the cap, 2000 / 4 = 500 arbitrary keys go, so the map holds 1501 after the put.
            // ConcurrentHashMap iterators allow remove during iteration without
            // ConcurrentModificationException.
            for (int i = 0; i < MAX_TRACKED_MESSAGES / 4 && it.hasNext(); i++) {
                it.next();
                it.remove();
            }
        }
        // A null snippet is stored as "", so slot 1 is never null.
        trackedMessages.put(messageId, new Object[]{playerName, snippet != null ? snippet : ""});
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    /**
     * Parses a 6-digit hex color string (without prefix) into a {@link Color}.
     *
     * @param hex six-character hex string e.g. {@code "57F287"}
     */
    static Color decodeColor(String hex) {
        try {
            // Example: "57F287" parses to 0x57F287, which gives red 87, green 242 and blue 135.
            // The int constructor leaves alpha opaque.
            return new Color(Integer.parseInt(hex, 16));
        } catch (Exception e) {
            // Any parse failure lands here: null, a leading "#", or more than 0x7FFFFFFF (eight
            // hex digits starting 8-F) all throw NumberFormatException.
            return new Color(0x5865F2); // fallback colour
        }
    }

    /**
     * Returns the first of the member's roles that has <b>hoisted</b> (display
     * separately) enabled — i.e. the role shown in the Discord member list sidebar.
     * Returns {@code null} if the member has no roles or no hoisted role.
     */
    private Role getHighestVisibleRole(Member member) {
        List<Role> roles = member.getRoles();
        if (roles.isEmpty()) return null;
        // This picks the first hoisted role in the order getRoles returns them. Members without
        // any hoisted role get no role name or colour.
        for (Role role : roles) {
            if (role.isHoisted()) return role;
        }
        return null;
    }

    /**
     * Gets the player's rank prefix from LuckPerms (preferred) or Vault (fallback).
     * Returns the prefix text stripped of Minecraft colour codes, or an empty string.
     *
     * <p>LuckPerms approach: fetch the loaded user from the API and sort inherited
     * groups by weight descending. The first (highest-weight) group with a non-empty prefix
     * is returned. Falls back to the user's own cached prefix if no group has one.</p>
     */
    private String getPlayerRank(Player player) {
        // ── LuckPerms (preferred) ──────────────────────────────────────────────
        if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            try {
                LuckPerms luckPerms = LuckPermsProvider.get();
                User user = luckPerms.getUserManager().getUser(player.getUniqueId());
                // A null user, an empty prefix or an exception all fall through to the Vault
                // lookup below.
                if (user != null) {
                    // Collect all inherited groups, sort heaviest first.
                    Collection<Group> groups = user.getInheritedGroups(user.getQueryOptions());
                    String prefix = groups.stream()
                            .sorted(Comparator.comparingInt(
                                    g -> -g.getWeight().orElse(0)))
                            .map(g -> g.getCachedData().getMetaData().getPrefix())
                            .filter(p -> p != null)
                            .map(TextUtil::stripMcColorCodes)
                            .map(String::trim)
                            .filter(p -> !p.isEmpty())
                            .findFirst()
                            .orElse("");

                    // If no inherited group had a prefix, check the user's own cached data.
                    if (prefix.isEmpty()) {
                        String userPrefix = user.getCachedData().getMetaData().getPrefix();
                        if (userPrefix != null) {
                            prefix = TextUtil.stripMcColorCodes(userPrefix).trim();
                        }
                    }

                    if (!prefix.isEmpty()) return prefix;
                }
            } catch (Exception e) {
                // Logged at fine level only. At default logging the failure stays silent and the
                // Vault path is tried next.
                plugin.getLogger().fine("LuckPerms lookup failed for " + player.getName() + ": " + e.getMessage());
            }
        }

        // ── Vault (fallback) ───────────────────────────────────────────────────
        // The Vault chat service is looked up via reflection.
        if (Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            try {
                RegisteredServiceProvider<?> chatService =
                        Bukkit.getServer().getServicesManager()
                              .getRegistration(Class.forName("net.milkbowl.vault.chat.Chat"));
                // With Vault enabled but no chat provider registered, the empty rank is returned
                // at once.
                if (chatService == null) return "";

                Object chat = chatService.getProvider();
                Method method = chat.getClass()
                        .getMethod("getPlayerPrefix", Player.class);
                String prefix = (String) method.invoke(chat, player);
                if (prefix == null || prefix.isEmpty()) return "";

                return TextUtil.stripMcColorCodes(prefix).trim();
            } catch (Exception e) {
                plugin.getLogger().fine("Vault chat lookup failed for " + player.getName() + ": " + e.getMessage());
            }
        }

        return "";
    }

    /**
     * Checks if a player is a Bedrock (Geyser) player.
     * Bedrock players have UUIDs starting with 00000000-0000-0000-0000-.
     * Also checks Floodgate API if available.
     *
     * @param player the player to check
     * @return true if the player is a Bedrock player
     */
    private boolean isBedrockPlayer(Player player) {
        // Check Floodgate API first (if plugin is enabled)
        if (Bukkit.getPluginManager().isPluginEnabled("floodgate")) {
            try {
                // A plain false from Floodgate is returned as is. Only an exception reaches the
                // UUID-prefix check below.
                return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
            } catch (Exception e) {
                // Floodgate API failed, fall through to UUID check
                plugin.getLogger().fine("Floodgate API check failed for " + player.getName() + ": " + e.getMessage());
            }
        }

        // Fallback: Check UUID prefix (Geyser uses 00000000-0000-0000-0000-xxxxxxxxxxxx)
        // Without Floodgate, or when its API throws, any UUID with this prefix counts as Bedrock.
        return player.getUniqueId().toString().startsWith("00000000-0000-0000-0000-");
    }

    /**
     * Gets the display name of an advancement, or null if it should be skipped.
     *
     * @param advancement the advancement
     * @return formatted advancement name, or null if it's a recipe unlock or has no display
     */
    private String getAdvancementName(Advancement advancement) {
        if (advancement == null) return null;

        NamespacedKey key = advancement.getKey();
        
        // Skip internal recipe-unlock advancements
        if (key.getNamespace().equals("minecraft") && key.getKey().startsWith("recipes/")) {
            return null;
        }

        // Try to get the display name from the advancement
        try {
            AdvancementDisplay display = advancement.getDisplay();
            // An advancement with no display has no title, so it is not relayed.
            if (display == null) {
                return null;
            }
            return PlainTextComponentSerializer.plainText().serialize(display.title());
        } catch (Exception e) {
            // Fallback: format the key name
            String keyPath = key.getKey();
            
            // Keep the last path segment and convert to readable format
            String name = keyPath.substring(keyPath.lastIndexOf('/') + 1);
            
            // Convert underscores to spaces and capitalize words
            name = name.replace('_', ' ');
            
            StringBuilder formatted = new StringBuilder();
            boolean capitalizeNext = true;
            
            for (char c : name.toCharArray()) {
                if (c == ' ') {
                    capitalizeNext = true;
                    formatted.append(c);
                } else if (capitalizeNext) {
                    formatted.append(Character.toUpperCase(c));
                    capitalizeNext = false;
                } else {
                    formatted.append(c);
                }
            }
            
            return formatted.toString();
        }
    }
}
