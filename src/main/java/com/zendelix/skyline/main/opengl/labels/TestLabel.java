package com.zendelix.skyline.main.opengl.labels;

import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;

import org.b.d_2;
import org.b.f.a.a_2;
import org.b.f.b_2;

public class TestLabel implements IAnimatedObject
{
	private final RJRenderer renderer;

	private final VEBaseMarkerViewModel model;
	private final d_2 obj;

	public TestLabel(RJRenderer renderer, VEBaseMarkerViewModel model)
	{
		this.renderer = renderer;
		this.model = model;

		obj = new org.b.i.d_2(0.3f, 10, 10);

		b_2 material = new b_2();
		material.setDiffuseMethod(new a_2.b_2());
		// Lighting enabled so the sphere shows shading and its shape is readable.
		material.enableLighting(true);
		obj.setMaterial(material);

		obj.setColor(0xFF00ff00);
	}

	@Override
	public void animateIn()
	{
	}

	@Override
	public void animateOutAndRemove()
	{
		// No fade-out; the sphere is removed at once.
		remove();
	}

	@Override
	public void addToScene(org.b.k.b_2 currentScene)
	{
		currentScene.addChild(obj);
	}

	@Override
	public void remove()
	{
		// Removes from the renderer's current scene, which must be the scene passed to addToScene
		// or the sphere stays.
		renderer.getCurrentScene().removeChild(obj);
		// Frees the material with the object so repeated creation does not accumulate materials.
		renderer.removeMaterial(obj.getMaterial());
	}

	@Override
	public void update()
	{
		org.b.g.a.a_2 objPos = model.SphericalCoord.toCartesian();

		// Same placement formula as PerspectiveLabel so the sphere lands where that label would.
		double currentFov = Math.tan(Math.toRadians(Math.toRadians(renderer.getScaledFov()) / 2d)) * 2d / 8d;
		double fovX = Math.atan(currentFov / 2d);
		// estimation for the scene's screen-width (x-Axis)
		double estScreenWidth = renderer.getViewportHeight() / 8d / (currentFov * 25000d)
				+ (model.distance * 1e-6);
		objPos.a();
		objPos.a(estScreenWidth);
		obj.setPosition(objPos.a, objPos.b, objPos.c);
	}

	@Override
	public void updateBitmap()
	{
	}
}
