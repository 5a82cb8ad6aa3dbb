// Stand-in for AE2: a grid node service that offers crafting patterns.
package appeng.api.networking.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.KeyCounter;
import appeng.me.Grid;
import appeng.me.GridNode;

import java.util.List;

public interface ICraftingProvider {
    List<IPatternDetails> getAvailablePatterns();

    boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder);

    boolean isBusy();

    /** Asks the grid to read this node's patterns again. */
    static void requestUpdate(IManagedGridNode managedNode) {
        if (managedNode.getNode() instanceof GridNode node && node.getGrid() instanceof Grid grid) {
            grid.requestPatternUpdate(node);
        }
    }
}
