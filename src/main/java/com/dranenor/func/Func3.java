/*
 * Function type that takes three arguments and returns a value of type R.
 */
package com.dranenor.func;

public interface Func3<R, Arg0, Arg1, Arg2> {
    public R call(Arg0 arg0, Arg1 arg1, Arg2 arg2);
}
