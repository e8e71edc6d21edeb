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
uniform float isGold;
void main()
{
    vec4 c = texture2D(s_tex_0, tc);
    if (c.a < 0.02)
        discard;
    vec4 gold = vec4(1.0, 0.8, 0.2, c.a) * (0.4 + 0.6 * dot(c.rgb, vec3(0.333)));
    gl_FragColor = mix(c, gold, isGold);
}
