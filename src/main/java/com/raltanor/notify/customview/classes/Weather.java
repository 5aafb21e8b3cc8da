/*
 * Draws a weather icon with the city and temperature to its right. updateWeather reads the icon
 * image from a fixed content provider URI and, on success, builds the drawable and sets width and
 * height. If the provider can't be opened or the image doesn't decode, the city becomes N/A, which
 * draw treats as nothing to show. The constructor runs updateWeather before the paint exists, and
 * later calls can refresh the values.
 */
package com.raltanor.notify.customview.classes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.utils.StaticMethods;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * The Class Weather.
 */
public class Weather extends Items {

	private Context context;
	private Resources resources;
	private String weatherCity;
	private String weatherTemp;
	private Bitmap weatherBitmap;

	private Paint weatherPaint;

	/**
	 * Instantiates a new weather.
	 *
	 * @param context the context
	 * @param dm the DisplayMetrics
	 * @param resources the resources
	 * @param weatherCity the weather city
	 * @param weatherTemp the weather temp
	 */
	public Weather(Context context, DisplayMetrics dm, Resources resources,
			String weatherCity, String weatherTemp) {
		this.type = RectView.WEATHER;
		this.context = context;
		this.resources = resources;
		this.weatherCity = weatherCity;
		this.weatherTemp = weatherTemp;
		init(dm);

	}

	private void init(DisplayMetrics dm) {
		updateWeather(weatherCity, weatherTemp);
		weatherPaint = new Paint();
		weatherPaint.setColor(Color.LTGRAY);
		weatherPaint.setAntiAlias(true);
		weatherPaint.setTextSize(StaticMethods.scalePixel(15, dm));
		weatherPaint.setFakeBoldText(true);
		weatherPaint.setTypeface(Typeface.MONOSPACE);

	}

	@Override
	public void draw(Canvas canvas, DisplayMetrics dm, Random r,
			boolean isTopRight) {
		// Both text lines start 5 px past the scaled icon width, at 15 and 35 px below the top.
		if (!weatherCity.equals("N/A")) {
			BDrawable.setBounds(x, y, x + BDrawable.getBounds().width(), y
					+ BDrawable.getBounds().height());
			BDrawable.draw(canvas);

			canvas.drawText(
					weatherCity,
					x + StaticMethods.scalePixel(weatherBitmap.getWidth(), dm)
							+ StaticMethods.scalePixel(5, dm), y
							+ StaticMethods.scalePixel(15, dm), weatherPaint);
			canvas.drawText(
					weatherTemp,
					x + StaticMethods.scalePixel(weatherBitmap.getWidth(), dm)
							+ StaticMethods.scalePixel(5, dm), y
							+ StaticMethods.scalePixel(35, dm), weatherPaint);
		}
	}

	/**
	 * Update weather.
	 *
	 * @param city the city
	 * @param temp the temp
	 */
	public void updateWeather(String city, String temp) {
		// Display metrics are read here from the window service, since this method takes none from
		// its caller.
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

		InputStream in;
		// On failure both strings become N/A, and any bitmap and drawable from an earlier call are
		// kept.
		try {
			in = context.getContentResolver().openInputStream(
					Uri.parse("content://com.devasque.noled.weather.provider"));
		} catch (FileNotFoundException | NullPointerException e) {
			weatherCity = "N/A";
			weatherTemp = "N/A";
			return;
		}

		// The passed city and temperature are stored only once the provider opens; an image that
		// doesn't decode still resets the city to N/A.
		weatherCity = city;
		weatherTemp = temp;
		weatherBitmap = BitmapFactory.decodeStream(in);
		// The stream is closed whether or not the image decoded.
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (weatherBitmap == null)
			weatherCity = "N/A";
		else {
			// Width is a fixed 180 through scalePixel, leaving room for the text; height is taken
			// from the bitmap's scaled width.
			width = StaticMethods.scalePixel(180, dm);
			height = StaticMethods.scalePixel(weatherBitmap.getWidth(), dm);
			BDrawable = new BitmapDrawable(resources, weatherBitmap);
			BDrawable.setBounds(
					0,
					0,
					StaticMethods.scalePixel(weatherBitmap.getWidth(), dm),
					StaticMethods.scalePixel(weatherBitmap.getHeight(), dm));
		}

	}
}
