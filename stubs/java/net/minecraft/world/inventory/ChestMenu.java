// Stand-in for Minecraft's ChestMenu: a chest of some rows of nine slots.
package net.minecraft.world.inventory;

public final class ChestMenu extends AbstractContainerMenu {
    private final int rows;

    public ChestMenu(int rows) {
        // Only the chest's slots exist here; Minecraft's chest menu also adds the 36 player
        // inventory slots after them.
        super(rows * 9);
        this.rows = rows;
    }

    public int getRowCount() {
        return rows;
    }
}
