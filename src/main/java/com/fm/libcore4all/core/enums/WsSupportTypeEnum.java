/*
 * Lists a single kind, WSS, so a switch over it has one case.
 */
package com.fm.libcore4all.core.enums;

/**
 * Web socket kind a platform supports.
 */
public enum WsSupportTypeEnum {
    WSS
}
