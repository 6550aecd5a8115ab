package org.melmevik.polydium.client.perf;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.LoggerFactory;

/**
 * Culls the up/down end-cap faces of the centre post of panes and bars, and only while
 * every template model they are built from still comes from the vanilla pack.
 */
public final class PaneCapCull {
    private static final String[] TEMPLATES = {
        "template_glass_pane_post",
        "template_glass_pane_side",
        "template_glass_pane_side_alt",
        "template_bars_cap",
        "template_bars_post_ends",
        "template_bars_side",
        "template_bars_side_alt",
        "iron_bars_cap",
        "iron_bars_post_ends",
        "iron_bars_side",
        "iron_bars_side_alt",
    };

    private static boolean logged;

    private PaneCapCull() {
    }

    /**
     * The cullable face of a 7..9 x 7..9 centre post element, or null when the element
     * and face are not a post end-cap.
     */
    public static Direction capFace(float fromX, float fromY, float fromZ, float toX, float toY, float toZ, Direction facing) {
        if (facing.getAxis() != Direction.Axis.Y || fromX != 7.0F || toX != 9.0F || fromZ != 7.0F || toZ != 9.0F) {
            return null;
        }
        // full-height post: its up/down face is the cap
        if (fromY == 0.0F && toY == 16.0F) {
            return facing;
        }

        // zero-height element lying on the top or bottom of the block
        if (fromY != toY) {
            return null;
        }
        if (facing == Direction.UP && fromY >= 15.99F) {
            return Direction.UP;
        }
        if (facing == Direction.DOWN && fromY <= 0.01F) {
            return Direction.DOWN;
        }
        return null;
    }

    /** The face to drop for this element, provided the resources prove the call safe. */
    public static Direction cullFace(float fromX, float fromY, float fromZ, float toX, float toY, float toZ, Direction facing) {
        var cap = capFace(fromX, fromY, fromZ, toX, toY, toZ, facing);
        return cap != null && vanillaModels() ? cap : null;
    }

    private static boolean vanillaModels() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return false;
        }
        ResourceManager resourceManager = minecraft.getResourceManager();
        for (String template : TEMPLATES) {
            String path = "models/block/" + template + ".json";
            String pack = resourceManager.getResource(Identifier.withDefaultNamespace(path))
                .map(Resource::sourcePackId)
                .orElse("vanilla");
            if (!"vanilla".equals(pack)) {
                return standDown(path + " comes from pack " + pack);
            }
        }

        return true;
    }

    private static boolean standDown(String reason) {
        if (!logged) {
            logged = true;
            LoggerFactory.getLogger("polydium/perf").debug("PaneCapCull stands down: {}", reason);
        }

        return false;
    }
}
