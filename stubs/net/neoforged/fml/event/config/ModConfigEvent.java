// Stand-in for NeoForge FML: fired on the mod bus when one of the mod's configs is loaded.
package net.neoforged.fml.event.config;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;

public class ModConfigEvent extends Event implements IModBusEvent {
    public static class Loading extends ModConfigEvent {
        public Loading(ModConfig config) {
        }
    }
}
