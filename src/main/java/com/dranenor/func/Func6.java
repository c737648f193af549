/*
 * Function type that takes six arguments and returns a value of type R.
 */
package com.dranenor.func;

public interface Func6<R, Arg0, Arg1, Arg2, Arg3, Arg4, Arg5> {
    public R call(Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3, Arg4 arg4, Arg5 arg5);
}
