/*
 * Holds one volatile reference, so writes become visible across threads.
 */
package com.solberen.monetbidder.util;

public class Holder<T>
{
   private volatile T value;

   public T getValue()
   {
      return value;
   }

   public void setValue(T value)
   {
      this.value = value;
   }
}
