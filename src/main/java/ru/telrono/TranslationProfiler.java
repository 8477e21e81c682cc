/*
 * Collects per-area call counts with total and maximum nanoseconds, plus tooltip cache hit and
 * miss counts, only while profiling is on. Callers wrap work in begin() and end(area, start);
 * start() resets every counter and turns recording on, stop() fixes the end time, and status()
 * formats the totals as text lines.
 */
package ru.telrono;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/** Opt-in timing of translation calls and tooltip cache hits. */
public final class TranslationProfiler {
    public enum Area { TOOLTIP, GUI_COMPONENT, GUI_STRING }

    /**
     * Arrays indexed by Area.ordinal(), one slot per area.
     */
    private static final LongAdder[] calls = newAdderArray();
    private static final LongAdder[] nanos = newAdderArray();
    private static final AtomicLong[] max = Arrays.stream(Area.values()).map(area -> new AtomicLong()).toArray(AtomicLong[]::new);
    private static final LongAdder hits = new LongAdder();
    private static final LongAdder misses = new LongAdder();

    private static volatile boolean enabled;
    private static long started;
    private static long stopped;

    private TranslationProfiler() {
    }

    private static LongAdder[] newAdderArray() {
        return Arrays.stream(Area.values()).map(area -> new LongAdder()).toArray(LongAdder[]::new);
    }

    public static void start() {
        // Recording is switched off while counters reset, so end() calls arriving meanwhile are
        // dropped.
        enabled = false;
        for (int i = 0; i < calls.length; i++) {
            calls[i].reset();
            nanos[i].reset();
            max[i].set(0);
        }
        hits.reset();
        misses.reset();
        started = System.nanoTime();
        stopped = 0;
        enabled = true;
    }

    public static void stop() {
        if (enabled) {
            stopped = System.nanoTime();
            enabled = false;
        }
    }

    public static long begin() {
        // 0 marks an untimed call, which end() then ignores.
        return enabled ? System.nanoTime() : 0;
    }

    public static void end(Area area, long start) {
        // Also drops calls when profiling was stopped between begin and end.
        if (start == 0 || !enabled) return;
        long elapsed = System.nanoTime() - start;
        int index = area.ordinal();
        calls[index].increment();
        nanos[index].add(elapsed);
        max[index].accumulateAndGet(elapsed, Math::max);
    }

    public static void tooltipCache(boolean hit) {
        if (enabled) (hit ? hits : misses).increment();
    }

    public static List<String> status() {
        List<String> lines = new ArrayList<>();
        // Measures up to now while on and up to the stop time after stop, and is 0 if never
        // started; example: stopped 2,500,000,000 ns after start gives 2.5 s.
        double seconds = started == 0 ? 0.0 : ((enabled ? System.nanoTime() : stopped) - started) / 1_000_000_000.0;
        lines.add(String.format(Locale.ROOT, "HT %s: замеры %s, %.1f с; кеш подсказок: %d попаданий / %d промахов",
                TelroNoClient.buildVersion(), enabled ? "включены" : "выключены", seconds, hits.sum(), misses.sum()));
        for (Area area : Area.values()) {
            int i = area.ordinal();
            long count = calls[i].sum();
            // Example: 3 calls totalling 6,000,000 ns print a total of 6.00 ms and an average of
            // 2.000 ms; an area with no calls prints an average of 0.
            lines.add(String.format(Locale.ROOT, "%s: вызовов %d, всего %.2f мс, среднее %.3f мс, максимум %.3f мс",
                    area, count, nanos[i].sum() / 1_000_000.0,
                    count == 0 ? 0.0 : nanos[i].sum() / 1_000_000.0 / count, max[i].get() / 1_000_000.0));
        }
        return lines;
    }
}
