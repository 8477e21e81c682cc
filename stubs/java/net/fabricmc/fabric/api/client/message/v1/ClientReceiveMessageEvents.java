// Stand-in for Fabric API's ClientReceiveMessageEvents: GAME is fired for each system message from the server.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
    public static final Event<Game> GAME = Event.create(listeners -> (message, overlay) -> {
        for (Game listener : listeners) listener.onReceiveGameMessage(message, overlay);
    });

    private ClientReceiveMessageEvents() {
    }

    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}
