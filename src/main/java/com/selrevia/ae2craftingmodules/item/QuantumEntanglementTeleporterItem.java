/*
 * Adds a single-slot teleporter item that holds one entangled singularity in an item-container
 * component and moves the player to the quantum bridge chamber with the same frequency. On the
 * server, sneaking or an empty slot opens the insert menu; otherwise teleportToPairedChamber runs.
 * That method reads the singularity's frequency and searches every server level. It first uses the
 * quantum bridge Locatables registry, then scans loaded chunks through ChunkMap#getChunks, reached
 * by reflection. It then places the player on the first open spot near the chamber. The reflected
 * method is resolved once into a static field, and when it is null only the registry lookup runs.
 */
package com.selrevia.ae2craftingmodules.item;

import appeng.api.features.Locatables;
import appeng.api.ids.AEComponents;
import appeng.blockentity.qnb.QuantumBridgeBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.me.cluster.implementations.QuantumCluster;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.menu.QuantumEntanglementTeleporterMenu;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.items.ComponentItemHandler;

import org.jetbrains.annotations.Nullable;

public class QuantumEntanglementTeleporterItem extends Item {
    /**
     * Null when reflection failed at class load. getLoadedChunks then skips the chunk scan.
     */
    @Nullable
    private static final Method CHUNK_MAP_GET_CHUNKS = findChunkMapGetChunksMethod();

    public QuantumEntanglementTeleporterItem(Properties properties) {
        // The stack size is forced to 1, whatever the passed properties say.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            return InteractionResultHolder.sidedSuccess(stack, true);
        }

        var singularity = getStoredSingularity(stack);
        // An empty teleporter opens its slot instead of failing, so the player can insert a
        // singularity.
        if (player.isShiftKeyDown() || singularity.isEmpty()) {
            openInventory((ServerPlayer) player, hand);
            return InteractionResultHolder.success(stack);
        }

        if (teleportToPairedChamber((ServerPlayer) player, singularity)) {
            player.getCooldowns().addCooldown(this, 40);
            return InteractionResultHolder.success(stack);
        }
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        var singularity = getStoredSingularity(stack);
        if (singularity.isEmpty()) {
            lines.add(Component.translatable("item.ae2craftingmodules.quantum_entanglement_teleporter.empty"));
        } else {
            long frequency = singularity.getOrDefault(AEComponents.ENTANGLED_SINGULARITY_ID, 0L);
            lines.add(Component.translatable("item.ae2craftingmodules.quantum_entanglement_teleporter.linked", frequency));
        }
        lines.add(Component.translatable("item.ae2craftingmodules.quantum_entanglement_teleporter.hint"));
    }

    public static ComponentItemHandler createInventory(ItemStack stack) {
        // The handler reads and writes the stack's contents component. It takes at most one item
        // and only empty stacks or valid entangled singularities.
        return new ComponentItemHandler(stack, Ae2craftingmodules.QUANTUM_TELEPORTER_CONTENTS.get(), 1) {
            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return stack.isEmpty() || isValidEntangledSingularity(stack);
            }
        };
    }

    public static ItemStack getStoredSingularity(ItemStack stack) {
        var contents = stack.getOrDefault(Ae2craftingmodules.QUANTUM_TELEPORTER_CONTENTS.get(), ItemContainerContents.EMPTY);
        // A missing component or one with no slots reads as empty.
        return contents.getSlots() <= 0 ? ItemStack.EMPTY : contents.getStackInSlot(0);
    }

    public static boolean isValidEntangledSingularity(ItemStack stack) {
        // Requires both the AE2 singularity item and AE2's own entanglement check.
        return AEItems.QUANTUM_ENTANGLED_SINGULARITY.is(stack)
                && QuantumBridgeBlockEntity.isValidEntangledSingularity(stack);
    }

    private void openInventory(ServerPlayer player, InteractionHand hand) {
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new QuantumEntanglementTeleporterMenu(containerId, inventory, hand),
                Component.translatable("container.ae2craftingmodules.quantum_entanglement_teleporter")),
                buffer -> buffer.writeEnum(hand));
    }

    protected boolean teleportToPairedChamber(ServerPlayer player, ItemStack singularity) {
        // A frequency of 0 means the singularity carries no entanglement id, so it is rejected
        // before any search.
        long frequency = singularity.getOrDefault(AEComponents.ENTANGLED_SINGULARITY_ID, 0L);
        if (frequency == 0L) {
            player.displayClientMessage(Component.translatable("message.ae2craftingmodules.teleporter.invalid_singularity"), true);
            return false;
        }

        var chamber = findTargetChamber(player, frequency);
        if (chamber == null || !(chamber.getLevel() instanceof ServerLevel targetLevel)) {
            player.displayClientMessage(Component.translatable("message.ae2craftingmodules.teleporter.no_chamber"), true);
            return false;
        }

        var targetPos = findTeleportPos(targetLevel, chamber.getBlockPos());
        // The player is centred on the block in x and z and keeps their facing. The empty flag set
        // makes all coordinates absolute.
        player.teleportTo(targetLevel, targetPos.getX() + 0.5D, targetPos.getY(), targetPos.getZ() + 0.5D,
                Set.of(), player.getYRot(), player.getXRot());
        player.displayClientMessage(Component.translatable("message.ae2craftingmodules.teleporter.success"), true);
        return true;
    }

    @Nullable
    private QuantumBridgeBlockEntity findTargetChamber(ServerPlayer player, long frequency) {
        // The registry is tried in every level before any chunk scan. The first match in level
        // iteration order wins.
        for (var level : player.server.getAllLevels()) {
            var chamber = findRegisteredChamber(level, frequency);
            if (chamber != null) {
                return chamber;
            }
        }

        for (var level : player.server.getAllLevels()) {
            var chamber = findLoadedChamber(level, frequency);
            if (chamber != null) {
                return chamber;
            }
        }
        return null;
    }

    @Nullable
    private QuantumBridgeBlockEntity findRegisteredChamber(Level level, long frequency) {
        // Both signs of the frequency are tried as registry keys, for example 42 and then -42. The
        // original value is passed so the match compares absolute values.
        var positive = findRegisteredChamber(level, frequency, frequency);
        if (positive != null) {
            return positive;
        }
        return findRegisteredChamber(level, -frequency, frequency);
    }

    @Nullable
    private QuantumBridgeBlockEntity findRegisteredChamber(Level level, long locatableKey, long frequency) {
        var locatable = Locatables.quantumNetworkBridges().get(level, locatableKey);
        // Only a QuantumCluster result is used, and its centre block entity must still pass
        // isMatchingChamber.
        if (locatable instanceof QuantumCluster cluster) {
            var center = cluster.getCenter();
            if (isMatchingChamber(center, frequency)) {
                return center;
            }
        }
        return null;
    }

    @Nullable
    private QuantumBridgeBlockEntity findLoadedChamber(ServerLevel level, long frequency) {
        // Returns null without scanning when the chunk list cannot be obtained.
        var chunks = getLoadedChunks(level);
        if (chunks == null) {
            return null;
        }

        for (var holder : chunks) {
            LevelChunk chunk = getLoadedChunk(holder);
            if (chunk == null) {
                continue;
            }

            for (var blockEntity : chunk.getBlockEntities().values()) {
                if (blockEntity instanceof QuantumBridgeBlockEntity chamber && isMatchingChamber(chamber, frequency)) {
                    return chamber;
                }
            }
        }
        return null;
    }

    @Nullable
    private LevelChunk getLoadedChunk(ChunkHolder holder) {
        // Prefer the ticking chunk, otherwise fall back to the chunk tracked for sending.
        LevelChunk chunk = holder.getTickingChunk();
        return chunk == null ? holder.getChunkToSend() : chunk;
    }

    private boolean isMatchingChamber(@Nullable QuantumBridgeBlockEntity chamber, long frequency) {
        if (chamber == null || chamber.isRemoved() || chamber.getLevel() == null) {
            return false;
        }
        // The state must be the AE2 quantum link block.
        if (!chamber.getBlockState().is(AEBlocks.QUANTUM_LINK.block())) {
            return false;
        }

        long chamberFrequency = chamber.getQEFrequency();
        // A zero frequency never matches. Otherwise signs are ignored, so -7 matches 7.
        return chamberFrequency != 0L && Math.abs(chamberFrequency) == Math.abs(frequency);
    }

    @Nullable
    private Iterable<ChunkHolder> getLoadedChunks(ServerLevel level) {
        if (CHUNK_MAP_GET_CHUNKS == null) {
            // Without reflective access the loaded-chunk scan is skipped.
            return null;
        }

        try {
            // The reflective result is cast without checking. A failing invoke or cast is logged
            // at debug level and disables the scan for this call.
            return (Iterable<ChunkHolder>) CHUNK_MAP_GET_CHUNKS.invoke(level.getChunkSource().chunkMap);
        } catch (ReflectiveOperationException | ClassCastException exception) {
            Ae2craftingmodules.LOGGER.debug("Could not scan loaded chunks for quantum link chambers.", exception);
            return null;
        }
    }

    @Nullable
    private static Method findChunkMapGetChunksMethod() {
        try {
            // The method is looked up by name and made accessible. Any failure here leaves the
            // field null rather than stopping class loading.
            Method method = ChunkMap.class.getDeclaredMethod("getChunks");
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            Ae2craftingmodules.LOGGER.debug("Could not access ChunkMap#getChunks for quantum teleporter fallback lookup.", exception);
            return null;
        }
    }

    /**
     * Searches square rings of radius 0 to 3 around the chamber, at heights 1 to 3 above it. It
     * needs two stacked blocks with no collision for the player to fit.
     */
    private BlockPos findTeleportPos(ServerLevel level, BlockPos chamberPos) {
        for (int radius = 0; radius <= 3; radius++) {
            for (int y = 1; y <= 3; y++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        // Only cells on the ring's edge are checked, because inner cells were
                        // already tried at smaller radii. Radius 0 checks the cell directly above,
                        // and radius 1 checks 8 cells per height.
                        if (Math.abs(x) != radius && Math.abs(z) != radius) {
                            continue;
                        }

                        var candidate = chamberPos.offset(x, y, z);
                        if (isOpen(level, candidate) && isOpen(level, candidate.above())) {
                            return candidate;
                        }
                    }
                }
            }
        }

        // If nothing is open, the block just above the chamber is returned even though it may be
        // blocked.
        return chamberPos.above();
    }

    private boolean isOpen(ServerLevel level, BlockPos pos) {
        // Blocks with an empty collision shape, such as air, count as open.
        var state = level.getBlockState(pos);
        return state.getCollisionShape(level, pos).isEmpty();
    }
}
