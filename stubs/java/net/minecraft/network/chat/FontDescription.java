// Stand-in for Minecraft's FontDescription: which font, sprite atlas or player head a piece of text is drawn with.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    FontDescription DEFAULT = new Resource(Identifier.parse("minecraft:default"));

    record Resource(Identifier id) implements FontDescription {
    }

    record AtlasSprite(Identifier atlas, Identifier sprite) implements FontDescription {
    }

    record PlayerSprite(String player) implements FontDescription {
    }
}
