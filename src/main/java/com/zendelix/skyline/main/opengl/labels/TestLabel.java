/*
 * Shows a marker as a plain lit sphere of one fixed colour instead of a textured label. addToScene
 * adds the sphere to a scene, and update moves it along the marker's direction using the same
 * depth estimate as PerspectiveLabel. remove takes it out of the renderer's current scene and
 * releases its material. animateIn and updateBitmap do nothing, and animateOutAndRemove removes it
 * at once.
 */
package com.zendelix.skyline.main.opengl.labels;

import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.methods.DiffuseMethod;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Sphere;
import org.rajawali3d.scene.Scene;

public class TestLabel implements IAnimatedObject
{
	private final RJRenderer renderer;

	private final VEBaseMarkerViewModel model;
	private final Object3D obj;

	public TestLabel(RJRenderer renderer, VEBaseMarkerViewModel model)
	{
		this.renderer = renderer;
		this.model = model;

		obj = new Sphere(0.3f, 10, 10);

		Material material = new Material();
		material.setDiffuseMethod(new DiffuseMethod.Lambert());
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
		remove();
	}

	@Override
	public void addToScene(Scene currentScene)
	{
		currentScene.addChild(obj);
	}

	@Override
	public void remove()
	{
		// Removal goes through renderer.getCurrentScene(), so it only detaches the sphere if that
		// is the scene passed to addToScene.
		renderer.getCurrentScene().removeChild(obj);
		// The material is released as well as the object, since it was created only for this
		// sphere.
		renderer.removeMaterial(obj.getMaterial());
	}

	@Override
	public void update()
	{
		Vector3 objPos = model.SphericalCoord.toCartesian();

		double currentFov = Math.tan(Math.toRadians(Math.toRadians(renderer.getScaledFov()) / 2d)) * 2d / 8d;
		double fovX = Math.atan(currentFov / 2d);
		// estimation for the scene's screen-width (x-Axis)
		double estScreenWidth = renderer.getViewportHeight() / 8d / (currentFov * 25000d)
				+ (model.distance * 1e-6);
		objPos.normalize();
		objPos.multiply(estScreenWidth);
		obj.setPosition(objPos.x, objPos.y, objPos.z);
	}

	@Override
	public void updateBitmap()
	{
	}
}
