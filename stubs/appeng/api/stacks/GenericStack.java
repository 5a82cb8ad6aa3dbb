// Stand-in for AE2: a key with an amount.
package appeng.api.stacks;

public record GenericStack(AEKey what, long amount) {
}
