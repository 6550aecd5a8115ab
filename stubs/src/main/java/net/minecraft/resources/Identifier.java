/* Stand-in for Minecraft's Identifier (plain). */
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    public String getPath() {
        return path;
    }

    public Identifier withPath(java.util.function.UnaryOperator<String> path) {
        return new Identifier(namespace, path.apply(this.path));
    }
}
