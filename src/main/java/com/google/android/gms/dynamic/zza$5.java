/*
 * Click handler that launches the activity for an Intent built by GooglePlayServicesUtil.zzbj from
 * the stored int.
 */
package com.google.android.gms.dynamic;

import android.content.Context;
import android.view.View;

import com.google.android.gms.common.GooglePlayServicesUtil;

/* package */ final class zza$5 implements View.OnClickListener {

    /**
     * Must be set before any click, since onClick calls startActivity on it.
     */
    Context val$a;
    int val$b;

	@Override
	public void onClick(View v) {
		val$a.startActivity(GooglePlayServicesUtil.zzbj(val$b));
	}
	
}
