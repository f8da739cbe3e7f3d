// Starts the stand-in Paper server in the working folder and reads its console from standard input.
package com.bridavio.stubs.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        Server server = new Server(new File("."));
        server.start();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    server.console(line);
                }
            } catch (IOException ignored) {
                // Standard input closed: stop as at its end.
            }
            server.stop();
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        while (server.isRunning()) {
            Thread.sleep(200);
        }
        System.exit(0);
    }
}
