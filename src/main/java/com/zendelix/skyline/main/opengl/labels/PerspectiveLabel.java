/*
 * Builds a marker label as a transparent, double-sided textured plane inside the Label3D wrapper,
 * sized from the model's bitmap dimensions and offset so the marker's anchor sits where the
 * alignment settings ask. The constructor builds the plane, registers it with the renderer's
 * picker, and then calls update and updateBitmap once. update places the wrapper along the
 * marker's direction, at a depth estimated from the field of view and viewport height. It then
 * turns the wrapper to the model's rotation and to its screen angle.
 */
package com.zendelix.skyline.main.opengl.labels;

import com.zendelix.skyline.debugsettings.DebugSettings;
import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;

import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.methods.DiffuseMethod;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.primitives.Sphere;

public class PerspectiveLabel extends Label3D
{
	public PerspectiveLabel(RJRenderer renderer, VEBaseMarkerViewModel model)
	{
		super(renderer, model);

		// Height over width, used as the plane's height so a unit-wide plane keeps the bitmap's
		// proportions; a 400x200 bitmap gives 0.5.
		final float aspectRatio = (float) model.viewBitmapHeight / (float) model.viewBitmapWidth;

		// A 400-pixel-wide bitmap maps to scale 1, and an 800-pixel one to 2.
		final float scale = model.viewBitmapWidth / 400f;

		texture = new Texture("label");
		final Material objMat = new Material();

		// Colour influence 0 leaves the texture as the only source of colour.
		objMat.setColorInfluence(0f);
		objMat.setDiffuseMethod(new DiffuseMethod.Lambert());

		plane = new Plane(1, aspectRatio, 1, 1);
		plane.setName("plane " + model.titleString);
		plane.setTransparent(true);
		plane.setDoubleSided(true);
		plane.setMaterial(objMat);

		this.addChild(plane);

		setName("wrapper " + model.titleString);
		setTransparent(true);
		attached = true;

		// The debug sphere sits at the wrapper's origin, marking the anchor point the plane is
		// offset from.
		if (DebugSettings.getInstance().getVEShowLabelPos())
		{
			dbgPointMaterial = new Material();
			dbgPointMaterial.setColor(0xffff0000);
			dbgPointMaterial.setDiffuseMethod(new DiffuseMethod.Lambert());
			dbgPoint = new Sphere(0.02f, 10, 10);
			dbgPoint.setMaterial(dbgPointMaterial);
			this.addChild(dbgPoint);
		}

		// ALIGN_START shifts the plane so the anchor falls inside the drawn view instead of at the
		// plane's centre; e.g. viewWidth 200 of bitmapWidth 400 gives 0.5 - 0.25 = 0.25.
		final double textureOffsetFactorX = model.getHorizontalAlignment() == VEBaseMarkerViewModel.ALIGN_START ? 0.5 -
				(float) model.viewWidth / (float) model.viewBitmapWidth / 2f
				: 0.5;
		// ALIGN_START puts the anchor on the plane's edge; otherwise the plane is centred on it in
		// depth.
		final double textureOffsetFactorZ = model.getVerticalAlignment() == VEBaseMarkerViewModel.ALIGN_START ? 0 : aspectRatio /
				2;

		// Offsets are multiplied by scale because setScale does not move the position; factor 0.5
		// with scale 2 puts the centre at 1, so the 2-wide plane starts exactly at the anchor.
		plane.setPosition(textureOffsetFactorX * scale, 0, textureOffsetFactorZ * scale);
		// Turning 270 degrees about X lays the plane's height along Z, which is the axis the
		// vertical offset uses.
		plane.rotate(Vector3.Axis.X, 270);
		plane.setScale(scale);

		// Registering the plane, not the wrapper, makes the textured surface the object picks hit.
		renderer.getPicker().registerObject(plane);
		update();
		updateBitmap();
	}

	/* Billboard implementation
	 * ---------------------------------------------------------------------- */
	@Override
	public void update()
	{
		// Only the direction of this vector is kept; normalize and multiply below replace its
		// length.
		Vector3 objPos = model.SphericalCoord.toCartesian();

		double currentFov = Math.tan(Math.toRadians(Math.toRadians(renderer.getScaledFov()) / 2d)) * 2d / 8d;
		double fovX = Math.atan(currentFov /2d) ;
		// estimation for the scene's screen-width (x-Axis)
		double estScreenWidth = (double)renderer.getViewportHeight() / 8d / (currentFov * 25000d) +
				(model.distance*1e-6);
		objPos.normalize();
		objPos.multiply(estScreenWidth);
		setPosition(objPos.x, objPos.y, objPos.z);

		// Rotate billboard around y-axis
		setRotation(Vector3.Axis.Y, model.getRotation());

		// Rotate billboard around z-axis
		final float screenAngle2 = (float) (Math.atan2(objPos.x, objPos.y) * 180 / Math.PI);
		rotate(Vector3.Axis.Z, 0);
		rotate(Vector3.Axis.Z, screenAngle2);
	}

}
