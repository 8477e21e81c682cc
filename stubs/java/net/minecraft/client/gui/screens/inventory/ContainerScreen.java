// Stand-in for Minecraft's ContainerScreen: the screen of a chest menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;

public final class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    /**
     * No player inventory is taken here; Minecraft's constructor takes menu, inventory and title.
     */
    public ContainerScreen(ChestMenu menu, Component title) {
        super(menu, title);
    }
}
