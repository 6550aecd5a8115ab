package org.melmevik.polydium.client

object PolydiumConstants {
    /**
     * The framerate cutoff that is treated as unlimited.
     */
    const val UNLIMITED_FRAMERATE_CUTOFF = 1500
}
