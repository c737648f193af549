/*
 * Single-method callback that receives one event value of type T.
 */
package com.dranenor.framework;

public interface Listener<T> {

    void onEvent(T data);

}
