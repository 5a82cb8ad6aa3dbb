/*
 * Checks that each issue or status enum round-trips through its numeric id and that ids with no
 * matching constant decode to that enum's fallback constant.
 */
package com.selrevia.ae2craftingmodules.crafting;

import static org.junit.jupiter.api.Assertions.*;

import com.selrevia.ae2craftingmodules.qrd.rig.QuantumRigIssue;
import com.selrevia.ae2craftingmodules.spatial.SpatialCloneIssue;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import org.junit.jupiter.api.Test;

class IssueIdsTest {
    /**
     * Every constant must decode back to itself, which also forces distinct ids. The probes -1 and
     * 1000 must both give the fallback.
     */
    static <E extends Enum<E>> void decodes(E[] values, ToIntFunction<E> id, IntFunction<E> byId, E fallback) {
        for (E e : values) assertSame(e, byId.apply(id.applyAsInt(e)));
        assertSame(fallback, byId.apply(-1));
        assertSame(fallback, byId.apply(1000));
    }

    @Test
    void idsDecodeToTheirConstantAndUnknownIdsToTheFallback() {
        decodes(SpatialModuleIssue.values(), SpatialModuleIssue::id, SpatialModuleIssue::byId, SpatialModuleIssue.UNKNOWN);
        // This enum's fallback is EMPTY rather than an UNKNOWN constant.
        decodes(SpatialModuleStatus.values(), SpatialModuleStatus::id, SpatialModuleStatus::byId, SpatialModuleStatus.EMPTY);
        decodes(SpatialDriveGatewayIssue.values(), SpatialDriveGatewayIssue::id, SpatialDriveGatewayIssue::byId, SpatialDriveGatewayIssue.UNKNOWN);
        decodes(SpatialCloneIssue.values(), SpatialCloneIssue::id, SpatialCloneIssue::byId, SpatialCloneIssue.UNKNOWN);
        decodes(QuantumRigIssue.values(), QuantumRigIssue::id, QuantumRigIssue::byId, QuantumRigIssue.UNKNOWN);
        // Pins id 10 to UNKNOWN as well, alongside the far-off probes inside decodes.
        assertSame(SpatialDriveGatewayIssue.UNKNOWN, SpatialDriveGatewayIssue.byId(10));
    }
}
