/* Stand-in for Minecraft's Direction (1.21.x intermediary names, plain). */
package net.minecraft;

public enum class_2350 {
    field_11033,
    field_11036,
    field_11043,
    field_11035,
    field_11039,
    field_11034;

    /* An axis. */
    public enum class_2351 {
        field_11048,
        field_11052,
        field_11051
    }
}
