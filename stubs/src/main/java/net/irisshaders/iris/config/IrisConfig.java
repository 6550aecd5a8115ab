/* Stand-in for Iris's IrisConfig (plain). */
package net.irisshaders.iris.config;

import java.util.Optional;

public class IrisConfig {
    /**
     * Always false here; Iris reads this from its configuration.
     */
    public boolean areShadersEnabled() {
        return false;
    }

    public Optional<String> getShaderPackName() {
        return Optional.empty();
    }
}
