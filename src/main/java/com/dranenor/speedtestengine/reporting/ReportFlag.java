/*
 * Marker annotation with no members, kept in source only.
 */
package com.dranenor.speedtestengine.reporting;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ReportFlag {
}
