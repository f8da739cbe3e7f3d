// Stand-in for Paper's io.papermc.paper.advancement.AdvancementDisplay: the title shown in game.
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;

public class AdvancementDisplay {
    private final Component title;

    public AdvancementDisplay(Component title) {
        this.title = title;
    }

    public Component title() { return title; }
}
