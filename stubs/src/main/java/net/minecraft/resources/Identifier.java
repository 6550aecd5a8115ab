/* Stand-in for Minecraft's Identifier (26.x names, plain); it extends the 1.21.x ResourceLocation, so one id serves both names. */
package net.minecraft.resources;

import net.minecraft.class_2960;

public final class Identifier extends class_2960 {
    private Identifier(String namespace, String path) {
        super(namespace, path);
    }

    /**
     * Accepts any namespace and path here; Minecraft rejects invalid characters with an exception.
     */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public Identifier withPath(java.util.function.UnaryOperator<String> path) {
        return new Identifier(namespace(), path.apply(path()));
    }

    public Identifier withSuffix(String suffix) {
        return new Identifier(namespace(), path() + suffix);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    public String namespace() {
        return method_12836();
    }

    public String path() {
        return method_12832();
    }

    public String getNamespace() {
        return method_12836();
    }

    public String getPath() {
        return method_12832();
    }

    @Override
    public Identifier method_48331(String suffix) {
        return new Identifier(namespace(), path() + suffix);
    }
}
