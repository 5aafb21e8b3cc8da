package com.raltanor.notify.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltanor.notify.MainService;

public class PackageChange extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Reacts only to package names containing "com.raltanor.notify". Replacement reruns the
		// boot-time start, and removal stops the service.
		if(intent.getDataString().contains("com.raltanor.notify")){
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
				BootReceiver.autoStart(context);
			}else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
				if(MainService.mainService != null)
					context.stopService(new Intent(context, MainService.class));
			}
		}

	}

}
