// Stand-in for Minecraft: the client options, holding the key bindings screens read.
package net.minecraft.client;

public class Options {
    // GLFW key codes 69 (E) and 81 (Q), the default bindings.
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, "key.categories.inventory");
}
