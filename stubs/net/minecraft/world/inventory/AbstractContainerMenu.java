// Stand-in for Minecraft: a menu of slots and synced ints, with the player's clicks and server-to-client sync.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    /** Slot index the host uses for a click outside the menu window. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    // Server side: the client copy of this menu and the data values last sent to it.
    @Nullable
    private AbstractContainerMenu clientMenu;
    private int[] sentData = new int[0];
    private boolean isClientCopy;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    /**
     * The game also records the slot's index in the menu here; this stub only appends it.
     */
    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        return dataSlot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            addDataSlot(DataSlot.forContainer(data, i));
        }
    }

    /** Receives a synced data value on the client. */
    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public ItemStack getCarried() {
        return carried;
    }

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D, true);
    }

    // ---- clicks ----

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Only pickup, quick-move and throw are handled; other click types do nothing here, while
        // the game also handles swap, clone, drag and pick-all.
        switch (clickType) {
            case PICKUP -> clickPickup(slotId, button, player);
            case QUICK_MOVE -> clickQuickMove(slotId, player);
            case THROW -> clickThrow(slotId, button, player);
        }
    }

    private void clickPickup(int slotId, int button, Player player) {
        boolean whole = button == 0;
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                drop(player, whole ? carried : carried.split(1));
                if (whole || carried.isEmpty()) {
                    carried = ItemStack.EMPTY;
                }
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        // The game first lets the held or clicked item take the click itself, as a bundle does; no
        // such override runs here.
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            // Pick up the whole stack, or half of it rounded up.
            if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                ItemStack taken = slot.remove(whole ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
                if (!taken.isEmpty()) {
                    carried = taken;
                }
            }
        } else if (inSlot.isEmpty()) {
            if (slot.mayPlace(carried)) {
                placeInto(slot, whole ? carried.getCount() : 1);
            }
        } else if (slot.mayPickup(player)) {
            if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                if (slot.mayPlace(carried)) {
                    placeInto(slot, whole ? carried.getCount() : 1);
                } else {
                    // A take-only slot tops up the carried stack instead.
                    int room = carried.getMaxStackSize() - carried.getCount();
                    if (room > 0) {
                        ItemStack taken = slot.remove(Math.min(room, inSlot.getCount()));
                        carried.grow(taken.getCount());
                    }
                }
            } else if (slot.mayPlace(carried) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack previous = inSlot.copy();
                slot.setByPlayer(carried);
                carried = previous;
            }
        }
        slot.setChanged();
    }

    /** Moves up to amount items of the carried stack into the slot, within its limit. */
    private void placeInto(Slot slot, int amount) {
        ItemStack current = slot.getItem();
        int room = slot.getMaxStackSize(carried) - current.getCount();
        int moved = Math.min(Math.min(amount, carried.getCount()), room);
        if (moved <= 0) {
            return;
        }
        ItemStack placed = current.isEmpty() ? carried.copyWithCount(moved) : current.copyWithCount(current.getCount() + moved);
        carried.shrink(moved);
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
        slot.setByPlayer(placed);
    }

    private void clickQuickMove(int slotId, Player player) {
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        if (!slot.mayPickup(player)) {
            return;
        }
        // Repeats while the menu reports a move of the same item and the slot keeps changing.
        ItemStack before = slot.getItem().copy();
        ItemStack moved = quickMoveStack(player, slotId);
        while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved) && !ItemStack.matches(slot.getItem(), before)) {
            before = slot.getItem().copy();
            moved = quickMoveStack(player, slotId);
        }
    }

    private void clickThrow(int slotId, int button, Player player) {
        if (!carried.isEmpty() || slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return;
        }
        ItemStack taken = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
        if (!taken.isEmpty()) {
            slot.setChanged();
            drop(player, taken);
        }
    }

    /**
     * The game throws the item from the player's eyes with motion; here it lands centred in the
     * player's block.
     */
    private static void drop(Player player, ItemStack stack) {
        Containers.dropItemStack(player.level(), player.getX(), player.getY(), player.getZ(), stack.copy());
    }

    /**
     * Moves the stack into slots [start, end): first merging into slots holding the same item,
     * then into empty ones. Shrinks the stack by what moved; true if anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean movedAny = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            boolean merging = pass == 0;
            // Unlike the game, which fills at most one empty slot per call, the second pass keeps
            // filling empty slots until the stack is used up.
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack current = slot.getItem();
                if (merging == current.isEmpty() || !slot.mayPlace(stack)) {
                    continue;
                }
                if (merging && !ItemStack.isSameItemSameComponents(stack, current)) {
                    continue;
                }
                int room = slot.getMaxStackSize(stack) - current.getCount();
                int moved = Math.min(room, stack.getCount());
                if (moved <= 0) {
                    continue;
                }
                slot.setByPlayer(merging ? current.copyWithCount(current.getCount() + moved) : stack.copyWithCount(moved));
                stack.shrink(moved);
                slot.setChanged();
                movedAny = true;
            }
        }
        return movedAny;
    }

    /** Closing the menu gives the carried stack back to the player, or drops what does not fit. */
    public void removed(Player player) {
        if (isClientCopy) {
            // The client copy's carried stack only mirrors the server's.
            carried = ItemStack.EMPTY;
            return;
        }
        clientMenu = null;
        if (!carried.isEmpty()) {
            ItemStack rest = carried;
            carried = ItemStack.EMPTY;
            player.getInventory().add(rest);
            if (!rest.isEmpty()) {
                drop(player, rest);
            }
        }
    }

    // ---- server to client sync ----

    /** Host: pairs this server menu with its client copy and sends it everything once. */
    public void linkClientMenu(AbstractContainerMenu client) {
        // The game has no such pairing; it sends the initial contents as packets through its
        // synchronizer.
        this.clientMenu = client;
        client.isClientCopy = true;
        sentData = new int[dataSlots.size()];
        for (int i = 0; i < dataSlots.size(); i++) {
            sentData[i] = dataSlots.get(i).get();
            if (i < client.dataSlots.size()) {
                client.setData(i, sentData[i]);
            }
        }
        syncStacks(client);
    }

    /**
     * Changed stacks and data are copied straight into the linked client menu here, where the game
     * sends them as packets.
     */
    public void broadcastChanges() {
        AbstractContainerMenu client = clientMenu;
        if (client == null) {
            return;
        }
        syncStacks(client);
        for (int i = 0; i < dataSlots.size() && i < sentData.length; i++) {
            int value = dataSlots.get(i).get();
            if (value != sentData[i]) {
                sentData[i] = value;
                if (i < client.dataSlots.size()) {
                    client.setData(i, value);
                }
            }
        }
    }

    private void syncStacks(AbstractContainerMenu client) {
        for (int i = 0; i < slots.size() && i < client.slots.size(); i++) {
            ItemStack serverStack = slots.get(i).getItem();
            Slot clientSlot = client.slots.get(i);
            // Slots over the shared player inventory already match and are left alone.
            if (!ItemStack.matches(clientSlot.getItem(), serverStack)) {
                clientSlot.set(serverStack.copy());
            }
        }
        if (!ItemStack.matches(client.carried, carried)) {
            client.carried = carried.copy();
        }
    }
}
