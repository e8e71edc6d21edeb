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
void main()
{
    float l = 0.35 + 0.65 * max(dot(normalize(normal), normalize(light)), 0.0);
    gl_FragColor = vec4(texture2D(s_tex_0, tc).rgb * l, 1.0);
}
