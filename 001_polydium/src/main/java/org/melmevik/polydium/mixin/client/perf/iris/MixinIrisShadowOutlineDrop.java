package org.melmevik.polydium.mixin.client.perf.iris;

/**
 * Placeholder class; it has no mixin target and adds no behaviour.
 */
public abstract class MixinIrisShadowOutlineDrop {}
