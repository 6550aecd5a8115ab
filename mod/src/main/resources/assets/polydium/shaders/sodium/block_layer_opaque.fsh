#version 330

// Sodium's terrain: the block texture times the vertex colour (lit by the light map), cut out below
// ALPHA_CUTOUT, then fogged and faded in with its region.
layout(std140) uniform u_Globals {
    mat4 u_ProjectionMatrix;
    mat4 u_ModelViewMatrix;
    vec4 u_FogColor;
    vec2 u_EnvironmentFog;
    vec2 u_RenderFog;
    vec2 u_TexelSize;
    vec2 u_SubTexelOffset;
    float u_FadeInFactor;
    int u_UseRgbaTextureFiltering;
};

uniform sampler2D u_BlockTex; // The block texture

in vec4 v_Color;
in vec2 v_TexCoord;
in vec2 v_FragDistance; // cylindrical, spherical
in float fadeFactor;

out vec4 fragColor; // The output fragment for the color framebuffer

float linear_fog_value(float distance, float start, float end) {
    if (distance <= start) return 0.0;
    if (distance >= end) return 1.0;
    return (distance - start) / (end - start);
}

float total_fog_value(float sphericalDistance, float cylindricalDistance, float environmentStart, float environmentEnd, float renderStart, float renderEnd) {
    return max(linear_fog_value(sphericalDistance, environmentStart, environmentEnd), linear_fog_value(cylindricalDistance, renderStart, renderEnd));
}

vec4 _linearFog(vec4 color, vec2 distance, vec4 fogColor, vec2 environmentFog, vec2 renderFog, float fade) {
#ifdef USE_FOG
    float fog = max(1.0 - fade, total_fog_value(distance.y, distance.x, environmentFog.x, environmentFog.y, renderFog.x, renderFog.y));
    return vec4(mix(color.rgb, fogColor.rgb, fog * fogColor.a), color.a);
#else
    return color;
#endif
}

void main() {
    vec4 color = texture(u_BlockTex, v_TexCoord) * v_Color;
#ifdef ALPHA_CUTOUT
    if (color.a < ALPHA_CUTOUT) discard;
#endif
    fragColor = _linearFog(color, v_FragDistance, u_FogColor, u_EnvironmentFog, u_RenderFog, fadeFactor);
}
