#ifdef VERTEX_SHADER
varying vec2 vTexCoord;
attribute vec4 aPosition;
attribute vec2 aTextureCoord;
uniform mat4 uMVPMatrix;
void main() {
    vTexCoord = aTextureCoord;
    gl_Position = uMVPMatrix * aPosition;
}
#endif

#ifdef FRAGMENT_SHADER
precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D s_texture_unit0;
// one texel: (1 / width, 1 / height)
uniform vec2 uVec2;
const vec3 LUMA = vec3(0.299, 0.587, 0.114);
void main() {
    vec4 c = texture2D(s_texture_unit0, vTexCoord);
    float m = dot(c.rgb, LUMA);
    float n = dot(texture2D(s_texture_unit0, vTexCoord + vec2(0.0, uVec2.y)).rgb, LUMA);
    float s = dot(texture2D(s_texture_unit0, vTexCoord - vec2(0.0, uVec2.y)).rgb, LUMA);
    float e = dot(texture2D(s_texture_unit0, vTexCoord + vec2(uVec2.x, 0.0)).rgb, LUMA);
    float w = dot(texture2D(s_texture_unit0, vTexCoord - vec2(uVec2.x, 0.0)).rgb, LUMA);
    float lumaMax = max(m, max(max(n, s), max(e, w)));
    float lumaMin = min(m, min(min(n, s), min(e, w)));
    // edge pixels are left to the fxaa pass
    if (lumaMax - lumaMin > 0.0625) {
        discard;
    }
    gl_FragColor = c;
}
#endif
