// Stand-in for Minecraft's ClickEvent: the two click actions the mod attaches to chat text.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record CopyToClipboard(String value) implements ClickEvent {
    }

    record OpenUrl(URI uri) implements ClickEvent {
    }
}
