/*
 * Holds the outcome of scanning one rig: either a manifest with issue NONE, or no manifest and an
 * issue. valid() requires both a manifest and NONE.
 */
package com.selrevia.ae2craftingmodules.qrd.rig;

import org.jetbrains.annotations.Nullable;

public record QuantumRigScanResult(@Nullable QuantumRigManifest manifest, QuantumRigIssue issue) {
    public boolean valid() {
        return manifest != null && issue == QuantumRigIssue.NONE;
    }

    public static QuantumRigScanResult valid(QuantumRigManifest manifest) {
        return new QuantumRigScanResult(manifest, QuantumRigIssue.NONE);
    }

    public static QuantumRigScanResult invalid(QuantumRigIssue issue) {
        return new QuantumRigScanResult(null, issue);
    }

    @Nullable
    public QuantumRigManifest manifest() {
        return manifest;
    }
}
