// Stand-in for AE2: the plot a spatial cell stores its region in (id and size).
package appeng.items.storage;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Saves id and size as the int list [id, x, y, z], or as four ints on the network; size is made
 * immutable.
 */
public record SpatialPlotInfo(int id, BlockPos size) {
    public static final Codec<SpatialPlotInfo> CODEC = Codec.INT.listOf().xmap(
            values -> new SpatialPlotInfo(values.get(0), new BlockPos(values.get(1), values.get(2), values.get(3))),
            info -> List.of(info.id(), info.size().getX(), info.size().getY(), info.size().getZ()));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpatialPlotInfo> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public SpatialPlotInfo decode(RegistryFriendlyByteBuf buffer) {
            return new SpatialPlotInfo(buffer.readInt(), new BlockPos(buffer.readInt(), buffer.readInt(), buffer.readInt()));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, SpatialPlotInfo info) {
            buffer.writeInt(info.id());
            buffer.writeInt(info.size().getX());
            buffer.writeInt(info.size().getY());
            buffer.writeInt(info.size().getZ());
        }
    };

    public SpatialPlotInfo {
        size = size.immutable();
    }
}
