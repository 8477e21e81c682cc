// Stand-in for Minecraft's MessageSignature: the signature of a player's chat message.
package net.minecraft.client.multiplayer.chat;

/**
 * There is no length check here; Minecraft's signature requires exactly 256 bytes.
 */
public record MessageSignature(byte[] bytes) {
}
