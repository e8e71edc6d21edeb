attribute vec4 Position;
attribute vec3 Normal;
attribute vec2 TexCoord;
uniform mat4 ModelViewMatrix;
uniform mat4 ProjectionMatrix;
uniform mat4 WorldViewMatrix;
varying vec2 tc;
varying vec3 normal;
varying vec3 light;
void main()
{
    tc = TexCoord;
    normal = (ModelViewMatrix * vec4(Normal, 0.0)).xyz;
    light = (WorldViewMatrix * vec4(0.0, 0.0, 1.0, 0.0)).xyz;
    gl_Position = ProjectionMatrix * ModelViewMatrix * Position;
}
/*ARB_fragment_shader*/
precision mediump float;
uniform sampler2D s_tex_0;
uniform sampler2D s_tex_1;
varying vec2 tc;
varying vec3 normal;
varying vec3 light;
uniform vec4 color;
uniform vec2 texfade;
uniform vec2 texcMin;
uniform vec2 texcMax;
void main()
{
    if (tc.x < texcMin.x || tc.y < texcMin.y || tc.x > texcMax.x || tc.y > texcMax.y)
        discard;
    float fade = clamp(min(tc.x - texcMin.x, texcMax.x - tc.x) / max(texfade.x, 0.001), 0.0, 1.0);
    gl_FragColor = color * texture2D(s_tex_0, tc) * vec4(1.0, 1.0, 1.0, fade);
}
