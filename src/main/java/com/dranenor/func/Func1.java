/*
 * Function type that takes one argument and returns a value of type R.
 */
package com.dranenor.func;

public interface Func1<R, Arg0> {
    public R call(Arg0 arg0);
}
