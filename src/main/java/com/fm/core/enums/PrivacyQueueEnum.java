/*
 * Names the three queues a main-queue track can come from.
 */
package com.fm.core.enums;

/**
 * The queue a track of the main play queue comes from.
 */
public enum PrivacyQueueEnum {
    OVER_IMPORTANT_QUEUE,
    ADVERTS_QUEUE_NO_INTERRUPTED,
    ADVERTS_QUEUE_INTERRUPTED
}
