/*
 * Names the three code paths that may update the image shown by the VLC frame surface.
 */
package com.fm.core.enums;

/**
 * Tags the source of an image update in the VLC frame surface.
 */
public enum UpdImageIntoImageViewVlcPlayerSrc {
    ImageViewVideoSurfaceByAI_allocatedBuffers,
    ImageViewVideoSurfaceByAI_animationTimer,
    ImageViewVideoSurfaceByAI_timeline
}
