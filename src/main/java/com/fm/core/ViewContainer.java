/*
 * Wraps UI objects as plain Object references, so player code can pass views and their containers
 * around without a UI toolkit type. Receivers cast them back to the concrete type.
 */
package com.fm.core;

/**
 * Platform-neutral holders for UI objects handed to and from the players.
 */
public class ViewContainer {

    /**
     * A view made by a player, e.g. a MediaView.
     */
    public static class View {
        public Object view;

        public View(Object view) {
            this.view = view;
        }
    }

    /**
     * The container a player shows its view in, e.g. a pane.
     */
    public static class ViewGroup {
        public Object viewGroup;

        public ViewGroup(Object viewGroup) {
            this.viewGroup = viewGroup;
        }
    }
}
