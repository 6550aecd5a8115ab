/* Stand-in for OneConfig's @Switch (small working replacement): marks a boolean field as a config toggle. */
package org.melmevik.oneconfig.api.config.v1.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Switch {
    String title();

    String description() default "";
}
