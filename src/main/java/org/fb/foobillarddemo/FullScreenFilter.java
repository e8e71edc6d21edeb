/*
 * Wraps one shader and forwards the noise, darken and falloff settings to it as named parameters.
 */
package org.fb.foobillarddemo;

/**
 * The post-processing pass over the whole screen ("high" detail): noise, darkening and the
 * vignette falloff are uniforms of its shader.
 */
class FullScreenFilter extends PostProc {
	private final FBShader filterShader;

	public FullScreenFilter() {
		this(new FBShader(R.raw.pp1));
	}

	/**
	 * Taking the shader as an argument lets the same object go both to super and into the field,
	 * which a constructor can't do before super.
	 */
	private FullScreenFilter(FBShader sh) {
		super(sh);
		filterShader = sh;
		setName("FullScreenFilter");
	}

	public void setNoise(float noise) {
		filterShader.setParameter("noise", noise);
	}

	public void setDarken(float darken) {
		filterShader.setParameter("darken", darken);
	}

	public void setFalloff(float falloff) {
		filterShader.setParameter("falloff", falloff);
	}
}
