#version 150

uniform vec4 ColorModulator;
uniform float LiquidRadius;
uniform float LiquidFrontAge;
uniform float LiquidDuration;
uniform float LiquidPhase;
uniform float LiquidFade;

in vec2 fromOrigin;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // The front grows as on the Java side: from min(radius, 1.4) to the radius with the ease-out
    // p(2 - p). While charging (phase 0) the pool fills the 7 blocks the client meshes around the owner.
    float p = clamp(LiquidFrontAge / max(1.0, LiquidDuration * 0.78) * 1.18, 0.0, 1.0);
    float start = min(LiquidRadius, 1.4);
    float front = LiquidPhase < 0.5 ? 7.0 : start + (LiquidRadius - start) * p * (2.0 - p);
    if (length(fromOrigin) > front) {
        discard;
    }
    fragColor = vec4(0.30, 0.04, 0.40, 0.75 * LiquidFade) * vertexColor * ColorModulator;
}
