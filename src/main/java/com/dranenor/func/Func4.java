/*
 * Function type that takes four arguments and returns a value of type R.
 */
package com.dranenor.func;

public interface Func4<R, Arg0, Arg1, Arg2, Arg3> {
    public R call(Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3);
}
