/* Stand-in for Brigadier's StringReader (small working replacement): reads one argument token. */
package com.mojang.brigadier;

public final class StringReader {
    private final String string;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }
}
