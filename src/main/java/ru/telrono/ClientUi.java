/*
 * Static helpers that reach the client's current screen and chat through its gui field, and give
 * the HUD class's name in slash-separated internal form.
 */
package ru.telrono;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;

/** Accessors for the client's current screen and chat. */
public final class ClientUi {
    private ClientUi() {
    }

    public static Screen screen(Minecraft client) {
        // A null client yields a null screen.
        return client == null ? null : client.gui.screen();
    }

    public static ChatComponent chat(Minecraft client) {
        return client.gui.hud.getChat();
    }

    public static String hudClassName() {
        return "net/minecraft/client/gui/Hud";
    }
}
