/* Stand-in for Argentum's entity shadow batch (plain; the code only names it as a mixin target). */
package dev.rdh.argentum.impl.render.entity;

public class EntityShadowBatch {
}
