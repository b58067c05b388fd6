/*
 * Eagerly creates one shared instance, exposed as SINGLETON_RES; the class declares no other
 * members.
 */
package com.fm.desktop.common.core;

public class SingletonRes {

    public static final SingletonRes SINGLETON_RES;

    static {
        SINGLETON_RES = new SingletonRes();
    }
}
