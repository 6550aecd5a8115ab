/* Stand-in for Iris's SpriteContentsExtension (plain). */
package net.irisshaders.iris.pbr.texture;

public interface SpriteContentsExtension {
    PBRSpriteHolder getPBRHolder();
}
