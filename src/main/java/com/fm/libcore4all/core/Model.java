/*
 * Each get and set is a single volatile access, so a read followed by a set is not atomic, and two
 * threads can overwrite each other's update.
 */
package com.fm.libcore4all.core;

/**
 * Mutable holder of one value, for lambdas and anonymous classes. The field is volatile, so a value
 * written on one thread is seen on another.
 */
public class Model<T> {

    private volatile T object;

    public Model(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }
}
