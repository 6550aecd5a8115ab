/*
 * Holds one shared constant, the unlimited-framerate cutoff of 1500.
 */
package org.melmevik.polydium.client

object PolydiumConstants {
	const val UNLIMITED_FRAMERATE_CUTOFF: Int = 1500
}
