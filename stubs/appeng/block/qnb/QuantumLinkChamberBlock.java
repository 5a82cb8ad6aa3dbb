// Stand-in for AE2: the quantum link chamber, centre of a quantum network bridge.
package appeng.block.qnb;

import appeng.blockentity.qnb.QuantumBridgeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Using this block opens no menu in this stub, unlike AE2, where using the chamber opens its
 * screen.
 */
public class QuantumLinkChamberBlock extends Block implements EntityBlock {
    public QuantumLinkChamberBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new QuantumBridgeBlockEntity(pos, state);
    }
}
