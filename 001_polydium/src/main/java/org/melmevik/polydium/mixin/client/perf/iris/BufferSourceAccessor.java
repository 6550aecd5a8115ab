package org.melmevik.polydium.mixin.client.perf.iris;

/**
 * Placeholder accessor interface; it declares no members.
 */
public interface BufferSourceAccessor {}
