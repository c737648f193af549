package com.dranenor.speedtestengine.reporting.asyncbuilder;

import android.annotation.TargetApi;
import android.hardware.SensorEvent;
import android.hardware.TriggerEvent;
import android.os.Build;

/**
 * Helpers to verify that the event supplied from Android API functions
 * is non-null and has the appropriate values.
 */
public class SensorEventChecks {
	/**
	 * True only when the index is inside the array and the value is not NaN; a null event returns
	 * false.
	 */
	public static boolean hasValue(SensorEvent event, int index) {
		return event != null &&
				event.values != null &&
				event.values.length - 1 >= index &&
				!Float.isNaN(event.values[index]);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static boolean hasValue(TriggerEvent event, int index) {
		return event != null &&
				event.values != null &&
				event.values.length - 1 >= index;
	}
}
