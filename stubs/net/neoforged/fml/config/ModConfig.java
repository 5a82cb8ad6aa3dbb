// Stand-in for NeoForge FML: a config registered by a mod.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type {
        COMMON
    }
}
