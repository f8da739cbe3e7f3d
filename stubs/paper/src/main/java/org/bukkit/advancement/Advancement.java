// Stand-in for Paper's org.bukkit.advancement.Advancement: a key and, unless hidden, a display.
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;

import org.bukkit.NamespacedKey;

public class Advancement {
    private final NamespacedKey key;
    private final AdvancementDisplay display;

    public Advancement(NamespacedKey key, AdvancementDisplay display) {
        this.key = key;
        this.display = display;
    }

    public NamespacedKey getKey() { return key; }
    public AdvancementDisplay getDisplay() { return display; }
}
