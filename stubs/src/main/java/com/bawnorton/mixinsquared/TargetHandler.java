/* Stand-in for MixinSquared's TargetHandler annotation (plain). */
package com.bawnorton.mixinsquared;

public @interface TargetHandler {
    String mixin();

    String name();

    String prefix() default "handler";
}
