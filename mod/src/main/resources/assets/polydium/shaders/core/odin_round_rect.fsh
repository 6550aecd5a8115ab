#version 330

// A filled rounded rectangle, or its outline when the edge width is above zero.
in vec4 vertexColor;
in vec2 local;
in vec2 halfSize;
in vec4 radii;
in float edge;
in vec2 texCoord;

out vec4 fragColor;

// Signed distance to the rounded rectangle: negative inside. GUI y grows downwards.
float roundedRectDistance() {
    float r = local.x < 0.0 ? (local.y < 0.0 ? radii.x : radii.w) : (local.y < 0.0 ? radii.y : radii.z);
    vec2 q = abs(local) - halfSize + r;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

void main() {
    float d = roundedRectDistance();
    float alpha = clamp(0.5 - d, 0.0, 1.0);
    if (edge > 0.0) alpha *= clamp(d + edge + 0.5, 0.0, 1.0);
    if (alpha <= 0.0) discard;
    fragColor = vec4(vertexColor.rgb, vertexColor.a * alpha);
}
