#version 150

in vec3 Position;
in vec2 UV0;
in vec4 Color;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec2 LiquidOffset;

out vec2 fromOrigin;
out vec4 vertexColor;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    // UV0 is the horizontal offset from the mesh anchor; LiquidOffset is the origin's offset from it.
    fromOrigin = UV0 - LiquidOffset;
    vertexColor = Color;
}
