// Stand-in for Discord: a small server on 127.0.0.1 that speaks the part of Discord's REST API and
// gateway that JDA uses for the BridaVio bot. It keeps one home guild (channels #chat and #console,
// roles, members, messages), the registered commands and the presence; it prints every id it makes
// and everything the bot does, and acts as Discord users from its console or these methods.
package com.bridavio.stubs.discord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class DiscordStandIn extends Dispatcher {
    private static final String JOINED = "2026-01-01T00:00:00.000000+00:00";
    private static final Pattern USER_MENTION = Pattern.compile("<@!?(\\d+)>");

    private final ObjectMapper json = new ObjectMapper();
    private final String token;
    private final MockWebServer server = new MockWebServer();
    private long nextId = 1_300_000_000_000_000_000L;
    private final ObjectNode bot;
    private final String applicationId;
    private final String homeGuildId;
    private final String chatChannelId;
    private final String consoleChannelId;
    private final Map<String, ObjectNode> guilds = new LinkedHashMap<>();
    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    private final Map<String, ObjectNode> messages = new LinkedHashMap<>();
    private final Map<String, List<String>> interactions = new LinkedHashMap<>();
    private final Map<String, ArrayNode> commands = new LinkedHashMap<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final List<String> dms = new CopyOnWriteArrayList<>();
    private ObjectNode presence;
    private int seq;

    /** A Discord whose one valid bot token is the given one, with the home guild made. */
    public DiscordStandIn(String token) {
        this.token = token;
        this.bot = user("BridaVio", true);
        this.applicationId = bot.get("id").asText();
        String ownerId = user("owner", false).get("id").asText();
        ObjectNode guild = guild("Home", ownerId);
        this.homeGuildId = guild.get("id").asText();
        this.chatChannelId = channel(guild, "chat");
        this.consoleChannelId = channel(guild, "console");
        server.setDispatcher(this);
    }

    public synchronized void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        print("REST base URL    " + apiUrl());
        print("gateway URL      " + gatewayUrl());
        print("bot-token        " + token);
        print("owner user id    " + home().get("owner_id").asText());
        print("guild-id         " + homeGuildId);
        print("chat-channel-id  " + chatChannelId);
        print("console-channel-id " + consoleChannelId);
    }

    public void stop() throws IOException {
        sockets.forEach(s -> s.close(1001, "stand-in stopping"));
        server.shutdown();
    }

    public String apiUrl() { return "http://127.0.0.1:" + server.getPort() + "/api/v10/"; }
    public String gatewayUrl() { return "ws://127.0.0.1:" + server.getPort() + "/gateway"; }
    public String homeGuildId() { return homeGuildId; }
    public String chatChannelId() { return chatChannelId; }
    public String consoleChannelId() { return consoleChannelId; }

    // ------------------------------------------------------------------ state

    /**
     * The home guild, its channels and the bot keep the same ids at every start, so config.yml
     * keeps working; everything made later gets a snowflake of the current time, which JDA reads
     * (an interaction older than 15 minutes has expired).
     */
    private String id() {
        if (homeGuildId == null || consoleChannelId == null) {
            return String.valueOf(nextId++);
        }
        nextId = Math.max(nextId, (System.currentTimeMillis() - 1_420_070_400_000L) << 22);
        return String.valueOf(nextId++);
    }

    private ObjectNode obj(Object... keysAndValues) {
        ObjectNode node = json.createObjectNode();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            node.set((String) keysAndValues[i], json.valueToTree(keysAndValues[i + 1]));
        }
        return node;
    }

    private synchronized ObjectNode user(String name, boolean isBot) {
        ObjectNode user = obj("id", id(), "username", name, "global_name", name, "discriminator", "0", "avatar", null, "bot", isBot);
        users.put(user.get("id").asText(), user);
        return user;
    }

    private ObjectNode member(ObjectNode user, List<String> roleIds) {
        return obj("user", user, "roles", roleIds, "joined_at", JOINED, "deaf", false, "mute", false, "flags", 0);
    }

    private synchronized ObjectNode guild(String name, String ownerId) {
        String id = id();
        ObjectNode guild = obj("id", id, "name", name, "owner_id", ownerId, "afk_timeout", 300,
                "verification_level", 0, "explicit_content_filter", 0, "default_message_notifications", 0,
                "mfa_level", 0, "premium_tier", 0, "nsfw_level", 0, "features", List.of(), "threads", List.of(),
                "guild_scheduled_events", List.of(), "emojis", List.of(), "stickers", List.of(), "voice_states", List.of(),
                "presences", List.of(), "stage_instances", List.of(), "channels", List.of(), "members", List.of(),
                // @everyone may view, send and embed links.
                "roles", List.of(obj("id", id, "name", "@everyone", "color", 0, "position", 0,
                        "permissions", "19456", "hoist", false, "managed", false, "mentionable", false)));
        ((ArrayNode) guild.get("members")).add(member(bot, List.of()));
        ((ArrayNode) guild.get("members")).add(member(users.get(ownerId), List.of()));
        guild.put("member_count", 2);
        guilds.put(id, guild);
        print("guild " + name + " = " + id);
        return guild;
    }

    private synchronized String channel(ObjectNode guild, String name) {
        String id = id();
        ArrayNode channels = (ArrayNode) guild.get("channels");
        channels.add(obj("id", id, "type", 0, "name", name, "position", channels.size(), "permission_overwrites", List.of(),
                "guild_id", guild.get("id").asText()));
        print("#" + name + " = " + id);
        return id;
    }

    private ObjectNode home() {
        return guilds.get(homeGuildId);
    }

    private ObjectNode memberOf(ObjectNode guild, String userId) {
        for (JsonNode member : guild.get("members")) {
            if (member.get("user").get("id").asText().equals(userId)) {
                return (ObjectNode) member;
            }
        }
        throw new IllegalArgumentException("no member " + userId);
    }

    private String userIdByName(String name) {
        return users.values().stream().filter(u -> u.get("username").asText().equalsIgnoreCase(name))
                .map(u -> u.get("id").asText()).findFirst().orElseThrow(() -> new IllegalArgumentException("no user " + name));
    }

    private String channelName(String channelId) {
        for (ObjectNode guild : guilds.values()) {
            for (JsonNode channel : guild.get("channels")) {
                if (channel.get("id").asText().equals(channelId)) {
                    return "#" + channel.get("name").asText();
                }
            }
        }
        return "DM " + channelId;
    }

    // ------------------------------------------------------------------ what Discord users do

    /** A role in the home guild; color is 0xRRGGBB, 0 for none. */
    public synchronized String addRole(String name, int color, boolean hoist) {
        ArrayNode roles = (ArrayNode) home().get("roles");
        ObjectNode role = obj("id", id(), "name", name, "color", color, "position", roles.size(), "permissions", "0",
                "hoist", hoist, "managed", false, "mentionable", true);
        roles.add(role);
        dispatch("GUILD_ROLE_CREATE", obj("guild_id", homeGuildId, "role", role));
        print("role " + name + " = " + role.get("id").asText());
        return role.get("id").asText();
    }

    /** A member of the home guild, holding the given role ids. */
    public synchronized String addMember(String name, String... roleIds) {
        ObjectNode user = user(name, false);
        ObjectNode member = member(user, Arrays.asList(roleIds));
        ((ArrayNode) home().get("members")).add(member);
        home().put("member_count", home().get("members").size());
        ObjectNode event = member.deepCopy();
        event.put("guild_id", homeGuildId);
        dispatch("GUILD_MEMBER_ADD", event);
        print("member " + name + " = " + user.get("id").asText());
        return user.get("id").asText();
    }

    /** A member posts in #chat; returns the message id. */
    public String post(String userId, String content) {
        return message(userId, content, null);
    }

    /** A member replies to a message in #chat; returns the new message id. */
    public String reply(String userId, String messageId, String content) {
        return message(userId, content, messageId);
    }

    private synchronized String message(String userId, String content, String referenceId) {
        ObjectNode message = messageObject(users.get(userId), memberOf(home(), userId), chatChannelId, content, List.of());
        if (referenceId != null) {
            message.put("type", 19);
            message.set("message_reference", obj("message_id", referenceId, "channel_id", chatChannelId, "guild_id", homeGuildId));
            message.set("referenced_message", messages.get(referenceId));
        }
        messages.put(message.get("id").asText(), message);
        print("#chat -> " + message.get("id").asText() + " " + users.get(userId).get("username").asText() + ": " + content);
        dispatch("MESSAGE_CREATE", message);
        return message.get("id").asText();
    }

    private ObjectNode messageObject(ObjectNode author, ObjectNode member, String channelId, String content, List<JsonNode> embeds) {
        List<JsonNode> mentions = new ArrayList<>();
        Matcher m = USER_MENTION.matcher(content);
        while (m.find()) {
            if (users.containsKey(m.group(1))) {
                mentions.add(users.get(m.group(1)));
            }
        }
        // Every message gets the fixed JOINED timestamp, mention_everyone false and an empty
        // mention_roles. Discord sets these from the real send time and from the content.
        ObjectNode message = obj("id", id(), "type", 0, "channel_id", channelId, "author", author, "content", content,
                "mentions", mentions, "mention_roles", List.of(), "mention_everyone", false, "embeds", embeds,
                "attachments", List.of(), "components", List.of(), "timestamp", JOINED, "edited_timestamp", null,
                "tts", false, "pinned", false, "flags", 0);
        if (guilds.containsKey(homeGuildId) && !channelName(channelId).startsWith("DM")) {
            message.put("guild_id", homeGuildId);
            message.set("member", obj("roles", member != null ? member.get("roles") : List.of(), "joined_at", JOINED));
        }
        return message;
    }

    /** A member runs a slash command with an optional string option; returns the interaction id. */
    public synchronized String slash(String userId, String name, String optionValue) {
        String interactionId = id();
        ArrayNode registered = commands.getOrDefault(homeGuildId, json.createArrayNode());
        JsonNode command = null;
        for (JsonNode c : registered) {
            if (c.get("name").asText().equals(name)) {
                command = c;
            }
        }
        if (command == null) {
            print("/" + name + " is not registered");
            return null;
        }
        List<Object> options = new ArrayList<>();
        if (optionValue != null && command.has("options") && command.get("options").size() > 0) {
            options.add(obj("name", command.get("options").get(0).get("name").asText(), "type", 3, "value", optionValue));
        }
        ObjectNode member = memberOf(home(), userId).deepCopy();
        // Permissions are always the fixed @everyone value, not computed from the member's roles
        // as Discord does.
        member.put("permissions", "19456");
        interactions.put(interactionId, new CopyOnWriteArrayList<>());
        dispatch("INTERACTION_CREATE", obj("id", interactionId, "type", 2, "token", "itoken-" + interactionId,
                "application_id", applicationId, "channel_id", chatChannelId,
                "channel", obj("id", chatChannelId, "type", 0, "guild_id", homeGuildId, "name", "chat"),
                "guild", obj("id", homeGuildId, "locale", "en-US", "features", List.of()), "guild_id", homeGuildId,
                "member", member, "locale", "en-US", "guild_locale", "en-US", "app_permissions", "19456", "version", 1,
                "entitlements", List.of(), "authorizing_integration_owners", obj(), "context", 0,
                "data", obj("id", command.get("id").asText(), "name", name, "type", 1, "options", options)));
        return interactionId;
    }

    /** The bot is added to another guild, owned by a new user; returns the guild id. */
    public synchronized String addGuild(String name) {
        ObjectNode guild = guild(name, user(name + "-owner", false).get("id").asText());
        channel(guild, "general");
        dispatch("GUILD_CREATE", guild);
        return guild.get("id").asText();
    }

    // ------------------------------------------------------------------ what the bot did

    /** Messages the bot sent to a channel, oldest first. */
    public synchronized List<JsonNode> sentTo(String channelId) {
        return messages.values().stream().filter(m -> m.get("channel_id").asText().equals(channelId)
                && m.get("author").get("id").asText().equals(applicationId)).map(m -> (JsonNode) m).toList();
    }

    /** The reply and edits the bot gave an interaction, as printed. */
    public synchronized List<String> interactionAnswers(String interactionId) {
        return new ArrayList<>(interactions.getOrDefault(interactionId, List.of()));
    }

    public synchronized List<String> registeredCommands() {
        List<String> names = new ArrayList<>();
        commands.getOrDefault(homeGuildId, json.createArrayNode()).forEach(c -> names.add(c.get("name").asText()));
        return names;
    }

    public synchronized List<String> guildIds() { return new ArrayList<>(guilds.keySet()); }
    public List<String> directMessages() { return new ArrayList<>(dms); }
    public synchronized String activity() {
        return presence == null || presence.get("activities").isEmpty() ? null : presence.get("activities").get(0).get("name").asText();
    }

    /** One readable line for a message: its text, or each embed's title, description and fields. */
    public static String describe(JsonNode message) {
        StringBuilder out = new StringBuilder(message.path("content").asText(""));
        for (JsonNode embed : message.path("embeds")) {
            out.append(out.length() > 0 ? " " : "").append("[embed");
            if (embed.has("color")) {
                out.append(String.format(" #%06X", embed.get("color").asInt()));
            }
            for (String key : List.of("author", "title", "description")) {
                JsonNode value = embed.path(key);
                if (!value.isMissingNode()) {
                    out.append(" | ").append(value.isObject() ? value.path("name").asText() : value.asText());
                }
            }
            embed.path("fields").forEach(f -> out.append(" | ").append(f.get("name").asText()).append(": ").append(f.get("value").asText()));
            out.append("]");
        }
        return out.toString();
    }

    // ------------------------------------------------------------------ REST

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = URLDecoder.decode(request.getPath(), StandardCharsets.UTF_8);
        if (path.startsWith("/gateway")) {
            return new MockResponse().withWebSocketUpgrade(new Gateway());
        }
        if (!("Bot " + token).equals(request.getHeader("Authorization"))) {
            return error(401, "401: Unauthorized");
        }
        String route = path.replaceFirst("^/api/v\\d+/", "").replaceFirst("\\?.*$", "");
        String[] p = route.split("/");
        try {
            JsonNode body = request.getBodySize() > 0 ? json.readTree(request.getBody().readUtf8()) : obj();
            return rest(request.getMethod() + " " + route, p, body);
        } catch (IOException | RuntimeException e) {
            return error(400, e.toString());
        }
    }

    /**
     * Only the routes below are answered; every other call gets 404, where Discord would serve it.
     */
    private synchronized MockResponse rest(String call, String[] p, JsonNode body) {
        if (call.equals("GET users/@me")) {
            return ok(bot);
        }
        if (call.matches("POST channels/\\d+/messages")) {
            // Content length, empty messages and channel permissions are not checked here, though
            // Discord rejects messages over 2000 characters and messages with neither content nor
            // embeds.
            ObjectNode message = messageObject(bot, null, p[1], body.path("content").asText(""), richEmbeds(body));
            messages.put(message.get("id").asText(), message);
            if (channelName(p[1]).startsWith("DM")) {
                dms.add(describe(message));
            }
            print(channelName(p[1]) + " <- " + message.get("id").asText() + " " + describe(message));
            return ok(message);
        }
        if (call.matches("PUT applications/\\d+/guilds/\\d+/commands")) {
            ArrayNode registered = json.createArrayNode();
            for (JsonNode c : body) {
                ObjectNode command = ((ObjectNode) c).deepCopy();
                command.put("id", id()).put("application_id", applicationId).put("guild_id", p[3]).put("version", "1")
                        .put("type", 1).put("default_member_permissions", (String) null);
                registered.add(command);
            }
            commands.put(p[3], registered);
            print("slash commands in " + p[3] + ": " + registeredCommands());
            return ok(registered);
        }
        // The callback type is not read, so a deferred response is recorded as a reply. Repeated
        // callbacks for one interaction are all accepted, whereas Discord refuses a second one.
        if (call.matches("POST interactions/\\d+/[^/]+/callback")) {
            JsonNode data = body.path("data");
            answer(p[1], "reply" + ((data.path("flags").asInt() & 64) != 0 ? " (ephemeral)" : "") + ": " + describe(data));
            return new MockResponse().setResponseCode(204);
        }
        if (call.matches("PATCH webhooks/\\d+/[^/]+/messages/@original")) {
            answer(p[2].substring("itoken-".length()), "edit: " + describe(body));
            // The edited message is returned but not stored, so sentTo never lists it, and it is
            // always placed in #chat.
            ObjectNode message = messageObject(bot, null, chatChannelId, body.path("content").asText(""), richEmbeds(body));
            message.put("webhook_id", applicationId);
            return ok(message);
        }
        if (call.matches("DELETE users/@me/guilds/\\d+")) {
            guilds.remove(p[3]);
            print("bot left guild " + p[3]);
            dispatch("GUILD_DELETE", obj("id", p[3]));
            return new MockResponse().setResponseCode(204);
        }
        if (call.equals("POST users/@me/channels")) {
            JsonNode recipient = users.get(body.path("recipient_id").asText());
            return recipient == null ? error(404, "Unknown User")
                    : ok(obj("id", "9" + recipient.get("id").asText().substring(1), "type", 1, "recipients", List.of(recipient)));
        }
        // An unknown member makes memberOf throw, which dispatch turns into 400; Discord answers
        // 404 Unknown Member.
        if (call.matches("GET guilds/\\d+/members/\\d+") && guilds.containsKey(p[1])) {
            return ok(memberOf(guilds.get(p[1]), p[3]));
        }
        if (call.matches("GET users/\\d+") && users.containsKey(p[1])) {
            return ok(users.get(p[1]));
        }
        return error(404, "404: Not Found (" + call + ")");
    }

    /** The embeds of a request body, marked as Discord marks the ones bots send. */
    private static List<JsonNode> richEmbeds(JsonNode body) {
        List<JsonNode> embeds = new ArrayList<>();
        body.path("embeds").forEach(e -> embeds.add(((ObjectNode) e).put("type", "rich")));
        return embeds;
    }

    private void answer(String interactionId, String text) {
        interactions.computeIfAbsent(interactionId, k -> new CopyOnWriteArrayList<>()).add(text);
        print("interaction " + interactionId + " " + text);
    }

    private MockResponse ok(JsonNode body) {
        return new MockResponse().setResponseCode(200).addHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private MockResponse error(int code, String message) {
        return new MockResponse().setResponseCode(code).addHeader("Content-Type", "application/json")
                .setBody(obj("message", message, "code", 0).toString());
    }

    // ------------------------------------------------------------------ gateway

    private synchronized void dispatch(String type, JsonNode data) {
        for (WebSocket socket : sockets) {
            socket.send(obj("op", 0, "t", type, "s", ++seq, "d", data).toString());
        }
    }

    private final class Gateway extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            socket.send(obj("op", 10, "d", obj("heartbeat_interval", 41250)).toString());
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JsonNode payload = json.readTree(text);
                switch (payload.path("op").asInt()) {
                    case 1 -> socket.send(obj("op", 11).toString());
                    case 2 -> identify(socket, payload.path("d").path("token").asText());
                    case 3 -> {
                        synchronized (DiscordStandIn.this) {
                            presence = (ObjectNode) payload.get("d");
                        }
                        print("presence " + payload.get("d").path("status").asText() + ": " + activity());
                    }
                    case 6 -> {
                        sockets.add(socket);
                        // Any resume is accepted without checking the session or sequence, and no
                        // missed events are replayed. Discord replays them or answers Invalid
                        // Session.
                        socket.send(obj("op", 0, "t", "RESUMED", "s", ++seq, "d", obj()).toString());
                    }
                    // Other opcodes get no answer; for example, Discord answers Request Guild
                    // Members with GUILD_MEMBERS_CHUNK events.
                    default -> { }
                }
            } catch (IOException e) {
                print("bad gateway payload: " + text);
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            sockets.remove(socket);
            print("gateway closed " + code);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            sockets.remove(socket);
        }
    }

    private void identify(WebSocket socket, String given) {
        if (!token.equals(given)) {
            socket.close(4004, "Authentication failed.");
            return;
        }
        synchronized (this) {
            List<Object> unavailable = new ArrayList<>();
            guilds.keySet().forEach(id -> unavailable.add(obj("id", id, "unavailable", true)));
            socket.send(obj("op", 0, "t", "READY", "s", ++seq, "d", obj("v", 10, "user", bot, "guilds", unavailable,
                    "session_id", "session-" + id(), "resume_gateway_url", gatewayUrl(), "private_channels", List.of(),
                    "application", obj("id", applicationId, "flags", 0))).toString());
            for (ObjectNode guild : guilds.values()) {
                socket.send(obj("op", 0, "t", "GUILD_CREATE", "s", ++seq, "d", guild).toString());
            }
            sockets.add(socket);
        }
        print("bot identified");
    }

    private static void print(String line) {
        System.out.println("[discord] " + line);
    }

    // ------------------------------------------------------------------ console

    /** One console line, acting as Discord users. */
    public void console(String line) {
        String[] w = line.trim().split("\\s+");
        String rest = w.length > 2 ? String.join(" ", Arrays.copyOfRange(w, 2, w.length)) : "";
        try {
            switch (w[0]) {
                case "" -> { }
                case "role" -> addRole(w[1], Integer.parseInt(w[2].replace("#", ""), 16), w.length > 3 && w[3].equals("hoist"));
                case "member" -> addMember(w[1], Arrays.stream(w, 2, w.length).map(this::roleIdByName).toArray(String[]::new));
                case "say" -> post(userIdByName(w[1]), rest);
                case "reply" -> reply(userIdByName(w[1]), w[2], w.length > 3 ? String.join(" ", Arrays.copyOfRange(w, 3, w.length)) : "");
                case "slash" -> slash(userIdByName(w[1]), w[2], w.length > 3 ? String.join(" ", Arrays.copyOfRange(w, 3, w.length)) : null);
                case "guild" -> addGuild(w[1]);
                default -> print("commands: role <name> <rrggbb> [hoist] | member <name> [role...] | say <member> <text>"
                        + " | reply <member> <message-id> <text> | slash <member> <command> [value] | guild <name>");
            }
        } catch (RuntimeException e) {
            print("cannot do that: " + e.getMessage());
        }
    }

    private synchronized String roleIdByName(String name) {
        for (JsonNode role : home().get("roles")) {
            if (role.get("name").asText().equalsIgnoreCase(name)) {
                return role.get("id").asText();
            }
        }
        throw new IllegalArgumentException("no role " + name);
    }

    /** Arguments: the bot token it accepts, then the port (default 38080). */
    public static void main(String[] args) throws IOException {
        DiscordStandIn discord = new DiscordStandIn(args.length > 0 ? args[0] : "standin-bot-token");
        discord.start(args.length > 1 ? Integer.parseInt(args[1]) : 38080);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            discord.console(line);
        }
        discord.stop();
    }
}
