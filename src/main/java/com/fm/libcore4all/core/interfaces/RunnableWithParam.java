/*
 * A callback that receives one value of type T and returns nothing.
 */
package com.fm.libcore4all.core.interfaces;

public interface RunnableWithParam<T> {

    void run(T param);
}
