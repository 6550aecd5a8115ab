/*
 * Stand-in for OneConfig's Property (small working replacement): one option backed by a field.
 * Setting a new value writes the field, saves the config and fires the callbacks registered for it.
 */
package org.melmevik.oneconfig.api.config.v1;

import java.lang.reflect.Field;
import java.util.Objects;

public final class Property {
    private final Field field;
    private final Object owner;
    Tree tree;

    public Property(Field field, Object owner) {
        this.field = field;
        this.owner = owner;
        field.setAccessible(true);
    }

    public String getName() {
        return field.getName();
    }

    public Class<?> getType() {
        return field.getType();
    }

    public Object get() {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void load(Object value) {
        try {
            field.set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(Object value) {
        if (Objects.equals(get(), value)) return;
        load(value);
        if (tree != null && tree.owner != null) tree.owner.changed(getName());
    }
}
