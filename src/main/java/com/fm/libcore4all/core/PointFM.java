/*
 * A plain value holder with no checks on its numbers; because it is mutable, cloneMe gives a
 * caller an independent copy that later setX or setY calls on the original do not touch.
 */
package com.fm.libcore4all.core;

/**
 * Mutable pair of doubles: a width/height size or an x/y position.
 */
public class PointFM {

    private double x;
    private double y;

    // for JSON mapping
    public PointFM() {
    }

    public PointFM(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public PointFM cloneMe() {
        return new PointFM(x, y);
    }
}
