/*
 * Forwards each proximity alert broadcast to ProximityAlertService. It copies the broadcast's
 * extras into the service start intent, so the service can read the geofence ID and the entering
 * flag from them.
 */
package com.nortetec.mm.android.library.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortetec.mm.android.library.services.impl.ProximityAlertService;
import com.nortetec.mm.android.library.utils.Logger;

public class ProximityAlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.Debug("Received proximity alert!", context);
		
		Logger.Debug("Proximity alert data string: " + intent.getDataString(), context);								
		Intent intentProxSvc = new Intent(context, ProximityAlertService.class);
		intentProxSvc.putExtras(intent.getExtras());
		context.startService(intentProxSvc);		
	}

}
