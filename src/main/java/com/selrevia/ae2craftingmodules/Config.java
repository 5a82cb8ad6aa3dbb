/*
 * Declares the NeoForge config spec for spatial crafting time limits and the Quantum Decryptor's
 * energy, unit-threshold, resource-filter and maintenance settings. A config event then copies
 * every value into a public static mirror field. The helpers build the maintenance stack and test
 * an item against the denylist and whitelist from those mirrors. The spec values are defined in
 * static initializer order, so all of them must come before SPEC is built. Until the first event,
 * the mirrors hold zeros and empty lists.
 */
package com.selrevia.ae2craftingmodules;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

@EventBusSubscriber(modid = Ae2craftingmodules.MODID)
public class Config {
    /**
     * Static fields initialize top to bottom, so every define call below runs on this builder
     * before SPEC is built; a value declared after SPEC would not be part of the spec.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Default whitelist: entries starting with '#' are tag ids, checked as both an item tag and a
     * block tag, and the rest are exact item ids.
     */
    private static final List<String> DEFAULT_QRD_RESOURCE_WHITELIST = List.of(
            "#c:ores",
            "#forge:ores",
            "minecraft:coal_ore",
            "minecraft:deepslate_coal_ore",
            "minecraft:iron_ore",
            "minecraft:deepslate_iron_ore",
            "minecraft:copper_ore",
            "minecraft:deepslate_copper_ore",
            "minecraft:gold_ore",
            "minecraft:deepslate_gold_ore",
            "minecraft:redstone_ore",
            "minecraft:deepslate_redstone_ore",
            "minecraft:emerald_ore",
            "minecraft:deepslate_emerald_ore",
            "minecraft:lapis_ore",
            "minecraft:deepslate_lapis_ore",
            "minecraft:diamond_ore",
            "minecraft:deepslate_diamond_ore",
            "minecraft:nether_gold_ore",
            "minecraft:nether_quartz_ore",
            "minecraft:ancient_debris"
    );

    /**
     * Default 6000 ticks, clamped to 20..72000.
     */
    private static final ModConfigSpec.IntValue EXECUTION_TIMEOUT_TICKS = BUILDER
            .comment("How long a deployed spatial crafting module may sit without exporting progress before it is saved back and marked stuck.")
            .defineInRange("executionTimeoutTicks", 6000, 20, 72000);
    /**
     * This range is checked separately from the timeout, so nothing here keeps
     * executionTimeoutTicks below this maximum.
     */
    private static final ModConfigSpec.IntValue MAX_EXECUTION_TICKS = BUILDER
            .comment("Absolute maximum runtime for one spatial crafting job, even if slow machines keep making progress.")
            .defineInRange("maxExecutionTicks", 72000, 20, 72000);
    /**
     * These three per-tick values allow 0, unlike the per-unit costs below.
     */
    private static final ModConfigSpec.IntValue QRD_LOADER_FE_TICK_BASIC = BUILDER
            .comment("Legacy Quantum Loader FE/tick value. The loader is no longer part of normal progression.")
            .defineInRange("qrd.loader.basicFePerTick", 2048, 0, Integer.MAX_VALUE);
    private static final ModConfigSpec.IntValue QRD_LOADER_FE_TICK_ADVANCED = BUILDER
            .comment("Legacy Quantum Loader FE/tick value. The loader is no longer part of normal progression.")
            .defineInRange("qrd.loader.advancedFePerTick", 524288, 0, Integer.MAX_VALUE);
    private static final ModConfigSpec.IntValue QRD_LOADER_FE_TICK_QUANTUM = BUILDER
            .comment("Legacy Quantum Loader FE/tick value. The loader is no longer part of normal progression.")
            .defineInRange("qrd.loader.quantumFePerTick", 16777216, 0, Integer.MAX_VALUE);
    /**
     * A lower bound of 1 rules out a zero cost per resource unit for each tier.
     */
    private static final ModConfigSpec.IntValue QRD_FE_PER_UNIT_BASIC = BUILDER
            .defineInRange("qrd.loader.basicFePerResourceUnit", 16384, 1, Integer.MAX_VALUE);
    private static final ModConfigSpec.IntValue QRD_FE_PER_UNIT_ADVANCED = BUILDER
            .defineInRange("qrd.loader.advancedFePerResourceUnit", 65536, 1, Integer.MAX_VALUE);
    private static final ModConfigSpec.IntValue QRD_FE_PER_UNIT_QUANTUM = BUILDER
            .defineInRange("qrd.loader.quantumFePerResourceUnit", 262144, 1, Integer.MAX_VALUE);
    private static final ModConfigSpec.IntValue QRD_DECRYPTOR_FE_TICK = BUILDER
            .comment("Base maximum FE/tick per effective hash unit consumed by one Quantum Decryptor job.")
            .defineInRange("qrd.decryptor.maxFePerTick", 8192, 0, Integer.MAX_VALUE);
    private static final ModConfigSpec.IntValue QRD_DECRYPTOR_ENERGY_PER_COPY = BUILDER
            .comment("Energy required to complete one quantum hashing output batch. The spatial-cell rig is not consumed.")
            .defineInRange("qrd.decryptor.energyPerGeneratedBatch", 67108864, 1, Integer.MAX_VALUE);
    /**
     * Defaults grow with cell tier: 8, 64 and 256 units for the three tiers.
     */
    private static final ModConfigSpec.IntValue QRD_DECRYPTOR_REQUIRED_UNITS_BASIC = BUILDER
            .comment("Minimum matching stored data units required before a 2 cubed AE2 spatial cell can generate that resource.")
            .defineInRange("qrd.decryptor.basicRequiredUnits", 8, 1, Integer.MAX_VALUE);
    private static final ModConfigSpec.IntValue QRD_DECRYPTOR_REQUIRED_UNITS_ADVANCED = BUILDER
            .comment("Minimum matching stored data units required before a 16 cubed AE2 spatial cell can generate that resource.")
            .defineInRange("qrd.decryptor.advancedRequiredUnits", 64, 1, Integer.MAX_VALUE);
    private static final ModConfigSpec.IntValue QRD_DECRYPTOR_REQUIRED_UNITS_QUANTUM = BUILDER
            .comment("Minimum matching stored data units required before a 128 cubed AE2 spatial cell can generate that resource.")
            .defineInRange("qrd.decryptor.quantumRequiredUnits", 256, 1, Integer.MAX_VALUE);
    /**
     * The validator only checks that each element is a String, so malformed ids pass validation;
     * at match time they fail to parse and simply match nothing.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> QRD_RESOURCE_WHITELIST = BUILDER
            .comment("Whitelist of catalyst resources that may be declared by Spatial Input blocks inside Quantum Hashing Rigs. Empty allows all non-denied resources. Entries support item ids like 'minecraft:iron_ore' plus item or block tags prefixed with '#', like '#c:ores'.")
            .defineListAllowEmpty("qrd.resources.whitelist", DEFAULT_QRD_RESOURCE_WHITELIST, value -> value instanceof String);
    private static final ModConfigSpec.ConfigValue<List<? extends String>> QRD_ITEM_DENYLIST = BUILDER
            .comment("Catalyst resources that cannot be used by Quantum Hashing Rigs, even if the whitelist matches. Entries support item ids plus item or block tags prefixed with '#'.")
            .defineListAllowEmpty("qrd.loader.itemDenylist", List.of(), value -> value instanceof String);
    /**
     * Only the raw string is stored here; it is parsed and looked up on each call to
     * qrdMaintenanceStack.
     */
    private static final ModConfigSpec.ConfigValue<String> QRD_MAINTENANCE_ITEM = BUILDER
            .comment("Optional maintenance item consumed by Quantum Decryptor rig patterns. Leave blank to disable.")
            .define("qrd.maintenance.item", "");
    /**
     * Capped at 64.
     */
    private static final ModConfigSpec.IntValue QRD_MAINTENANCE_COUNT = BUILDER
            .comment("Maintenance item count consumed per generated batch. A value of 0 disables maintenance.")
            .defineInRange("qrd.maintenance.count", 0, 0, 64);

    /**
     * Built only after every value above is defined, and it captures exactly those entries.
     */
    static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Public mirrors read by the rest of the mod; until onLoad runs, the int fields are 0.
     */
    public static int executionTimeoutTicks;
    public static int maxExecutionTicks;
    public static int qrdLoaderFeTickBasic;
    public static int qrdLoaderFeTickAdvanced;
    public static int qrdLoaderFeTickQuantum;
    public static int qrdFePerUnitBasic;
    public static int qrdFePerUnitAdvanced;
    public static int qrdFePerUnitQuantum;
    public static int qrdDecryptorFeTick;
    public static int qrdDecryptorEnergyPerCopy;
    public static int qrdDecryptorRequiredUnitsBasic;
    public static int qrdDecryptorRequiredUnitsAdvanced;
    public static int qrdDecryptorRequiredUnitsQuantum;
    /**
     * Starting with empty lists avoids a null check before the first load, but an empty whitelist
     * means allow-all in isQrdResourceAllowed.
     */
    public static List<? extends String> qrdResourceWhitelist = List.of();
    public static List<? extends String> qrdItemDenylist = List.of();
    public static String qrdMaintenanceItem = "";
    public static int qrdMaintenanceCount;

    /**
     * The event's config is not inspected; every mirror is refreshed from its spec value on each
     * event received.
     */
    @SubscribeEvent
    static void onLoad(final ModConfigEvent event) {
        executionTimeoutTicks = EXECUTION_TIMEOUT_TICKS.get();
        maxExecutionTicks = MAX_EXECUTION_TICKS.get();
        qrdLoaderFeTickBasic = QRD_LOADER_FE_TICK_BASIC.get();
        qrdLoaderFeTickAdvanced = QRD_LOADER_FE_TICK_ADVANCED.get();
        qrdLoaderFeTickQuantum = QRD_LOADER_FE_TICK_QUANTUM.get();
        qrdFePerUnitBasic = QRD_FE_PER_UNIT_BASIC.get();
        qrdFePerUnitAdvanced = QRD_FE_PER_UNIT_ADVANCED.get();
        qrdFePerUnitQuantum = QRD_FE_PER_UNIT_QUANTUM.get();
        qrdDecryptorFeTick = QRD_DECRYPTOR_FE_TICK.get();
        qrdDecryptorEnergyPerCopy = QRD_DECRYPTOR_ENERGY_PER_COPY.get();
        qrdDecryptorRequiredUnitsBasic = QRD_DECRYPTOR_REQUIRED_UNITS_BASIC.get();
        qrdDecryptorRequiredUnitsAdvanced = QRD_DECRYPTOR_REQUIRED_UNITS_ADVANCED.get();
        qrdDecryptorRequiredUnitsQuantum = QRD_DECRYPTOR_REQUIRED_UNITS_QUANTUM.get();
        qrdResourceWhitelist = QRD_RESOURCE_WHITELIST.get();
        qrdItemDenylist = QRD_ITEM_DENYLIST.get();
        qrdMaintenanceItem = QRD_MAINTENANCE_ITEM.get();
        qrdMaintenanceCount = QRD_MAINTENANCE_COUNT.get();
    }

    /**
     * Returns EMPTY when the count is 0, the id is blank or unparseable, or the registry has no
     * such item. For example, "minecraft:redstone" with count 4 yields a stack of 4 redstone.
     */
    public static ItemStack qrdMaintenanceStack() {
        if (qrdMaintenanceCount <= 0 || qrdMaintenanceItem == null || qrdMaintenanceItem.isBlank()) {
            return ItemStack.EMPTY;
        }
        ResourceLocation id = parseResourceLocation(qrdMaintenanceItem);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        // The item registry returns air for an unknown id instead of null, so air is the "not
        // found" signal here.
        if (item == Items.AIR) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(item, qrdMaintenanceCount);
    }

    /**
     * Allows a non-empty, registered item if no denylist entry matches, and then only if the
     * whitelist is empty or one of its entries matches. The deny check runs first, so a deny
     * always wins. With the default lists, iron ore passes the empty denylist and then matches
     * "minecraft:iron_ore".
     */
    public static boolean isQrdResourceAllowed(ItemStack stack) {
        if (stack.isEmpty() || BuiltInRegistries.ITEM.getKey(stack.getItem()) == null) {
            return false;
        }
        if (matchesAnyQrdResourceEntry(stack, qrdItemDenylist)) {
            return false;
        }
        return qrdResourceWhitelist.isEmpty() || matchesAnyQrdResourceEntry(stack, qrdResourceWhitelist);
    }

    /**
     * Stops at the first matching entry; an empty list yields false.
     */
    private static boolean matchesAnyQrdResourceEntry(ItemStack stack, List<? extends String> entries) {
        for (String entry : entries) {
            if (matchesQrdResourceEntry(stack, entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null, empty and whitespace-only entries never match; surrounding spaces are trimmed so "
     * #c:ores " works.
     */
    private static boolean matchesQrdResourceEntry(ItemStack stack, String entry) {
        if (entry == null) {
            return false;
        }

        String trimmed = entry.trim();
        if (trimmed.isEmpty()) {
            return false;
        }

        if (trimmed.startsWith("#")) {
            ResourceLocation tagId = parseResourceLocation(trimmed.substring(1));
            // The item tag is tried first, then the block tag for block items. For "#c:ores", an
            // ore matches through either tag.
            return tagId != null && (stack.is(TagKey.create(Registries.ITEM, tagId)) || isBlockTagged(stack, tagId));
        }

        ResourceLocation itemId = parseResourceLocation(trimmed);
        // Compares the full namespace:path id; an entry without a colon parses into the default
        // "minecraft" namespace.
        return itemId != null && itemId.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Only the block's default state is tested, so state-specific tag membership is not
     * considered.
     */
    private static boolean isBlockTagged(ItemStack stack, ResourceLocation tagId) {
        if (stack.getItem() instanceof BlockItem blockItem) {
            return blockItem.getBlock().defaultBlockState().is(TagKey.create(Registries.BLOCK, tagId));
        }
        return false;
    }

    /**
     * A malformed string throws during parsing; this turns it into null, so callers treat a bad
     * entry as not matching instead of failing.
     */
    private static ResourceLocation parseResourceLocation(String value) {
        try {
            return ResourceLocation.parse(value);
        } catch (Exception ignored) {
            return null;
        }
    }

}
