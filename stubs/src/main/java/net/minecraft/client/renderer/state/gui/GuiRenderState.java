/* Stand-in for Minecraft's GuiRenderState (26.x names, plain). */
package net.minecraft.client.renderer.state.gui;

public class GuiRenderState {

    public void addGuiElement(GuiElementRenderState element) {
    }
}
