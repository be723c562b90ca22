package com.zendelix.skyline.main.opengl.labels;

import com.zendelix.skyline.debugsettings.DebugSettings;
import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;

import org.b.f.a.a_2;
import org.b.f.b_2;
import org.b.f.d.k;
import org.b.i.c_2;
import org.b.i.d_2;

/**
 * Label drawn as a flat textured plane under a wrapper object; the wrapper is positioned and
 * rotated each frame while the plane keeps a fixed offset inside it.
 */
public class PerspectiveLabel extends Label3D
{
	public PerspectiveLabel(RJRenderer renderer, VEBaseMarkerViewModel model)
	{
		super(renderer, model);

		// Height over width, so the plane keeps the bitmap's proportions, e.g. a 400x100 bitmap
		// gives 0.25.
		final float aspectRatio = (float) model.viewBitmapHeight / (float) model.viewBitmapWidth;

		// A 400 px wide bitmap maps to scale 1; an 800 px one to 2.
		final float scale = model.viewBitmapWidth / 400f;

		texture = new k("label");
		final b_2 objMat = new b_2();

		objMat.setColorInfluence(0f);
		objMat.setDiffuseMethod(new a_2.b_2());

		// One unit wide and aspectRatio deep, so after setScale the plane spans scale by
		// aspectRatio*scale.
		plane = new c_2(1, aspectRatio, 1, 1);
		plane.setName("plane " + model.titleString);
		plane.setTransparent(true);
		plane.setDoubleSided(true);
		plane.setMaterial(objMat);

		this.addChild(plane);

		setName("wrapper " + model.titleString);
		setTransparent(true);
		attached = true;

		// Debug marker showing where the wrapper's origin, the label anchor, sits.
		if (DebugSettings.getInstance().getVEShowLabelPos())
		{
			dbgPointMaterial = new b_2();
			dbgPointMaterial.setColor(0xffff0000);
			dbgPointMaterial.setDiffuseMethod(new a_2.b_2());
			dbgPoint = new d_2(0.02f, 10, 10);
			dbgPoint.setMaterial(dbgPointMaterial);
			this.addChild(dbgPoint);
		}

		// Alignment 2 shifts the plane so the anchor falls inside the drawn view instead of at the
		// plane's centre; e.g. viewWidth 200 of bitmapWidth 400 gives 0.5 - 0.25 = 0.25.
		final double textureOffsetFactorX = model.getHorizontalAlignment() == 2 ? 0.5 -
				(float) model.viewWidth / (float) model.viewBitmapWidth / 2f
				: 0.5;
		// Alignment 2 puts the anchor on the plane's edge; otherwise the plane is centred on it in
		// depth.
		final double textureOffsetFactorZ = model.getVerticalAlignment() == 2 ? 0 : aspectRatio /
				2;

		plane.setPosition(textureOffsetFactorX * scale, 0, textureOffsetFactorZ * scale);
		// Turns the plane from its default orientation so it lies in the wrapper's local frame as
		// the offsets above assume.
		plane.rotate(org.b.g.a.a_2.a_3.X, 270);
		plane.setScale(scale);

		// Registering the plane, not the wrapper, makes the visible label the pick target.
		renderer.getPicker().registerObject(plane);
		// Places and textures the label once so it is correct before the first frame.
		update();
		updateBitmap();
	}

	/* Billboard implementation
	 * ---------------------------------------------------------------------- */
	@Override
	public void update()
	{
		org.b.g.a.a_2 objPos = model.SphericalCoord.toCartesian();

		// Converts to radians twice, so the result is far smaller than the plain half-angle
		// tangent; the constants below were chosen around this value.
		double currentFov = Math.tan(Math.toRadians(Math.toRadians(renderer.getScaledFov()) / 2d)) * 2d / 8d;
		double fovX = Math.atan(currentFov /2d) ;
		// estimation for the scene's screen-width (x-Axis)
		double estScreenWidth = (double)renderer.getViewportHeight() / 8d / (currentFov * 25000d) +
				(model.distance*1e-6);
		// The first call is taken as normalising the direction and the second as scaling it,
		// putting the label at a fixed screen-derived distance; the distance term only nudges
		// farther markers slightly back so overlapping labels sort by depth.
		objPos.a();
		objPos.a(estScreenWidth);
		setPosition(objPos.a, objPos.b, objPos.c);

		// Rotate billboard around y-axis
		setRotation(org.b.g.a.a_2.a_3.Y, model.getRotation());

		// Rotate billboard around z-axis
		final float screenAngle2 = (float) (Math.atan2(objPos.a, objPos.b) * 180 / Math.PI);
		// Adds zero degrees and leaves the rotation unchanged; only the rotation that follows
		// turns the label.
		rotate(org.b.g.a.a_2.a_3.Z, 0);
		// Rolls the label by the angle of its screen position so it stays upright relative to the
		// view centre.
		rotate(org.b.g.a.a_2.a_3.Z, screenAngle2);
	}

}
