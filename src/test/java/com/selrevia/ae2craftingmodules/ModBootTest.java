/*
 * Boots the mod in a fresh TestWorld and checks that everything it registers is wired up: blocks,
 * block items, names, loot tables, block entities, capabilities, menus and screens. It also checks
 * the teleporter items, data components, creative tab order, network payloads and config defaults.
 * The first eight blocks are placed in a row, probed for capabilities by list index and
 * right-clicked to open their screen. The two teleporters are then used while sneaking. Finally
 * the test reads the tab contents, sends one payload of each kind and compares the config values
 * with their expected defaults.
 */
package com.selrevia.ae2craftingmodules;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.AECapabilities;
import com.selrevia.ae2craftingmodules.client.*;
import com.selrevia.ae2craftingmodules.network.ModNetwork;
import com.selrevia.ae2craftingmodules.qrd.client.QuantumDecryptorScreen;
import com.selrevia.ae2craftingmodules.qrd.client.QuantumLoaderScreen;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class ModBootTest {
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(Ae2craftingmodules.MODID, path);
    }

    /**
     * Checks that the screen now open on the client has the expected class. It also checks that
     * its menu type is the MENU registry entry with the same path as the block or item, so each
     * menu must be registered under its block's or item's name.
     */
    static void assertOpens(String menu, Class<?> screen) {
        var s = Minecraft.getInstance().screen;
        assertInstanceOf(screen, s, menu);
        assertSame(BuiltInRegistries.MENU.get(id(menu)), ((AbstractContainerScreen<?>) s).getMenu().getType(), menu);
    }

    @Test
    void modBootsWithEverythingRegistered() {
        var w = new TestWorld();
        // The order matters: indices 0 to 7 line up with the screens list. The last three blocks
        // have no screen and are only checked for registration, block item, translated name and
        // loot table.
        List<String> blocks = List.of("spatial_input", "spatial_fluid_input", "spatial_output", "spatial_module_provider",
                "spatial_drive_duplicator", "spatial_drive_gateway", "quantum_loader_computer", "quantum_decryptor",
                "hashing_frame", "crypto_cooling_unit", "power_coupler");
        List<Class<?>> screens = List.of(SpatialEndpointScreen.Input.class, SpatialFluidInputScreen.class,
                SpatialEndpointScreen.Output.class, SpatialModuleProviderScreen.class, SpatialDriveDuplicatorScreen.class,
                SpatialDriveGatewayScreen.class, QuantumLoaderScreen.class, QuantumDecryptorScreen.class);
        var loader = getClass().getClassLoader();
        assertNotNull(loader.getResource("assets/ae2craftingmodules/lang/en_us.json"));
        for (int i = 0; i < blocks.size(); i++) {
            String b = blocks.get(i);
            var block = BuiltInRegistries.BLOCK.getOptional(id(b)).orElseThrow();
            assertSame(block, ((BlockItem) BuiltInRegistries.ITEM.get(id(b))).getBlock(), b);
            // A name still starting with "block." means the translation key came back unresolved,
            // so this fails whenever the lang entry is missing.
            assertFalse(new ItemStack(block).getHoverName().getString().startsWith("block."), b);
            assertNotNull(loader.getResource("data/ae2craftingmodules/loot_table/blocks/" + b + ".json"), b);
            if (i >= screens.size()) continue;
            // x runs from -4 to 3 as i goes from 0 to 7, giving each placed block its own position
            // at y 64, z 3.
            var pos = new BlockPos(i - 4, 64, 3);
            var be = w.place(pos, block);
            assertSame(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id(b)), be.getType(), b);
            // Expected capabilities by index, queried with a null side. Item handlers are on
            // spatial_input, spatial_output, spatial_module_provider, quantum_loader_computer and
            // quantum_decryptor. A fluid handler is only on spatial_fluid_input, and energy
            // storage only on the two quantum blocks. For the provider and the two quantum blocks,
            // the grid node host returned is the block entity itself.
            assertEquals(Set.of(0, 2, 3, 6, 7).contains(i), w.level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) != null, b);
            assertEquals(i == 1, w.level.getCapability(Capabilities.FluidHandler.BLOCK, pos, null) != null, b);
            assertEquals(i >= 6, w.level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null) != null, b);
            assertEquals(Set.of(3, 6, 7).contains(i), w.level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, pos, null) == be, b);
            w.use(pos);
            assertOpens(b, screens.get(i));
        }

        // Sneaking stays on for both teleporters; the test expects a sneak-use of the held item to
        // open its screen.
        w.player.setShiftKeyDown(true);
        for (String t : List.of("quantum_entanglement_teleporter", "advanced_quantum_entanglement_teleporter")) {
            Item item = BuiltInRegistries.ITEM.getOptional(id(t)).orElseThrow();
            assertNotNull(new ItemStack(item).getCapability(Capabilities.ItemHandler.ITEM), t);
            w.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
            Minecraft.getInstance().gameMode.useItem(w.client, InteractionHand.MAIN_HAND);
            assertOpens(t, t.startsWith("adv") ? AdvancedQuantumEntanglementTeleporterScreen.class : QuantumEntanglementTeleporterScreen.class);
        }
        assertNotNull(BuiltInRegistries.DATA_COMPONENT_TYPE.get(id("quantum_teleporter_contents")));
        assertNotNull(BuiltInRegistries.DATA_COMPONENT_TYPE.get(id("advanced_quantum_teleporter_data")));

        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("main"));
        // buildContents must run before getDisplayItems is read. The expected order puts both
        // teleporters between the gateway and the decryptor and leaves quantum_loader_computer out
        // of the tab.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false, RegistryAccess.EMPTY));
        assertEquals(List.of("spatial_input", "spatial_fluid_input", "spatial_output", "spatial_module_provider",
                "spatial_drive_duplicator", "spatial_drive_gateway", "quantum_entanglement_teleporter",
                "advanced_quantum_entanglement_teleporter", "quantum_decryptor", "hashing_frame", "crypto_cooling_unit",
                "power_coupler"), tab.getDisplayItems().stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList());

        // Dummy arguments (origin position, slot 0, empty stacks, off hand) are enough here. The
        // test only expects each of the four payload types to be sendable without an exception.
        PacketDistributor.sendToServer(new ModNetwork.SetItemGhostPayload(BlockPos.ZERO, 0, ItemStack.EMPTY));
        PacketDistributor.sendToServer(new ModNetwork.SetFluidGhostPayload(BlockPos.ZERO, 0, FluidStack.EMPTY));
        PacketDistributor.sendToServer(new ModNetwork.SetAdvancedTeleporterLabelPayload(InteractionHand.OFF_HAND, 0, "x"));
        PacketDistributor.sendToServer(new ModNetwork.CycleAdvancedTeleporterPayload(InteractionHand.OFF_HAND, 1));

        // Expected defaults, read in the listed order; qrdMaintenanceCount defaults to 0.
        assertEquals(List.of(6000, 72000, 2048, 524288, 16777216, 16384, 65536, 262144, 8192, 67108864, 8, 64, 256, 0),
                List.of(Config.executionTimeoutTicks, Config.maxExecutionTicks, Config.qrdLoaderFeTickBasic,
                        Config.qrdLoaderFeTickAdvanced, Config.qrdLoaderFeTickQuantum, Config.qrdFePerUnitBasic,
                        Config.qrdFePerUnitAdvanced, Config.qrdFePerUnitQuantum, Config.qrdDecryptorFeTick,
                        Config.qrdDecryptorEnergyPerCopy, Config.qrdDecryptorRequiredUnitsBasic,
                        Config.qrdDecryptorRequiredUnitsAdvanced, Config.qrdDecryptorRequiredUnitsQuantum, Config.qrdMaintenanceCount));
        // The whitelist default has 21 entries and begins with the "#c:ores" tag, while the
        // denylist default is empty.
        assertEquals(21, Config.qrdResourceWhitelist.size());
        assertEquals("#c:ores", Config.qrdResourceWhitelist.getFirst());
        assertEquals(List.of(), Config.qrdItemDenylist);
        assertEquals("", Config.qrdMaintenanceItem);
    }
}
