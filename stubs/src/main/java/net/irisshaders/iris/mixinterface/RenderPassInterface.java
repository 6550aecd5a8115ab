/* Stand-in for Iris's RenderPassInterface (plain). */
package net.irisshaders.iris.mixinterface;

public interface RenderPassInterface {
    CustomPass iris$getCustomPass();
}
