attribute vec4 Position;
attribute vec2 TexCoord;
varying vec2 tc;
void main()
{
    tc = TexCoord;
    gl_Position = vec4(Position.xy, 0.0, 1.0);
}
/*ARB_fragment_shader*/
precision mediump float;
uniform sampler2D s_tex_0;
uniform sampler2D s_tex_1;
varying vec2 tc;
uniform float noise;
uniform float darken;
uniform float falloff;
uniform vec2 ires;
void main()
{
    vec4 c = texture2D(s_tex_0, tc);
    vec2 d = (tc - 0.5) * 2.0;
    float vignette = 1.0 - falloff * 0.5 * dot(d, d);
    float n = fract(sin(dot(gl_FragCoord.xy * ires, vec2(12.9898, 78.233))) * 43758.5453) - 0.5;
    gl_FragColor = vec4(c.rgb * vignette * (1.0 - 0.5 * darken) + n * noise * 0.05, 1.0);
}
