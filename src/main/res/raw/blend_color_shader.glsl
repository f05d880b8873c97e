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
// rgb: the tint colour, a: its strength
uniform vec4 uVec4;
void main() {
    vec4 c = texture2D(s_texture_unit0, vTexCoord);
    gl_FragColor = vec4(mix(c.rgb, uVec4.rgb, uVec4.a), c.a);
}
#endif
