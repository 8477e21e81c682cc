/*
 * Caches translated component lists, keyed by a context object and the source lines, with at most
 * capacity entries evicted in least-recently-used order. Only plain-text trees are cached, and
 * each stored or returned list is a fresh copy. Every call first compares the translation manager
 * and its revision and clears everything if either changed, so results from another manager or
 * older dictionaries are never returned. A one-entry shortcut answers repeated lookups of the same
 * lines without hashing. All public methods are synchronized.
 */
package ru.telrono.translation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.PlainTextContents;

/** Кэш переведённых списков компонентов, сбрасываемый при смене менеджера или ревизии словарей. */
public final class ComponentListCache {
   /**
    * The hash combines the context with a hash precomputed from the plain texts of every node.
    * Equality still comes from the record's equals over context, lines and that hash.
    */
   private record Key(Object context, List<Component> lines, int textHash) {
      @Override
      public int hashCode() {
         return 31 * Objects.hashCode(context) + textHash;
      }
   }

   private record Entry(Key key, List<Component> result) {
   }

   private final int capacity;
   /** Порядок доступа нужен для вытеснения по LRU. */
   private final Map<Key, Entry> entries = new LinkedHashMap<>(32, 0.75F, true);
   /**
    * The shortcut compares context and lines directly and does not touch the map, so hits through
    * it leave the LRU order unchanged.
    */
   private Entry lastEntry;
   private TranslationManager manager;
   /**
    * Together with the null manager, this makes the first call always sync.
    */
   private long revision = -1L;

   public ComponentListCache(final int capacity) {
      if (capacity < 1) {
         throw new IllegalArgumentException("Cache capacity must be positive");
      }
      this.capacity = capacity;
   }

   public synchronized List<Component> get(final TranslationManager manager,
         final Object context, final List<Component> source) {
      final Entry entry = findEntry(manager, context, source);
      return entry == null ? null : copyComponents(entry.result());
   }

   public synchronized Component getComponent(final TranslationManager manager,
         final Object context, final Component source) {
      final Entry entry = findEntry(manager, context, List.of(source));
      // The single source is looked up as a one-line list, and a hit counts only if the cached
      // result also has exactly one line.
      return entry != null && entry.result().size() == 1 ? copyComponent(entry.result().getFirst()) : null;
   }

   private Entry findEntry(final TranslationManager manager, final Object context,
         final List<Component> source) {
      syncManager(manager);
      if (!isCacheable(source)) {
         return null;
      }
      if (lastEntry != null && Objects.equals(context, lastEntry.key().context())
            && source.equals(lastEntry.key().lines())) {
         return lastEntry;
      }
      final Entry entry = entries.get(new Key(context, source, hashLines(source)));
      if (entry == null) {
         return null;
      }
      lastEntry = entry;
      return entry;
   }

   public synchronized void put(final TranslationManager manager, final Object context,
         final List<Component> source, final List<Component> result) {
      syncManager(manager);
      if (!isCacheable(source) || !isCacheable(result)) {
         return;
      }
      // Source and result are copied before storing, so later changes to the caller's components
      // cannot alter the key or the cached value.
      final Key key = new Key(context, copyComponents(source), hashLines(source));
      lastEntry = new Entry(key, copyComponents(result));
      entries.put(key, lastEntry);
      // A put adds at most one key, so removing the first key keeps the size at capacity. With
      // capacity 2: put A, put B, get A, put C evicts B.
      if (entries.size() > capacity) {
         entries.remove(entries.keySet().iterator().next());
      }
   }

   public synchronized int size() {
      return entries.size();
   }

   private void syncManager(final TranslationManager current) {
      // The manager is compared by reference, and a revision bump from the same manager also
      // clears the cache.
      if (manager != current || revision != current.getRevision()) {
         entries.clear();
         lastEntry = null;
         manager = current;
         revision = current.getRevision();
      }
   }

   /** Кэшируются только простые текстовые деревья без событий наведения и клика, в пределах бюджета длины и числа узлов. */
   private static boolean isCacheable(final List<Component> lines) {
      if (lines.size() > 128) {
         return false;
      }
      // The budget is shared across all lines of one list and decremented in place by the
      // recursion: 16,384 text characters and 1,024 nodes in total.
      final int[] budget = new int[] {16_384, 1_024};
      for (final Component line : lines) {
         if (!isPlainTree(line, budget, 0)) {
            return false;
         }
      }
      return true;
   }

   private static boolean isPlainTree(final Component line, final int[] budget,
         final int depth) {
      // The node count is spent before the content check. Trees deeper than 32 levels and nodes
      // whose contents are not plain text, such as translatable ones, are rejected.
      if (depth > 32 || --budget[1] < 0 || !(line.getContents() instanceof PlainTextContents plain)) {
         return false;
      }
      if (line.getStyle().getHoverEvent() != null || line.getStyle().getClickEvent() != null) {
         return false;
      }
      if ((budget[0] -= plain.text().length()) < 0) {
         return false;
      }
      for (final Component child : line.getSiblings()) {
         if (!isPlainTree(child, budget, depth + 1)) {
            return false;
         }
      }
      return true;
   }

   private static int hashLines(final List<Component> lines) {
      int hash = 1;
      for (final Component line : lines) {
         // The cast holds because both callers run hashLines only after isCacheable has accepted
         // the same list.
         hash = 31 * hash + ((PlainTextContents) line.getContents()).text().hashCode();
         hash = 31 * hash + hashLines(line.getSiblings());
      }
      return hash;
   }

   /** Защищает записи от внешних мутаций переданных компонентов и возвращаемого результата. */
   private static List<Component> copyComponents(final List<Component> lines) {
      final ArrayList<Component> result = new ArrayList<>(lines.size());
      for (final Component line : lines) {
         result.add(copyComponent(line));
      }
      return result;
   }

   private static Component copyComponent(final Component line) {
      // Builds new component nodes that reference the same contents and style objects; only the
      // sibling tree is rebuilt.
      final MutableComponent result = MutableComponent.create(line.getContents()).setStyle(line.getStyle());
      for (final Component child : line.getSiblings()) {
         result.append(copyComponent(child));
      }
      return result;
   }
}
