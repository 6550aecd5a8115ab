/* Stand-in for OneConfig's Tree (small working replacement): the options of one config, by field name. */
package org.melmevik.oneconfig.api.config.v1;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Tree {
    private final String id;
    final Map<String, Property> props = new LinkedHashMap<>();
    Config owner;

    private Tree(String id) {
        this.id = id;
    }

    public static Tree tree(String id) {
        return new Tree(id);
    }

    public String getId() {
        return id;
    }

    public void put(Property property) {
        property.tree = this;
        props.put(property.getName(), property);
    }

    public Property getProp(String name) {
        return props.get(name);
    }

}
