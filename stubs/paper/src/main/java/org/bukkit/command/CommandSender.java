// Stand-in for Paper's org.bukkit.command.CommandSender. This base is the server console: it may
// do everything, and what it is sent goes to the log.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.apache.logging.log4j.LogManager;

public class CommandSender {
    private final String name;

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public boolean hasPermission(String permission) {
        return true;
    }

    public void sendMessage(String message) {
        LogManager.getRootLogger().info(message);
    }

    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }
}
