/*
 * Function type that takes no arguments and returns a value of type R.
 */
package com.dranenor.func;

public interface Func0<R> {
    public R call();
}
