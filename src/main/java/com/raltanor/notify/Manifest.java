/*
 * Holds permission name strings as constants in a nested class.
 */
package com.raltanor.notify;

/**
 * Permission name definitions.
 * 
 */
public final class Manifest {
	public static final class permission {
		public static final String WEATHER_UPDATE="com.devasque.noled.WEATHER_UPDATE";
	}
}
