/* Stand-in for MixinSquared's TargetHandler annotation (plain). */
package com.bawnorton.mixinsquared;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Retention;

public @interface TargetHandler {
    String mixin();

    String name();

    String prefix() default "handler";
}
