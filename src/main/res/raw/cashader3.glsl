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
uniform vec2 ires;
uniform vec2 randVal;
void main()
{
    vec4 sum = texture2D(s_tex_0, tc + vec2(ires.x, 0.0)) + texture2D(s_tex_0, tc - vec2(ires.x, 0.0))
        + texture2D(s_tex_0, tc + vec2(0.0, ires.y)) + texture2D(s_tex_0, tc - vec2(0.0, ires.y));
    float r = texture2D(s_tex_1, tc + randVal).r;
    gl_FragColor = vec4(mix(sum.rgb * 0.25, vec3(r), 0.05), 1.0);
}
