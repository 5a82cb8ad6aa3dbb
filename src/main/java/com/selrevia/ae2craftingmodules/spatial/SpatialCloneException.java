/*
 * Checked exception whose only payload is a SpatialCloneIssue, read back through issue().
 */
package com.selrevia.ae2craftingmodules.spatial;

public class SpatialCloneException extends Exception {
    private final SpatialCloneIssue issue;

    public SpatialCloneException(SpatialCloneIssue issue) {
        this.issue = issue;
    }

    public SpatialCloneIssue issue() {
        return issue;
    }
}
