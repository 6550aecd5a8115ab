#version 330

// Sodium's terrain on the back-port's Vulkan renderer, drawn by SodiumVulkan one render region
// (8x4x8 sections) at a time: the vertices in its compressed format, the region's offset from the
// camera and its age in the push constants.
#ifndef USE_VERTEX_COMPRESSION
#error "SodiumVulkan's vertex format is the compressed one"
#endif

layout(std140) uniform u_Globals {
    mat4 u_ProjectionMatrix;
    mat4 u_ModelViewMatrix;
    vec4 u_FogColor;
    vec2 u_EnvironmentFog; // start, end
    vec2 u_RenderFog; // start, end
    vec2 u_TexelSize; // 1 / the atlas size
    vec2 u_SubTexelOffset; // one 15-bit texture coordinate step less the sub-texel shrink
    float u_FadeInFactor; // 1 / the fade-in time in ms
    int u_UseRgbaTextureFiltering;
};

layout(push_constant) uniform Region {
    vec3 u_RegionOffset; // the region's origin less the camera position
    int u_RegionAge; // ms since the region was made
    int u_RegionReserved; // written 0 for Sodium 0.8, unused
};

// Sodium's per-section data, bound as the pipeline names them and not read: the fade uses the
// region's age.
#ifdef SODIUM_REGION_FADE
layout(std140) uniform ChunkData {
    uvec4 u_ChunkData;
};
#else
uniform isamplerBuffer u_SectionTimeInfo;
#endif

uniform sampler2D u_LightTex; // The light map texture sampler

in uvec2 a_Position;
in vec4 a_Color;
in uvec2 a_TexCoord;
in uvec4 a_LightAndData; // block light, sky light, material, section

out vec4 v_Color;
out vec2 v_TexCoord;
out vec2 v_FragDistance; // cylindrical, spherical
out float fadeFactor;

void main() {
    // 20 bits per axis (x at bit 0, y at 10, z at 20): the high 10 in the first int, the low 10 in
    // the second; 4096 steps a block from 8 blocks below the region, room for the region's 128
    // blocks and 8 on either side.
    uvec3 shift = uvec3(0u, 10u, 20u);
    uvec3 steps = ((uvec3(a_Position.x) >> shift) & 0x3FFu) << 10u | ((uvec3(a_Position.y) >> shift) & 0x3FFu);
    vec3 position = vec3(steps) / 4096.0 - 8.0 + u_RegionOffset;

    // 15 bits of atlas coordinate; the top bit says which way the stored step is taken back.
    vec2 _vert_tex_coord = vec2(a_TexCoord & 0x7FFFu) / 32768.0
        + mix(u_SubTexelOffset, -u_SubTexelOffset, vec2(a_TexCoord >> 15u));
    vec4 _vert_color = a_Color;
    vec2 _vert_tex_light_coord = vec2(a_LightAndData.xy) / 256.0;
    uint _material_params = a_LightAndData.z;

    gl_Position = u_ProjectionMatrix * u_ModelViewMatrix * vec4(position, 1.0);
    v_TexCoord = _vert_tex_coord;
    v_Color = _vert_color * texture(u_LightTex, _vert_tex_light_coord);
    v_FragDistance = vec2(max(length(position.xz), abs(position.y)), length(position));
    fadeFactor = clamp(float(u_RegionAge) * u_FadeInFactor, 0.0, 1.0);
}
