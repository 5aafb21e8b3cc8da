/*
 * Saves the city and temperature strings from the intent's bundle to the default preferences on
 * the worker thread. It then posts an update of the existing weather item to MainService's
 * handler. The stored values serve screens built later, and the post updates one that is already
 * showing.
 */
package com.raltanor.notify.services.helpers;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.raltanor.notify.MainService;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.customview.classes.Weather;

/**
 * Does the work of WeatherUpdateReceiver: stores the city and temperature sent by the weather
 * add-on, and updates the weather item of the screen showing.
 */
public class WeatherSetHelper extends IntentService {

	public WeatherSetHelper() {
		super("WeatherSetHelper");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// the bundle of the weather add-on's broadcast
		Bundle bundle = intent.getBundleExtra("bundle");
		final String city = bundle.getString("com.devasque.noled.weather.city");
		final String temp = bundle.getString("com.devasque.noled.weather.temp");
		MainService.print("weather update: " + city + " " + temp);

		// RectView reads these when it creates its weather item.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("weather_city", city)
				.putString("weather_temp", temp).commit();

		// The screen's item is updated on the main thread.
		MainService service = MainService.mainService;
		if (service == null)
			return;
		service.getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (ScreenActivity.screenActivity != null && ScreenActivity.mRectView != null) {
					Weather weather = ScreenActivity.mRectView.getWeatherItem();
					// When the current screen has no weather item, nothing is updated here; the
					// stored values are used the next time.
					if (weather != null)
						weather.updateWeather(city, temp);
				}
			}
		});
	}
}
