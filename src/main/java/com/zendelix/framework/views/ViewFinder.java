package com.zendelix.framework.views;

import android.view.View;

/**
 * Finds views by id in an existing view tree.
 */
public class ViewFinder extends LayoutHolder {

    public ViewFinder(View root) {
        super(root);
    }
}
