// Stand-in for Minecraft's CommandBuildContext: handed to command registration; nothing is read from it here.
package net.minecraft.commands;

public final class CommandBuildContext {
}
