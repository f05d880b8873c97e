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
// x: squared radius in texture units, y: opacity (premultiplied fade)
uniform vec2 uVec2;
void main() {
    vec2 d = vTexCoord - vec2(0.5, 0.5);
    if (dot(d, d) > uVec2.x) {
        discard;
    }
    gl_FragColor = texture2D(s_texture_unit0, vTexCoord) * uVec2.y;
}
#endif
