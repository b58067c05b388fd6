/*
 * Plain holder pairing a JavaFX Image with an ImageSourceEnum value for where it came from.
 */
package com.fm.desktop.common.core;

import com.fm.desktop.common.core.enums.ImageSourceEnum;

import javafx.scene.image.Image;

public class ImageFtSource {

    private Image image = null;
    /**
     * Defaults are no image and NOTHING until the setters are called.
     */
    private ImageSourceEnum imageSource = ImageSourceEnum.NOTHING;


    public ImageFtSource() {
        super();
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public ImageSourceEnum getImageSource() {
        return imageSource;
    }

    public void setImageSource(ImageSourceEnum imageSource) {
        this.imageSource = imageSource;
    }

}
