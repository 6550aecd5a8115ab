/* Stand-in for org.melmevik.polydium.compat.FontrastCompat (plain). */
package org.melmevik.polydium.compat;

public class FontrastCompat {
}
