/* Stand-in for Minecraft's renderpearl SPIRVModule (plain): holds the SPIR-V words and the stage. */
package com.mojang.renderpearl.frontend.shaders;

import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;

import java.nio.ByteBuffer;

public class SPIRVModule implements SpvModule {
    private final ByteBuffer spv;

    public SPIRVModule(ByteBuffer spv, ShaderType type) {
        this.spv = spv;
    }

    @Override
    public ByteBuffer spv() {
        return spv;
    }
}
