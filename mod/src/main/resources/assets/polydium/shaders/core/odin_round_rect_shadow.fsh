#version 330

// The soft shadow of a rounded rectangle: full inside, fading out over the blur width (edge).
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
    float blur = max(edge, 1.0);
    float alpha = 1.0 - smoothstep(-blur, blur, roundedRectDistance());
    if (alpha <= 0.0) discard;
    fragColor = vec4(vertexColor.rgb, vertexColor.a * alpha);
}
