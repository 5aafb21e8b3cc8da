/*
 * Robolectric uses this shadow in place of Service.startForeground, so an id of 0 stops the
 * foreground state and removes its notification before the superclass sees the null notification.
 */
package com.raltanor.notify;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Android takes startForeground(0, null) as "leave the foreground" (MainService calls it
 * when the status-bar icon is off); Robolectric's shadow dereferences the null notification.
 */
@Implements(Service.class)
public class ServiceShadow extends ShadowService {
	@Implementation
	protected void startForeground(int id, Notification notification) throws Exception {
		if (id == 0) {
			stopForeground(true);
			return;
		}
		// Any nonzero id keeps Robolectric's own behaviour.
		super.startForeground(id, notification);
	}
}
