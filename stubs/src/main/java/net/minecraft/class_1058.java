/* Stand-in for Minecraft's TextureAtlasSprite (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_1058 {

    private class_7764 contents;

    public class_7764 method_45851() {
        return contents;
    }

    public void setContents(class_7764 contents) {
        this.contents = contents;
    }
}
