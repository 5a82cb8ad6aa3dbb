// Stand-in for Minecraft: the colour a block shows on maps.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor COLOR_ORANGE = new MapColor();
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor();
    public static final MapColor COLOR_CYAN = new MapColor();
    public static final MapColor COLOR_PURPLE = new MapColor();

    private MapColor() {
    }
}
