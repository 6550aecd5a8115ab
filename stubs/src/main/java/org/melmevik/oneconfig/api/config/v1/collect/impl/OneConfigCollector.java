/* Stand-in for OneConfig's OneConfigCollector (small working replacement): puts each @Switch field of an object into a tree. */
package org.melmevik.oneconfig.api.config.v1.collect.impl;

import java.lang.reflect.Field;

import org.melmevik.oneconfig.api.config.v1.Property;
import org.melmevik.oneconfig.api.config.v1.Tree;
import org.melmevik.oneconfig.api.config.v1.annotations.Switch;

public class OneConfigCollector {
    public void handle(Tree tree, Object src, int depth) {
        for (Field field : src.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Switch.class)) tree.put(new Property(field, src));
        }
    }
}
