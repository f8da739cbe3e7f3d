/*
 * Copies every event that reaches the root Log4j logger into a concurrent queue, then drains that
 * queue on a daemon timer and hands BotManager message-sized chunks. Logging threads only add to
 * the queue, and the timer thread only polls it. start and stop bracket the appender's life, and
 * isRunning is read from whether an appender is attached, so a repeated start or stop does
 * nothing.
 */
package com.bridavio.console;

import com.bridavio.BridaVioPlugin;
import com.bridavio.TextUtil;
import com.bridavio.relay.BotManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Forwards the server console to the Discord console channel. A Log4j appender on the root logger
 * queues each line, and a timer sends the queue in batches that fit one Discord message.
 */
public class ConsoleRelay {

    private final BridaVioPlugin plugin;
    /**
     * Concurrent because append runs on whichever thread logs, while sendBatches polls on the
     * timer thread.
     */
    private final Queue<String> lines = new ConcurrentLinkedQueue<>();
    private AbstractAppender appender;
    private ScheduledExecutorService timer;

    public ConsoleRelay(BridaVioPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (isRunning()) {
            return;
        }
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        // No filter and no layout; the true flag makes Log4j swallow exceptions thrown from
        // append.
        appender = new AbstractAppender("BridaVio-ConsoleRelay", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                // Each entry reads "[HH:mm:ss LEVEL] message" with colour codes removed, such as
                // "[12:00:01 INFO] [CONSOLE] ready".
                lines.add("[" + time.format(new Date(event.getTimeMillis())) + " " + event.getLevel() + "] "
                        + TextUtil.stripMcColorCodes(event.getMessage().getFormattedMessage()));
            }
        };
        // Started before it is attached, so the first event routed to it is accepted.
        appender.start();
        rootLogger().addAppender(appender);
        // Daemon thread, so the timer never keeps the JVM alive.
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BridaVio-ConsoleRelay");
            t.setDaemon(true);
            return t;
        });
        // Clamped to at least one second; the first batch goes out one interval after start.
        long interval = Math.max(1, plugin.getPluginConfig().getConsoleBatchInterval());
        timer.scheduleAtFixedRate(this::sendBatches, interval, interval, TimeUnit.SECONDS);
    }

    public void stop() {
        if (!isRunning()) {
            return;
        }
        // Detached before the queue is cleared, so no line can slip in afterwards; unsent lines
        // are dropped.
        rootLogger().removeAppender(appender);
        appender.stop();
        appender = null;
        timer.shutdownNow();
        timer = null;
        lines.clear();
    }

    public boolean isRunning() {
        return appender != null;
    }

    /**
     * Sends the queued lines in chunks of at most console.max-chars-per-message characters; a
     * longer line is split. BotManager is asked for at send time, since this relay starts first.
     */
    private void sendBatches() {
        // Clamped to 1 so a zero or negative setting cannot stall the split loop below.
        int max = Math.max(1, plugin.getPluginConfig().getConsoleMaxChars());
        List<String> chunks = new ArrayList<>();
        StringBuilder chunk = new StringBuilder();
        String line;
        while ((line = lines.poll()) != null) {
            int start = 0;
            do {
                // With max 60, a 100-character line gives pieces 0 to 60 and 60 to 100.
                String piece = line.substring(start, Math.min(line.length(), start + max));
                // The 1 counts the newline joiner: a 30-character chunk plus a 30-character piece
                // needs 61 characters, so over a limit of 60 it closes the chunk first.
                if (chunk.length() > 0 && chunk.length() + 1 + piece.length() > max) {
                    chunks.add(chunk.toString());
                    chunk.setLength(0);
                }
                chunk.append(chunk.length() > 0 ? "\n" : "").append(piece);
                start += max;
            } while (start < line.length());
        }
        if (chunk.length() > 0) {
            chunks.add(chunk.toString());
        }
        // Null until the plugin has built the bot; the drained chunks are then discarded.
        BotManager bot = plugin.getBotManager();
        if (bot != null) {
            chunks.forEach(bot::sendConsoleBatch);
        }
    }

    private static Logger rootLogger() {
        return (Logger) LogManager.getRootLogger();
    }
}
