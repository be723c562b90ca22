package com.zendelix.skyline.main.opengl.labels;

import org.rajawali3d.scene.Scene;

/** A scene object that fades in and out and follows its marker each frame. */
public interface IAnimatedObject {

    void animateIn();

    void animateOutAndRemove();

    void addToScene(Scene currentScene);

    void remove();

    /** Places the object for the current frame. */
    void update();

    /** Takes the marker's current bitmap. */
    void updateBitmap();
}
