/*
 * Schedules a one-time clickable chat notice after the client joins a Hypixel server. Connection
 * events drive one shared Session: a join arms a 100-tick countdown, each end-of-tick step counts
 * down only while a player and level exist, and the message is added to chat when the countdown
 * finishes. A disconnect resets the Session so the next connection can show it again.
 */
package ru.telrono;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/** Feedback message shown once per connection to Hypixel. */
public final class JoinNotice {
    public static final String EMAIL = "feedback@mod-support.example";

    private JoinNotice() {
    }

    public static void register() {
        Session session = new Session();
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            ServerData server = client.getCurrentServer();
            // A null server entry gives a null address, which never matches, so nothing is armed.
            session.join(server == null ? null : server.ip);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> session.disconnect());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (session.tick(client.player != null && client.level != null)) {
                ClientUi.chat(client).addClientSystemMessage(message());
            }
        });
    }

    public static boolean isHypixel(String address) {
        if (address == null) return false;
        // Trims, lowercases and drops anything after the first colon, so " MC.Hypixel.NET:25565 "
        // becomes "mc.hypixel.net".
        String host = address.strip().toLowerCase(Locale.ROOT).split(":", 2)[0];
        // Removes one trailing dot, so "hypixel.net." still matches.
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        // The dot in the suffix check rejects lookalikes such as "nothypixel.net".
        return host.equals("hypixel.net") || host.endsWith(".hypixel.net");
    }

    public static Component message() {
        return Component.empty()
                .append(Component.literal("[Hypixel Translator] ").withStyle(ChatFormatting.GOLD))
                .append(Component.literal("Нашли ошибку или текст без перевода? Отправьте скриншот на ")
                        .withStyle(ChatFormatting.WHITE))
                .append(Component.literal(EMAIL).withStyle(style -> style
                        .withColor(ChatFormatting.AQUA).withUnderlined(true)
                        .withClickEvent(new ClickEvent.CopyToClipboard(EMAIL))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal("Нажмите, чтобы скопировать адрес")))))
                .append(Component.literal(". Укажите предмет или NPC, остров и место. "
                        + "Опишите ошибку или предложите перевод. Спасибо!").withStyle(ChatFormatting.WHITE));
    }

    public static final class Session {
        /**
         * -1 means idle; a positive value counts the in-world ticks left before showing.
         */
        private int ticks = -1;
        private boolean shown;

        public void join(String address) {
            // Repeated joins while counting down or after showing don't restart the countdown.
            if (!shown && ticks < 0 && isHypixel(address)) ticks = 100;
        }

        public boolean tick(boolean inWorld) {
            if (shown || ticks < 0 || !inWorld) return false;
            // Pre-decrement fires on the 100th in-world tick: 100 becomes 99 on the first tick and
            // 0 on the hundredth.
            if (--ticks > 0) return false;
            shown = true;
            ticks = -1;
            return true;
        }

        public void disconnect() {
            ticks = -1;
            // Clearing shown lets the next connection show the notice again.
            shown = false;
        }
    }
}
