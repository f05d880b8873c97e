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
void main() {
    gl_FragColor = texture2D(s_texture_unit0, vTexCoord);
}
#endif
