// Stand-in for AE2: who performs a storage or crafting action.
package appeng.api.networking.security;

import java.util.Optional;

public interface IActionSource {
    Optional<IActionHost> machine();

    static IActionSource ofMachine(IActionHost host) {
        return () -> Optional.of(host);
    }
}
