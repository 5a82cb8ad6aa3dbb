// Stand-in for AE2: AE2's item data components, registered under "ae2".
package appeng.api.ids;

import appeng.items.storage.SpatialPlotInfo;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class AEComponents {
    public static final DataComponentType<SpatialPlotInfo> SPATIAL_PLOT_INFO = register("spatial_plot_info",
            DataComponentType.<SpatialPlotInfo>builder()
                    .persistent(SpatialPlotInfo.CODEC)
                    .networkSynchronized(SpatialPlotInfo.STREAM_CODEC)
                    .build());

    /** The frequency that pairs an entangled singularity with its quantum link chamber. */
    public static final DataComponentType<Long> ENTANGLED_SINGULARITY_ID = register("entangled_singularity_id",
            DataComponentType.<Long>builder()
                    .persistent(Codec.LONG)
                    .networkSynchronized(new StreamCodec<RegistryFriendlyByteBuf, Long>() {
                        @Override
                        public Long decode(RegistryFriendlyByteBuf buffer) {
                            return buffer.readLong();
                        }

                        @Override
                        public void encode(RegistryFriendlyByteBuf buffer, Long value) {
                            buffer.writeLong(value);
                        }
                    })
                    .build());

    private static <T> DataComponentType<T> register(String path, DataComponentType<T> type) {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.register(ResourceLocation.fromNamespaceAndPath("ae2", path), type);
    }
}
