// Stand-in for NeoForge FML: the example start, booting every mod on the classpath as a client.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class Launcher {
    public static void main(String[] args) {
        if (ModLoading.load(Dist.CLIENT).isEmpty()) {
            System.err.println("No mod found: no META-INF/neoforge.mods.toml with a matching @Mod class on the classpath");
            System.exit(1);
        }
    }
}
