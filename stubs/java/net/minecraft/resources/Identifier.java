// Stand-in for Minecraft's Identifier (namespace:path), written from Hypixel Translator's calls.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    /**
     * Any text is accepted here; Minecraft's parse rejects characters not allowed in a namespace
     * or path.
     */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", text) : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
