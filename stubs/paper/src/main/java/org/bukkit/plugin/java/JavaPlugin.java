// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: the base of a plug-in's main class. The
// host hands it its server, name, jar and data folder before onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private String name;
    private URLClassLoader loader;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Called once by the host after it made the plug-in's class loader. */
    public final void init(Server server, String name, URLClassLoader loader, File dataFolder) {
        this.server = server;
        this.name = name;
        this.loader = loader;
        this.dataFolder = dataFolder;
        // Plug-in loggers write through Log4j 2's root logger, as on Paper.
        this.logger = Logger.getLogger(name + "@" + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    LogManager.getRootLogger().log(toLog4j(record.getLevel()),
                            "[" + JavaPlugin.this.name + "] " + record.getMessage(), record.getThrown());
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    private static org.apache.logging.log4j.Level toLog4j(Level level) {
        if (level.intValue() >= Level.SEVERE.intValue()) return org.apache.logging.log4j.Level.ERROR;
        if (level.intValue() >= Level.WARNING.intValue()) return org.apache.logging.log4j.Level.WARN;
        if (level.intValue() >= Level.INFO.intValue()) return org.apache.logging.log4j.Level.INFO;
        return org.apache.logging.log4j.Level.DEBUG;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public final Server getServer() { return server; }
    public final Logger getLogger() { return logger; }
    public final File getDataFolder() { return dataFolder; }
    public final String getName() { return name; }

    /** A file of the plug-in's own jar, not one further up the class path. */
    public final InputStream getResource(String path) {
        try {
            URL url = loader.findResource(path);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's copy as defaults. */
    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        YamlConfiguration loaded = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(in));
            }
        } catch (IOException ignored) {
            // The jar's copy only supplies defaults.
        }
        config = loaded;
    }

    /** Writes the jar's config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                Files.createDirectories(dataFolder.toPath());
                Files.copy(in, file.toPath());
            }
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }
}
