/* Stand-in for Minecraft's ResourceLocation (1.21.x intermediary names, plain). */
package net.minecraft;

import java.util.Objects;

public class class_2960 {
    private final String namespace;
    private final String path;

    protected class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * Accepts any namespace and path; Minecraft validates their characters and throws on invalid
     * ones.
     */
    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    public class_2960 method_48331(String suffix) {
        return new class_2960(namespace, path + suffix);
    }

    public String method_12836() {
        return namespace;
    }

    public String method_12832() {
        return path;
    }

    public static class_2960 method_60656(String path) {
        return new class_2960("minecraft", path);
    }
}
