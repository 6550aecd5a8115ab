/* Stand-in for Minecraft's Direction (26.x names, plain). */
package net.minecraft.core;

public enum Direction {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST;

    public enum Axis {
        X,
        Y,
        Z
    }

    public static class X {
    }

    public static class Y {
    }

    public static class Z {
    }
}
