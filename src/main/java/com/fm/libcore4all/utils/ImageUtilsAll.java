/*
 * Geometry helper for fitting an image into a container.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.PointFM;

public class ImageUtilsAll {

    private static final ImageUtilsAll instance = new ImageUtilsAll();

    public static ImageUtilsAll getInstance() {
        return instance;
    }

    private ImageUtilsAll() {
    }

    /**
     * The image size scaled with its aspect ratio kept, so that it covers the whole container: both
     * sides are at least the container's and one of them equals it.
     */
    public PointFM getSizeBiggerThanContainerSize(double containerW, double containerH, PointFM imageSize) {
        // Taking the larger of the two ratios is what makes the image cover the container; for a
        // 100x100 container and a 200x100 image the ratios are 0.5 and 1, so the scale is 1 and
        // the result is 200x100.
        double scale = Math.max(containerW / imageSize.getX(), containerH / imageSize.getY());
        return new PointFM(imageSize.getX() * scale, imageSize.getY() * scale);
    }
}
