/*
 * Registers the mod's content with NeoForge and wires it into the game. Static DeferredRegisters
 * collect blocks, items, block entity types, menus, item data components and a creative tab, and
 * the constructor attaches each to the mod event bus so the entries come into being when their
 * registries fire. The constructor also hooks common setup, network payload registration,
 * capability registration and the common config. Capabilities expose block entity inventories,
 * tanks, energy buffers and AE2 grid node hosts, plus item inventories for the two teleporters.
 * The nested client class binds each menu type to its screen, turns shift plus mouse wheel into a
 * cycle packet for the advanced teleporter, and appends tooltip lines.
 */
package com.selrevia.ae2craftingmodules;

import appeng.api.AECapabilities;

import com.selrevia.ae2craftingmodules.block.SpatialDriveDuplicatorBlock;
import com.selrevia.ae2craftingmodules.block.SpatialDriveGatewayBlock;
import com.selrevia.ae2craftingmodules.block.SpatialFluidInputBlock;
import com.selrevia.ae2craftingmodules.block.SpatialInputBlock;
import com.selrevia.ae2craftingmodules.block.SpatialModuleProviderBlock;
import com.selrevia.ae2craftingmodules.block.SpatialOutputBlock;
import com.selrevia.ae2craftingmodules.blockentity.SpatialDriveDuplicatorBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialDriveGatewayBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialFluidInputBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialInputBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialModuleProviderBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialOutputBlockEntity;
import com.selrevia.ae2craftingmodules.client.AdvancedQuantumEntanglementTeleporterScreen;
import com.selrevia.ae2craftingmodules.client.QuantumEntanglementTeleporterScreen;
import com.selrevia.ae2craftingmodules.client.SpatialDriveDuplicatorScreen;
import com.selrevia.ae2craftingmodules.client.SpatialDriveGatewayScreen;
import com.selrevia.ae2craftingmodules.client.SpatialEndpointScreen;
import com.selrevia.ae2craftingmodules.client.SpatialFluidInputScreen;
import com.selrevia.ae2craftingmodules.client.SpatialModuleProviderScreen;
import com.selrevia.ae2craftingmodules.item.AdvancedQuantumEntanglementTeleporterItem;
import com.selrevia.ae2craftingmodules.item.AdvancedTeleporterData;
import com.selrevia.ae2craftingmodules.item.QuantumEntanglementTeleporterItem;
import com.selrevia.ae2craftingmodules.menu.AdvancedQuantumEntanglementTeleporterMenu;
import com.selrevia.ae2craftingmodules.menu.QuantumEntanglementTeleporterMenu;
import com.selrevia.ae2craftingmodules.menu.SpatialDriveDuplicatorMenu;
import com.selrevia.ae2craftingmodules.menu.SpatialDriveGatewayMenu;
import com.selrevia.ae2craftingmodules.menu.SpatialFluidInputMenu;
import com.selrevia.ae2craftingmodules.menu.SpatialInputMenu;
import com.selrevia.ae2craftingmodules.menu.SpatialModuleProviderMenu;
import com.selrevia.ae2craftingmodules.menu.SpatialOutputMenu;
import com.selrevia.ae2craftingmodules.network.ModNetwork;
import com.selrevia.ae2craftingmodules.qrd.block.QuantumDecryptorBlock;
import com.selrevia.ae2craftingmodules.qrd.block.QuantumLoaderBlock;
import com.selrevia.ae2craftingmodules.qrd.blockentity.QuantumDecryptorBlockEntity;
import com.selrevia.ae2craftingmodules.qrd.blockentity.QuantumLoaderBlockEntity;
import com.selrevia.ae2craftingmodules.qrd.client.QuantumDecryptorScreen;
import com.selrevia.ae2craftingmodules.qrd.client.QuantumLoaderScreen;
import com.selrevia.ae2craftingmodules.qrd.menu.QuantumDecryptorMenu;
import com.selrevia.ae2craftingmodules.qrd.menu.QuantumLoaderMenu;
import com.selrevia.ae2craftingmodules.qrd.rig.QuantumRigData;
import com.selrevia.ae2craftingmodules.spatial.SpatialEndpointMoveStrategy;
import com.mojang.logging.LogUtils;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

@Mod(Ae2craftingmodules.MODID)
public class Ae2craftingmodules {
    /**
     * Namespace for every registry name below, so "spatial_input" becomes
     * "ae2craftingmodules:spatial_input" for the block, its item, its block entity type and its
     * menu alike.
     */
    public static final String MODID = "ae2craftingmodules";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each DeferredRegister only collects suppliers; nothing exists in the game registries until
     * register(modEventBus) runs in the constructor, and calling get() on a holder before its
     * registry has fired throws.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(Registries.MENU, MODID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENT_TYPES =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, MODID);

    /**
     * strength(2.0F, 6.0F) sets hardness 2 and blast resistance 6; the three spatial input/output
     * endpoint blocks share these values and differ only in map colour.
     */
    public static final DeferredBlock<SpatialInputBlock> SPATIAL_INPUT =
            BLOCKS.registerBlock("spatial_input", SpatialInputBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).strength(2.0F, 6.0F));
    public static final DeferredBlock<SpatialFluidInputBlock> SPATIAL_FLUID_INPUT =
            BLOCKS.registerBlock("spatial_fluid_input", SpatialFluidInputBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).strength(2.0F, 6.0F));
    public static final DeferredBlock<SpatialOutputBlock> SPATIAL_OUTPUT =
            BLOCKS.registerBlock("spatial_output", SpatialOutputBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(2.0F, 6.0F));
    /**
     * The provider, duplicator and gateway are tougher than the endpoints, at hardness 3 and blast
     * resistance 8.
     */
    public static final DeferredBlock<SpatialModuleProviderBlock> SPATIAL_MODULE_PROVIDER =
            BLOCKS.registerBlock("spatial_module_provider", SpatialModuleProviderBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(3.0F, 8.0F));
    public static final DeferredBlock<SpatialDriveDuplicatorBlock> SPATIAL_DRIVE_DUPLICATOR =
            BLOCKS.registerBlock("spatial_drive_duplicator", SpatialDriveDuplicatorBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(3.0F, 8.0F));
    public static final DeferredBlock<SpatialDriveGatewayBlock> SPATIAL_DRIVE_GATEWAY =
            BLOCKS.registerBlock("spatial_drive_gateway", SpatialDriveGatewayBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(3.0F, 8.0F));
    /**
     * requiresCorrectToolForDrops means the block drops nothing when broken without a suitable
     * tool; which tool counts is decided by block tags, not by this code.
     */
    public static final DeferredBlock<QuantumLoaderBlock> QUANTUM_LOADER =
            BLOCKS.registerBlock("quantum_loader_computer", QuantumLoaderBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN).strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final DeferredBlock<QuantumDecryptorBlock> QUANTUM_DECRYPTOR =
            BLOCKS.registerBlock("quantum_decryptor", QuantumDecryptorBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    /**
     * Built with plain Block::new, so this block and the two after it have only vanilla block
     * behaviour and no block entity or menu of their own.
     */
    public static final DeferredBlock<Block> HASHING_FRAME =
            BLOCKS.registerBlock("hashing_frame", Block::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(4.0F, 8.0F).requiresCorrectToolForDrops());
    public static final DeferredBlock<Block> CRYPTO_COOLING_UNIT =
            BLOCKS.registerBlock("crypto_cooling_unit", Block::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).strength(4.0F, 8.0F).requiresCorrectToolForDrops());
    public static final DeferredBlock<Block> POWER_COUPLER =
            BLOCKS.registerBlock("power_coupler", Block::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN).strength(4.0F, 8.0F).requiresCorrectToolForDrops());

    /**
     * registerSimpleBlockItem reuses the block's name, so each block item's id matches its block's
     * id, and it gets default item properties.
     */
    public static final DeferredItem<BlockItem> SPATIAL_INPUT_ITEM =
            ITEMS.registerSimpleBlockItem("spatial_input", SPATIAL_INPUT);
    public static final DeferredItem<BlockItem> SPATIAL_FLUID_INPUT_ITEM =
            ITEMS.registerSimpleBlockItem("spatial_fluid_input", SPATIAL_FLUID_INPUT);
    public static final DeferredItem<BlockItem> SPATIAL_OUTPUT_ITEM =
            ITEMS.registerSimpleBlockItem("spatial_output", SPATIAL_OUTPUT);
    public static final DeferredItem<BlockItem> SPATIAL_MODULE_PROVIDER_ITEM =
            ITEMS.registerSimpleBlockItem("spatial_module_provider", SPATIAL_MODULE_PROVIDER);
    public static final DeferredItem<BlockItem> SPATIAL_DRIVE_DUPLICATOR_ITEM =
            ITEMS.registerSimpleBlockItem("spatial_drive_duplicator", SPATIAL_DRIVE_DUPLICATOR);
    public static final DeferredItem<BlockItem> SPATIAL_DRIVE_GATEWAY_ITEM =
            ITEMS.registerSimpleBlockItem("spatial_drive_gateway", SPATIAL_DRIVE_GATEWAY);
    public static final DeferredItem<BlockItem> QUANTUM_LOADER_ITEM =
            ITEMS.registerSimpleBlockItem("quantum_loader_computer", QUANTUM_LOADER);
    public static final DeferredItem<BlockItem> QUANTUM_DECRYPTOR_ITEM =
            ITEMS.registerSimpleBlockItem("quantum_decryptor", QUANTUM_DECRYPTOR);
    public static final DeferredItem<BlockItem> HASHING_FRAME_ITEM =
            ITEMS.registerSimpleBlockItem("hashing_frame", HASHING_FRAME);
    public static final DeferredItem<BlockItem> CRYPTO_COOLING_UNIT_ITEM =
            ITEMS.registerSimpleBlockItem("crypto_cooling_unit", CRYPTO_COOLING_UNIT);
    public static final DeferredItem<BlockItem> POWER_COUPLER_ITEM =
            ITEMS.registerSimpleBlockItem("power_coupler", POWER_COUPLER);
    /**
     * Unlike the block items, the two teleporters are standalone items with their own classes;
     * their contents live in the data components registered further down.
     */
    public static final DeferredItem<QuantumEntanglementTeleporterItem> QUANTUM_ENTANGLEMENT_TELEPORTER_ITEM =
            ITEMS.register("quantum_entanglement_teleporter",
                    () -> new QuantumEntanglementTeleporterItem(new Item.Properties()));
    public static final DeferredItem<AdvancedQuantumEntanglementTeleporterItem> ADVANCED_QUANTUM_ENTANGLEMENT_TELEPORTER_ITEM =
            ITEMS.register("advanced_quantum_entanglement_teleporter",
                    () -> new AdvancedQuantumEntanglementTeleporterItem(new Item.Properties()));

    /**
     * Each BlockEntityType lists exactly one valid block. The supplier runs lazily when the block
     * entity type registry fires, which is why SPATIAL_INPUT.get() can be called here. The null
     * third argument is the data fixer type, which these types do not use.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpatialInputBlockEntity>> SPATIAL_INPUT_BE =
            BLOCK_ENTITY_TYPES.register("spatial_input", () -> new BlockEntityType<>(
                    SpatialInputBlockEntity::new, Set.of(SPATIAL_INPUT.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpatialFluidInputBlockEntity>> SPATIAL_FLUID_INPUT_BE =
            BLOCK_ENTITY_TYPES.register("spatial_fluid_input", () -> new BlockEntityType<>(
                    SpatialFluidInputBlockEntity::new, Set.of(SPATIAL_FLUID_INPUT.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpatialOutputBlockEntity>> SPATIAL_OUTPUT_BE =
            BLOCK_ENTITY_TYPES.register("spatial_output", () -> new BlockEntityType<>(
                    SpatialOutputBlockEntity::new, Set.of(SPATIAL_OUTPUT.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpatialModuleProviderBlockEntity>> SPATIAL_MODULE_PROVIDER_BE =
            BLOCK_ENTITY_TYPES.register("spatial_module_provider", () -> new BlockEntityType<>(
                    SpatialModuleProviderBlockEntity::new, Set.of(SPATIAL_MODULE_PROVIDER.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpatialDriveDuplicatorBlockEntity>> SPATIAL_DRIVE_DUPLICATOR_BE =
            BLOCK_ENTITY_TYPES.register("spatial_drive_duplicator", () -> new BlockEntityType<>(
                    SpatialDriveDuplicatorBlockEntity::new, Set.of(SPATIAL_DRIVE_DUPLICATOR.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpatialDriveGatewayBlockEntity>> SPATIAL_DRIVE_GATEWAY_BE =
            BLOCK_ENTITY_TYPES.register("spatial_drive_gateway", () -> new BlockEntityType<>(
                    SpatialDriveGatewayBlockEntity::new, Set.of(SPATIAL_DRIVE_GATEWAY.get()), null));
    /**
     * The loader and decryptor block entity types also back the energy and AE2 grid node
     * capabilities registered in registerCapabilities.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<QuantumLoaderBlockEntity>> QUANTUM_LOADER_BE =
            BLOCK_ENTITY_TYPES.register("quantum_loader_computer", () -> new BlockEntityType<>(
                    QuantumLoaderBlockEntity::new, Set.of(QUANTUM_LOADER.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<QuantumDecryptorBlockEntity>> QUANTUM_DECRYPTOR_BE =
            BLOCK_ENTITY_TYPES.register("quantum_decryptor", () -> new BlockEntityType<>(
                    QuantumDecryptorBlockEntity::new, Set.of(QUANTUM_DECRYPTOR.get()), null));

    /**
     * IMenuTypeExtension.create makes a menu type whose client-side factory also receives the
     * extra buffer the server writes when it opens the menu, so each menu constructor here takes
     * that buffer in addition to the window id and player inventory.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SpatialInputMenu>> SPATIAL_INPUT_MENU =
            MENU_TYPES.register("spatial_input",
                    () -> IMenuTypeExtension.create(SpatialInputMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<SpatialFluidInputMenu>> SPATIAL_FLUID_INPUT_MENU =
            MENU_TYPES.register("spatial_fluid_input",
                    () -> IMenuTypeExtension.create(SpatialFluidInputMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<SpatialOutputMenu>> SPATIAL_OUTPUT_MENU =
            MENU_TYPES.register("spatial_output",
                    () -> IMenuTypeExtension.create(SpatialOutputMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<SpatialModuleProviderMenu>> SPATIAL_MODULE_PROVIDER_MENU =
            MENU_TYPES.register("spatial_module_provider",
                    () -> IMenuTypeExtension.create(SpatialModuleProviderMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<SpatialDriveDuplicatorMenu>> SPATIAL_DRIVE_DUPLICATOR_MENU =
            MENU_TYPES.register("spatial_drive_duplicator",
                    () -> IMenuTypeExtension.create(SpatialDriveDuplicatorMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<SpatialDriveGatewayMenu>> SPATIAL_DRIVE_GATEWAY_MENU =
            MENU_TYPES.register("spatial_drive_gateway",
                    () -> IMenuTypeExtension.create(SpatialDriveGatewayMenu::new));
    /**
     * The teleporter menus are item menus rather than block menus, but they are created through
     * the same extended factory.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<QuantumEntanglementTeleporterMenu>> QUANTUM_ENTANGLEMENT_TELEPORTER_MENU =
            MENU_TYPES.register("quantum_entanglement_teleporter",
                    () -> IMenuTypeExtension.create(QuantumEntanglementTeleporterMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<AdvancedQuantumEntanglementTeleporterMenu>> ADVANCED_QUANTUM_ENTANGLEMENT_TELEPORTER_MENU =
            MENU_TYPES.register("advanced_quantum_entanglement_teleporter",
                    () -> IMenuTypeExtension.create(AdvancedQuantumEntanglementTeleporterMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<QuantumLoaderMenu>> QUANTUM_LOADER_MENU =
            MENU_TYPES.register("quantum_loader_computer",
                    () -> IMenuTypeExtension.create(QuantumLoaderMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<QuantumDecryptorMenu>> QUANTUM_DECRYPTOR_MENU =
            MENU_TYPES.register("quantum_decryptor",
                    () -> IMenuTypeExtension.create(QuantumDecryptorMenu::new));
    /**
     * The persistent codec saves the component with the item stack on disk, and the stream codec
     * sends it to clients so they see the same contents. Both codecs come from vanilla's
     * ItemContainerContents, so the basic teleporter's contents are stored as an ordinary list of
     * container slots.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>> QUANTUM_TELEPORTER_CONTENTS =
            DATA_COMPONENT_TYPES.register("quantum_teleporter_contents", () -> DataComponentType
                    .<ItemContainerContents>builder()
                    .persistent(ItemContainerContents.CODEC)
                    .networkSynchronized(ItemContainerContents.STREAM_CODEC)
                    .build());
    /**
     * Same pattern for the advanced teleporter, but with the mod's own AdvancedTeleporterData
     * codecs, so that type must keep CODEC and STREAM_CODEC consistent with each other.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<AdvancedTeleporterData>> ADVANCED_QUANTUM_TELEPORTER_DATA =
            DATA_COMPONENT_TYPES.register("advanced_quantum_teleporter_data", () -> DataComponentType
                    .<AdvancedTeleporterData>builder()
                    .persistent(AdvancedTeleporterData.CODEC)
                    .networkSynchronized(AdvancedTeleporterData.STREAM_CODEC)
                    .build());
    /**
     * withTabsBefore places this tab after the vanilla functional blocks tab. The icon is a
     * supplier so the item is only looked up after registration.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN_TAB =
            CREATIVE_MODE_TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.ae2craftingmodules"))
                    .withTabsBefore(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                    .icon(() -> SPATIAL_MODULE_PROVIDER_ITEM.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Items appear in the tab in the order they are accepted here; an item
                        // registered above but not accepted here is simply absent from the tab.
                        output.accept(SPATIAL_INPUT_ITEM.get());
                        output.accept(SPATIAL_FLUID_INPUT_ITEM.get());
                        output.accept(SPATIAL_OUTPUT_ITEM.get());
                        output.accept(SPATIAL_MODULE_PROVIDER_ITEM.get());
                        output.accept(SPATIAL_DRIVE_DUPLICATOR_ITEM.get());
                        output.accept(SPATIAL_DRIVE_GATEWAY_ITEM.get());
                        output.accept(QUANTUM_ENTANGLEMENT_TELEPORTER_ITEM.get());
                        output.accept(ADVANCED_QUANTUM_ENTANGLEMENT_TELEPORTER_ITEM.get());
                        output.accept(QUANTUM_DECRYPTOR_ITEM.get());
                        output.accept(HASHING_FRAME_ITEM.get());
                        output.accept(CRYPTO_COOLING_UNIT_ITEM.get());
                        output.accept(POWER_COUPLER_ITEM.get());
                    })
                    .build());

    /**
     * The mod loader injects both parameters. The order of listener and register calls does not
     * matter, because they only subscribe to events that fire later.
     */
    public Ae2craftingmodules(IEventBus modEventBus, ModContainer modContainer) {
        // The three listeners cover common setup, capability registration and the network payload
        // registration handled in ModNetwork.
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::registerCapabilities);
        modEventBus.addListener(ModNetwork::registerPayloads);
        // Every DeferredRegister must be attached to the bus here, or its entries never get
        // registered and every get() on its holders throws.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        MENU_TYPES.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        DATA_COMPONENT_TYPES.register(modEventBus);
        // Registers Config.SPEC as a COMMON config, which is loaded on both the client and the
        // dedicated server.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    /**
     * Common setup can run in parallel with other mods' setup. enqueueWork defers
     * SpatialEndpointMoveStrategy.register to the main thread after that phase, so it does not
     * race with other mods changing shared state.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(SpatialEndpointMoveStrategy::register);
        LOGGER.info("AE2 Crafting Modules loaded.");
    }

    /**
     * Every provider lambda ignores the side argument, so each face of a block exposes the same
     * handler. These lambdas are invoked when something queries the capability, not at
     * registration time.
     */
    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The spatial input's item capability returns getRuntimeInventory, so automation inserting
        // from any side reaches that inventory.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, SPATIAL_INPUT_BE.get(),
                (blockEntity, side) -> blockEntity.getRuntimeInventory());
        // The fluid input exposes its tanks through the fluid handler capability rather than an
        // item handler.
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, SPATIAL_FLUID_INPUT_BE.get(),
                (blockEntity, side) -> blockEntity.getRuntimeTanks());
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, SPATIAL_OUTPUT_BE.get(),
                (blockEntity, side) -> blockEntity.getRuntimeInventory());
        // The module provider exposes its disk inventory, so pipes and hoppers can insert or
        // extract disks directly.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, SPATIAL_MODULE_PROVIDER_BE.get(),
                (blockEntity, side) -> blockEntity.getDiskInventory());
        // The loader and decryptor each expose both an item handler and an energy storage, so
        // power can be piped into the same block that accepts items.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, QUANTUM_LOADER_BE.get(),
                (blockEntity, side) -> blockEntity.items());
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, QUANTUM_LOADER_BE.get(),
                (blockEntity, side) -> blockEntity.energy());
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, QUANTUM_DECRYPTOR_BE.get(),
                (blockEntity, side) -> blockEntity.items());
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, QUANTUM_DECRYPTOR_BE.get(),
                (blockEntity, side) -> blockEntity.energy());
        // The item capability lambda calls createInventory with the stack on each lookup. The
        // second parameter is the empty item context, which these providers do not need.
        event.registerItem(Capabilities.ItemHandler.ITEM,
                (stack, ignored) -> QuantumEntanglementTeleporterItem.createInventory(stack),
                QUANTUM_ENTANGLEMENT_TELEPORTER_ITEM.get());
        // The advanced teleporter uses its own factory, createAdvancedInventory, which is backed
        // by the AdvancedTeleporterData component rather than the basic contents component.
        event.registerItem(Capabilities.ItemHandler.ITEM,
                (stack, ignored) -> AdvancedQuantumEntanglementTeleporterItem.createAdvancedInventory(stack),
                ADVANCED_QUANTUM_ENTANGLEMENT_TELEPORTER_ITEM.get());
        // Returning the block entity itself lets AE2 cables find it as an in-world grid node host.
        // This only compiles because these block entity classes implement AE2's in-world grid node
        // host interface.
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, SPATIAL_MODULE_PROVIDER_BE.get(),
                (blockEntity, ignored) -> blockEntity);
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, QUANTUM_LOADER_BE.get(),
                (blockEntity, ignored) -> blockEntity);
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, QUANTUM_DECRYPTOR_BE.get(),
                (blockEntity, ignored) -> blockEntity);
    }

    /**
     * value = Dist.CLIENT keeps this class from being loaded on a dedicated server, which has no
     * Minecraft client, GLFW window or screen classes.
     */
    @EventBusSubscriber(modid = MODID, value = Dist.CLIENT)
    public static class ClientModEvents {
        @SubscribeEvent
        public static void registerScreens(RegisterMenuScreensEvent event) {
            event.register(SPATIAL_INPUT_MENU.get(),
                    (menu, playerInventory, title) -> new SpatialEndpointScreen.Input(menu, playerInventory, title));
            event.register(SPATIAL_FLUID_INPUT_MENU.get(),
                    (menu, playerInventory, title) -> new SpatialFluidInputScreen(menu, playerInventory, title));
            event.register(SPATIAL_OUTPUT_MENU.get(),
                    (menu, playerInventory, title) -> new SpatialEndpointScreen.Output(menu, playerInventory, title));
            event.register(SPATIAL_MODULE_PROVIDER_MENU.get(),
                    (menu, playerInventory, title) -> new SpatialModuleProviderScreen(menu, playerInventory, title));
            event.register(SPATIAL_DRIVE_DUPLICATOR_MENU.get(),
                    (menu, playerInventory, title) -> new SpatialDriveDuplicatorScreen(menu, playerInventory, title));
            event.register(SPATIAL_DRIVE_GATEWAY_MENU.get(),
                    (menu, playerInventory, title) -> new SpatialDriveGatewayScreen(menu, playerInventory, title));
            event.register(QUANTUM_ENTANGLEMENT_TELEPORTER_MENU.get(),
                    (menu, playerInventory, title) -> new QuantumEntanglementTeleporterScreen(menu, playerInventory, title));
            event.register(ADVANCED_QUANTUM_ENTANGLEMENT_TELEPORTER_MENU.get(),
                    (menu, playerInventory, title) -> new AdvancedQuantumEntanglementTeleporterScreen(menu, playerInventory, title));
            event.register(QUANTUM_LOADER_MENU.get(),
                    (menu, playerInventory, title) -> new QuantumLoaderScreen(menu, playerInventory, title));
            event.register(QUANTUM_DECRYPTOR_MENU.get(),
                    (menu, playerInventory, title) -> new QuantumDecryptorScreen(menu, playerInventory, title));
        }

        @SubscribeEvent
        public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
            var minecraft = Minecraft.getInstance();
            // Returning early leaves the scroll to vanilla. That covers three cases: no player
            // yet, any open GUI (so scrolling inside screens keeps working), or shift not held.
            if (minecraft.player == null || minecraft.screen != null || !isShiftDown(minecraft)) {
                return;
            }

            // The main hand is checked first, so if both hands hold an advanced teleporter, only
            // the main-hand one is cycled.
            var hand = InteractionHand.MAIN_HAND;
            if (!minecraft.player.getItemInHand(hand).is(ADVANCED_QUANTUM_ENTANGLEMENT_TELEPORTER_ITEM.get())) {
                hand = InteractionHand.OFF_HAND;
                if (!minecraft.player.getItemInHand(hand).is(ADVANCED_QUANTUM_ENTANGLEMENT_TELEPORTER_ITEM.get())) {
                    return;
                }
            }

            // A zero delta, for example from a purely horizontal scroll, sends nothing and leaves
            // the event alone.
            var scroll = event.getScrollDeltaY();
            if (scroll == 0.0D) {
                return;
            }
            // The direction is inverted. A wheel-up delta of 1.0 is greater than zero and sends
            // -1, and a wheel-down delta of -1.0 sends +1. The packet carries only the hand and a
            // step of ±1, not the delta's size, so a fast scroll of 3.0 still moves one step per
            // event.
            ModNetwork.sendCycleAdvancedTeleporter(hand, scroll > 0.0D ? -1 : 1);
            // Cancelling stops vanilla from also moving the hotbar selection on the same wheel
            // turn, so the held teleporter stays selected while it cycles.
            event.setCanceled(true);
        }

        @SubscribeEvent
        public static void onItemTooltip(ItemTooltipEvent event) {
            event.getToolTip().addAll(QuantumRigData.tooltip(event.getItemStack()));
        }

        /**
         * Reads the raw GLFW key state of either physical shift key, not a key mapping. Rebinding
         * sneak to another key therefore does not change which key enables teleporter cycling.
         */
        private static boolean isShiftDown(Minecraft minecraft) {
            var window = minecraft.getWindow().getWindow();
            return GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                    || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
        }
    }
}
