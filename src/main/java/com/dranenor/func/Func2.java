/*
 * Function type that takes two arguments and returns a value of type R.
 */
package com.dranenor.func;

public interface Func2<R, Arg0, Arg1> {
    public R call(Arg0 arg0, Arg1 arg1);
}
