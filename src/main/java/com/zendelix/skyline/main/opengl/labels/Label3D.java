/*
 * Gives each marker label the lifecycle of IAnimatedObject. addToScene records the scene and adds
 * the label to it. animateIn and animateOutAndRemove run fades on the texture, remove detaches the
 * label and releases its materials, and updateBitmap moves the marker's latest bitmap into the
 * texture. texture and plane are used without null checks, so a subclass must create them before
 * these methods run. remove does nothing until attached is true.
 */
package com.zendelix.skyline.main.opengl.labels;

import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;

import org.rajawali3d.Object3D;
import org.rajawali3d.animation.Animation;
import org.rajawali3d.animation.IAnimationListener;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.primitives.Sphere;
import org.rajawali3d.scene.Scene;

/**
 * A marker's label in the 3-D scene: a textured plane (made by the subclass) showing the marker's
 * bitmap, faded in and out through the texture's influence.
 */
public abstract class Label3D extends Object3D implements IAnimatedObject {

    /**
     * Both fades, in and out, last this long.
     */
    static final long FADE_MS = 300;

    protected final RJRenderer renderer;
    protected final VEBaseMarkerViewModel model;
    protected Texture texture;
    protected Plane plane;
    protected boolean attached;
    protected Sphere dbgPoint;
    protected Material dbgPointMaterial;
    private Scene mScene;

    protected Label3D(RJRenderer renderer, VEBaseMarkerViewModel model) {
        this.renderer = renderer;
        this.model = model;
    }

    @Override
    public void addToScene(Scene currentScene) {
        mScene = currentScene;
        currentScene.addChild(this);
    }

    @Override
    public void animateIn() {
        fade(0f, 1f, null);
    }

    @Override
    public void animateOutAndRemove() {
        // The fade-out starts from the current influence, so a label that is still fading in fades
        // out from where it is instead of jumping to full.
        fade(texture.getInfluence(), 0f, new IAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The label leaves the scene only once the fade-out has ended.
                remove();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationUpdate(Animation animation, double interpolatedTime) {
            }
        });
    }

    private void fade(float from, float to, IAnimationListener listener) {
        TransparencyAnimation3D fade = new TransparencyAnimation3D(texture, from, to);
        fade.setDurationMilliseconds(FADE_MS);
        fade.setTransformable3D(this);
        if (listener != null) {
            fade.registerListener(listener);
        }
        // Falls back to the renderer's current scene when addToScene has not run yet.
        Scene scene = mScene != null ? mScene : renderer.getCurrentScene();
        scene.registerAnimation(fade);
        fade.play();
    }

    @Override
    public void remove() {
        // A second call, such as a fade-out ending after an explicit remove, returns here. Without
        // this guard it would unregister the plane and release the materials twice.
        if (!attached) {
            return;
        }
        attached = false;
        renderer.getPicker().unregisterObject(plane);
        (mScene != null ? mScene : renderer.getCurrentScene()).removeChild(this);
        // The plane's material is released through the renderer, and so is the debug dot's
        // material when one was made.
        renderer.removeMaterial(plane.getMaterial());
        if (dbgPointMaterial != null) {
            renderer.removeMaterial(dbgPointMaterial);
        }
    }

    /** Shows the marker's current bitmap on the plane, adding the texture to its material once. */
    @Override
    public void updateBitmap() {
        // With no bitmap yet, the texture stays as it was.
        if (model.viewBitmap == null) {
            return;
        }
        texture.setBitmap(model.viewBitmap);
        Material material = plane.getMaterial();
        // On later calls the material already holds the texture, so the texture manager replaces
        // it to pick up the new bitmap. Only the first call adds the texture to the material.
        if (material.getTextureList().contains(texture)) {
            renderer.getTextureManager().replaceTexture(texture);
            return;
        }
        try {
            material.addTexture(texture);
        } catch (ATexture.TextureException e) {
            // updateBitmap declares no checked exception, so a failure to add the texture is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
