package com.zendelix.skyline.main.opengl.labels;

import org.b.a.b_2;
import org.b.f.d.k;

public class TransparencyAnimation3D extends b_2
{
	private final k mTexture;
	private final float mFrom;
	private final float mTo;

	public TransparencyAnimation3D(k texture, float alphaFrom, float alphaTo)
	{
		super();
		mTexture = texture;
		mFrom = alphaFrom;
		mTo = alphaTo;
	}

	@Override
	protected void applyTransformation()
	{
		// Linear blend: time 0 gives mFrom, 1 gives mTo, e.g. 0 to 1 at 0.25 gives 0.25.
		final float newAlpha = mTo * (float) mInterpolatedTime + (1f - (float) mInterpolatedTime) * mFrom;
		mTexture.a(newAlpha);
	}
}
