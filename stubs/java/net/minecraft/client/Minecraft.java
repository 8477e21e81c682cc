// Stand-in for the Minecraft client (Minecraft is not served by any registry here): the host that runs the mod.
// It ticks 20 times a second on its own thread, takes typed lines from standard input in place of the server and
// the player (see README), and prints what the player would see.
package net.minecraft.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import at.hannibal2.skyhanni.features.gui.customscoreboard.ScoreboardLine;
import at.hannibal2.skyhanni.utils.RenderUtils;
import de.hysky.skyblocker.utils.render.text.GridComponent;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.impl.client.search.argument.type.ArgumentType;
import me.shedaniel.rei.impl.client.search.argument.type.TextArgumentType;
import me.shedaniel.rei.impl.client.search.argument.type.TooltipArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Unit;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public final class Minecraft {
    public static final String VERSION = "1.21.11";
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui;
    public ClientLevel level;
    public LocalPlayer player;
    private final Window window = new Window();
    private final PrintStream out;
    private final Thread thread = Thread.currentThread();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private ServerData currentServer;
    private ClientPacketListener connection;

    public Minecraft(PrintStream out) {
        this.out = out;
        gui = new Gui(new Hud(this, new ChatComponent(font, out)));
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task on the client thread, after the current tick. */
    public void execute(Runnable task) {
        // This always queues, even on the client thread, whereas Minecraft's own execute runs a
        // call made on its thread at once unless a queued task is running. Queued tasks run after
        // the tick's END_CLIENT_TICK listeners.
        tasks.add(task);
    }

    /** Ticks until the input ends; typed lines are taken between ticks, a "wait" holds them back. */
    public void run(InputStream input) throws InterruptedException {
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, new CommandBuildContext());
        LinkedBlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(Optional.of(line));
            } catch (IOException exception) {
                out.println("[client] input failed: " + exception.getMessage());
            }
            lines.add(Optional.empty());
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long tick = 0;
        long resumeAt = 0;
        long next = System.nanoTime();
        boolean running = true;
        while (running) {
            // Before each tick, every buffered line is carried out unless an earlier wait still
            // holds it back (tick < resumeAt); the empty Optional from the reader ends the loop.
            while (running && tick >= resumeAt && !lines.isEmpty()) {
                Optional<String> line = lines.take();
                if (line.isEmpty()) running = false;
                else resumeAt = tick + typed(line.get().strip());
            }
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            tick++;
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            // next moves ahead by 50 ms per tick, so after a slow tick the loop skips sleeping to
            // catch up rather than drifting.
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        out.flush();
    }

    /** Carries out one typed line; returns how many ticks to let pass before the next one. */
    private long typed(String line) {
        String word = line.split(" ", 2)[0];
        String rest = line.substring(Math.min(line.length(), word.length() + 1));
        List<String> parts = Arrays.stream(rest.split("\\|", -1)).map(String::strip).toList();
        try {
            switch (word) {
                case "" -> {
                }
                case "chat" -> {
                    Component message = Component.literal(rest);
                    ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
                    gui.hud.getChat().addMessage(message);
                }
                case "actionbar" -> {
                    Component message = Component.literal(rest);
                    ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, true);
                    gui.hud.setOverlayMessage(message, false);
                }
                case "title" -> gui.hud.setTitle(Component.literal(rest));
                case "subtitle" -> gui.hud.setSubtitle(Component.literal(rest));
                case "join" -> {
                    if (connection != null) leave();
                    currentServer = new ServerData(rest);
                    connection = new ClientPacketListener();
                    level = new ClientLevel();
                    player = new LocalPlayer();
                    ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, new net.fabricmc.fabric.api.networking.v1.PacketSender() {
                    }, this);
                }
                case "leave" -> leave();
                case "wait" -> {
                    // The wait is in seconds times 20 ticks, rounded: wait 1.5 holds later lines
                    // for 30 ticks. A number that fails to parse is caught below and counts as no
                    // wait.
                    return Math.round(Double.parseDouble(rest) * 20);
                }
                case "menu" -> {
                    String[] menu = rest.split(" ", 2);
                    gui.setScreen(new ContainerScreen(new ChestMenu(Integer.parseInt(menu[0])), Component.literal(menu.length > 1 ? menu[1] : "")));
                }
                case "slot" -> {
                    String[] slot = rest.split(" ", 2);
                    List<String> item = Arrays.stream(slot[1].split("\\|", -1)).map(String::strip).toList();
                    ((ContainerScreen) gui.screen()).getMenu().getSlot(Integer.parseInt(slot[0])).set(item(item));
                }
                case "close" -> gui.setScreen(null);
                case "hover" -> {
                    ItemStack stack = item(parts);
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(stack.getHoverName());
                    tooltip.addAll(stack.get(DataComponents.LORE).lines());
                    ItemTooltipCallback.EVENT.invoker().getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, tooltip);
                    for (Component shown : tooltip) out.println("[tooltip] " + ChatFormatting.stripFormatting(shown.getString()));
                }
                case "hold" -> player.setMainHandItem(item(parts));
                case "sidebar" -> {
                    Scoreboard board = level.getScoreboard();
                    Objective objective = board.addObjective(Component.literal(parts.getFirst()));
                    for (int i = 1; i < parts.size(); i++) {
                        // Owner names are built from section codes so that each line gets a
                        // distinct one: i = 3 gives §3§r and i = 17 gives §1§r§r. Scores count
                        // down from parts.size() - 1, so the first line gets the highest score.
                        String owner = "§" + Integer.toHexString(i % 16) + "§r".repeat(i / 16 + 1);
                        board.setScore(objective, owner, parts.size() - i, new PlayerTeam(Component.literal(parts.get(i)), Component.empty()));
                    }
                    board.setDisplayObjective(DisplaySlot.SIDEBAR, objective);
                }
                case "rei" -> {
                    String[] kind = parts.getFirst().split(" ", 2);
                    EntryStack<?> entry = EntryStack.of(parts.get(1), parts.subList(1, parts.size()));
                    ArgumentType type = kind[0].equals("tooltip") ? TooltipArgumentType.INSTANCE : TextArgumentType.INSTANCE;
                    ArgumentType.ContainsSink sink = new ArgumentType.ContainsSink(kind.length > 1 ? kind[1] : "");
                    type.matches(sink.query(), entry, Unit.INSTANCE, sink);
                    out.println("[rei] " + (sink.matched() ? "match" : "no match"));
                }
                case "skyhanni" -> out.println("[skyhanni] " + ChatFormatting.stripFormatting(
                        new ScoreboardLine(rest, RenderUtils.HorizontalAlignment.LEFT).getDisplay()));
                case "grid" -> out.println("[grid] " + ChatFormatting.stripFormatting(GridComponent.of(" ",
                        parts.stream().map(text -> (Component) Component.literal(text)).toArray(Component[]::new)).getString()));
                case "render" -> {
                    GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight(), out);
                    if (gui.screen() != null) gui.screen().render(graphics, font);
                    gui.hud.render(graphics);
                }
                default -> {
                    if (!word.startsWith("/")) {
                        out.println("[client] unknown line: " + line);
                    } else {
                        commands.execute(line.substring(1), new CommandSource());
                    }
                }
            }
        } catch (CommandSyntaxException exception) {
            gui.hud.getChat().addMessage(Component.literal(exception.getMessage()).withStyle(ChatFormatting.RED));
        } catch (RuntimeException exception) {
            out.println("[client] " + line + " failed: " + exception);
        }
        return 0;
    }

    private void leave() {
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        connection = null;
        currentServer = null;
        level = null;
        player = null;
        gui.hud.clearTitles();
    }

    /** An item named by the first part, with the other parts as its lore lines. */
    private static ItemStack item(List<String> parts) {
        ItemStack stack = new ItemStack();
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(parts.getFirst()));
        stack.set(DataComponents.LORE, new ItemLore(parts.subList(1, parts.size()).stream()
                .map(text -> (Component) Component.literal(text)).toList()));
        return stack;
    }

    private final class CommandSource implements FabricClientCommandSource {
        @Override
        public void sendFeedback(Component message) {
            gui.hud.getChat().addMessage(message);
        }

        @Override
        public void sendError(Component message) {
            gui.hud.getChat().addMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        }

        @Override
        public Minecraft getClient() {
            return Minecraft.this;
        }
    }
}
