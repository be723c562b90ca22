package com.zendelix.framework.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.LayoutRes;

/**
 * Holds an inflated layout and finds its views by id.
 */
public class LayoutHolder {

    private final View root;

    public LayoutHolder(View root) {
        this.root = root;
    }

    /** Inflates the layout for a fragment: laid out for the container, not attached to it. */
    public static LayoutHolder inflate(@LayoutRes int layout, LayoutInflater inflater, ViewGroup container) {
        return new LayoutHolder(inflater.inflate(layout, container, false));
    }

    public static LayoutHolder create(@LayoutRes int layout, LayoutInflater inflater, ViewGroup container) {
        return inflate(layout, inflater, container);
    }

    public static LayoutHolder inflateWith(@LayoutRes int layout, LayoutInflater inflater, ViewGroup container) {
        return inflate(layout, inflater, container);
    }

    /** Inflates the layout into a custom view: its views become children of parent. */
    public static LayoutHolder inflate(@LayoutRes int layout, Context context, ViewGroup parent) {
        LayoutInflater.from(context).inflate(layout, parent, true);
        return new LayoutHolder(parent);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return (T) root.findViewById(id);
    }

    public <T extends View> T findViewById(int id) {
        return findView(id);
    }

    public <T extends View> T find(int id) {
        return findView(id);
    }

    /** The text field with this id, or the one inside the FloatingLabelLayout with this id. */
    public EditText findEditText(int id) {
        View view = findView(id);
        return view instanceof FloatingLabelLayout ? ((FloatingLabelLayout) view).getEditText() : (EditText) view;
    }

    /** The text field inside the FloatingLabelLayout with this id. */
    public EditText findFloatingEditText(int id) {
        FloatingLabelLayout layout = findView(id);
        return layout.getEditText();
    }

    public View getView() {
        return root;
    }

    public View getRoot() {
        return root;
    }

    public View getRootView() {
        return root;
    }

    public View getContainerView() {
        return root;
    }

    public Context getContext() {
        return root.getContext();
    }
}
