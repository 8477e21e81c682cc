// Stand-in for Minecraft's ClientPacketListener: the connection handed to Fabric's connection events.
package net.minecraft.client.multiplayer;

public final class ClientPacketListener {
}
