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
// 1: horizontal pass, 0: vertical pass
uniform int uInt;
// distance between two taps
uniform vec2 uVec2;
// weights of the centre, first and second taps
uniform vec3 uVec3;
void main() {
    vec2 dt = uInt == 1 ? vec2(uVec2.x, 0.0) : vec2(0.0, uVec2.y);
    vec4 c = texture2D(s_texture_unit0, vTexCoord) * uVec3.x;
    c += (texture2D(s_texture_unit0, vTexCoord - dt) + texture2D(s_texture_unit0, vTexCoord + dt)) * uVec3.y;
    c += (texture2D(s_texture_unit0, vTexCoord - 2.0 * dt) + texture2D(s_texture_unit0, vTexCoord + 2.0 * dt)) * uVec3.z;
    gl_FragColor = c;
}
#endif
