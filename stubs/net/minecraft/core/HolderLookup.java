// Stand-in for Minecraft: access to registries while saving/loading; the stand-in's registries are global.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
