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
// reduce-min, span max, reduce-mul, edge sample offset
uniform vec4 uVec4;
const vec3 LUMA = vec3(0.299, 0.587, 0.114);
void main() {
    float nw = dot(texture2D(s_texture_unit0, vTexCoord + vec2(-1.0, -1.0) * uVec2).rgb, LUMA);
    float ne = dot(texture2D(s_texture_unit0, vTexCoord + vec2(1.0, -1.0) * uVec2).rgb, LUMA);
    float sw = dot(texture2D(s_texture_unit0, vTexCoord + vec2(-1.0, 1.0) * uVec2).rgb, LUMA);
    float se = dot(texture2D(s_texture_unit0, vTexCoord + vec2(1.0, 1.0) * uVec2).rgb, LUMA);
    vec4 centre = texture2D(s_texture_unit0, vTexCoord);
    float m = dot(centre.rgb, LUMA);
    float lumaMin = min(m, min(min(nw, ne), min(sw, se)));
    float lumaMax = max(m, max(max(nw, ne), max(sw, se)));
    vec2 dir = vec2(-((nw + ne) - (sw + se)), (nw + sw) - (ne + se));
    float reduce = max((nw + ne + sw + se) * 0.25 * uVec4.z, uVec4.x);
    float scale = 1.0 / (min(abs(dir.x), abs(dir.y)) + reduce);
    dir = clamp(dir * scale, vec2(-uVec4.y), vec2(uVec4.y)) * uVec2;
    vec4 a = 0.5 * (texture2D(s_texture_unit0, vTexCoord + dir * uVec4.w)
            + texture2D(s_texture_unit0, vTexCoord - dir * uVec4.w));
    vec4 b = a * 0.5 + 0.25 * (texture2D(s_texture_unit0, vTexCoord - dir * 0.5)
            + texture2D(s_texture_unit0, vTexCoord + dir * 0.5));
    float lumaB = dot(b.rgb, LUMA);
    gl_FragColor = (lumaB < lumaMin || lumaB > lumaMax) ? a : b;
}
#endif
