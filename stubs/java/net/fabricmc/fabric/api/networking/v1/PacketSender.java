// Stand-in for Fabric API's PacketSender: handed to connection listeners; nothing is sent here.
package net.fabricmc.fabric.api.networking.v1;

/**
 * Declares no methods here, while Fabric API's PacketSender can create and send packets.
 */
public interface PacketSender {
}
