/*
 * Fades a texture by linearly blending its influence from alphaFrom to alphaTo as the animation's
 * interpolated time runs from 0 to 1.
 */
package com.zendelix.skyline.main.opengl.labels;

import org.rajawali3d.animation.Animation3D;
import org.rajawali3d.materials.textures.Texture;

public class TransparencyAnimation3D extends Animation3D
{
	private final Texture mTexture;
	private final float mFrom;
	private final float mTo;

	public TransparencyAnimation3D(Texture texture, float alphaFrom, float alphaTo)
	{
		super();
		mTexture = texture;
		mFrom = alphaFrom;
		mTo = alphaTo;
	}

	@Override
	protected void applyTransformation()
	{
		// With from 0, to 1 and time 0.25, the result is 0.25.
		final float newAlpha = mTo * (float) mInterpolatedTime + (1f - (float) mInterpolatedTime) * mFrom;
		mTexture.setInfluence(newAlpha);
	}
}
