/*
 * Marker annotation with no members, placed on peekSnapshot, which reads state without taking the
 * lock.
 */
package com.dranenor.framework;

public @interface Unguarded {
}
