/*
 * Starts the game through Fabric's Knot launcher in a separate JVM, types the given lines into its
 * standard input and collects everything it prints. Both run overloads build the same command, and
 * the list form adds JVM options ahead of the classpath. Error output is merged into standard
 * output, so Result holds one interleaved text. Tests either search that text directly or filter
 * it by kind through shown. Call dictionary before run: the files it writes are on disk when the
 * child starts.
 */
package ru.telrono;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the README's start, the stand-in launcher, in a child JVM with typed lines on its input. */
public final class GameClient {
    private GameClient() {
    }

    public static Result run(Path gameDir, String... lines) throws IOException, InterruptedException {
        // Delegates to the full form with no extra JVM options.
        return run(gameDir, List.of(), lines);
    }

    public static Result run(Path gameDir, List<String> options, String... lines) throws IOException, InterruptedException {
        // Takes the java executable from java.home, so the child runs on the same runtime as the
        // test JVM.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // Options go before -cp and the main class, so the JVM reads them as its own flags (such
        // as -D properties) and not as program arguments.
        command.addAll(options);
        // Reuses the test JVM's classpath, so the child sees the same classes and dependencies.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"),
                "net.fabricmc.loader.impl.launch.Knot", "--gameDir", gameDir.toString()));
        // redirectErrorStream sends stderr into the output read below, so errors and stack traces
        // also end up in Result.output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All input is written, and the stream closed, before any output is read; closing signals
        // end of input to the child. Each line is newline-terminated, and with no lines the child
        // receives a single newline.
        try (Writer input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            input.write(String.join("\n", lines) + "\n");
        }
        // readAllBytes blocks until the child closes its output, so this returns only once the
        // child has finished writing.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false if the child is still alive after 90 seconds, and the test then
        // fails with the captured output as its message.
        assertTrue(process.waitFor(90, TimeUnit.SECONDS), output);
        // exitValue is read only after waitFor returned true, because it throws while the process
        // is still running.
        return new Result(process.exitValue(), output);
    }

    /** Writes a dictionary into the game folder's config/hypixel-translator/. */
    public static void dictionary(Path gameDir, String name, String json) throws IOException {
        // The name may contain a subfolder, as in "state/common.json"; createDirectories then
        // makes the whole parent chain.
        Path file = gameDir.resolve("config/hypixel-translator").resolve(name);
        Files.createDirectories(file.getParent());
        // writeString encodes as UTF-8 and replaces any earlier file of the same name.
        Files.writeString(file, json);
    }

    public record Result(int exitCode, String output) {
        /** Printed lines of one kind ("chat", "tooltip", "sidebar", ...), chat lines wrapped by width joined again. */
        public String shown(String kind) {
            StringBuilder text = new StringBuilder();
            for (String line : output.split("\n")) {
                // The prefix "[kind] " is kind.length() + 3 characters long. For kind "chat", the
                // lines "[chat] a" and "[chat] b" give "a b". Lines of other kinds are skipped,
                // and if nothing matches the result is empty.
                if (line.startsWith("[" + kind + "] ")) text.append(text.isEmpty() ? "" : " ").append(line.substring(kind.length() + 3));
            }
            return text.toString();
        }
    }
}
