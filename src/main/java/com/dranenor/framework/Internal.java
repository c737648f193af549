/*
 * Marker annotation with no members; with no retention given, it is kept in class files only.
 */
package com.dranenor.framework;

public @interface Internal {
}
