/*
 * Draws a clock with the date and the battery level below it, in the item colour and a bold
 * monospace face. init measures the current time at text size 50 and the date at size 15, both
 * through StaticMethods.scalePixel, and sets width and height from those measurements. draw
 * formats the current time again on every call and reuses the measured heights for placement.
 */
package com.raltanor.notify.customview.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.receivers.ChargingReceiver;
import com.raltanor.notify.utils.StaticMethods;

import java.util.Calendar;
import java.util.Random;

/*
 * Class to draw time
 */
public class Time extends Items {

	private Paint clockPaint;
	private String clock;
	private String date;
	private Context context;
	private Rect clockBounds;
	private int clockHeight;
	private int dateHeight;
	private int temp_y;

	/*
	 * initiate Time item
	 */
	public Time(int color, DisplayMetrics dm, Context context) {
		this.color = color;
		this.type = RectView.PERMTIME;
		this.context = context;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		packageToLaunch = prefs.getString("launchTime", "");
		init(dm);

	}

	/*
	 * Initialize the time item
	 */
	private void init(DisplayMetrics dm) {

		clockPaint = new Paint();
		clockPaint.setAntiAlias(true);
		clockPaint.setTextSize(StaticMethods.scalePixel(50, dm));
		clockPaint.setFakeBoldText(true);
		clockPaint.setTypeface(Typeface.MONOSPACE);
		clockPaint.setColor(color);
		clockBounds = new Rect();
		clockPaint.getTextBounds(
				(DateFormat.getTimeFormat(context).format((Calendar
						.getInstance().getTime()))), 0, (DateFormat
						.getTimeFormat(context).format((Calendar.getInstance()
						.getTime()))).length(), clockBounds);
		clockHeight = clockBounds.height();
		Rect subClockBounds = new Rect();
		clockPaint.setTextSize(StaticMethods.scalePixel(15, dm));
		clockPaint
				.getTextBounds((DateFormat
						.getDateFormat(context).format((Calendar.getInstance()
						.getTime()))), 0, (DateFormat.getDateFormat(context)
						.format((Calendar.getInstance().getTime()))).length(),
						subClockBounds);
		dateHeight = subClockBounds.height();
		// The height covers the clock, two date-sized lines and a 20 px gap. With clockHeight 60,
		// dateHeight 15 and scalePixel returning its input, the height is 60 + 30 + 20 = 110.
		clockBounds.set(clockBounds.left, clockBounds.top, clockBounds.right,
				clockBounds.bottom + subClockBounds.height() * 2
						+ StaticMethods.scalePixel(20, dm));
		clockPaint.setTextSize(StaticMethods.scalePixel(50, dm));

		width = clockBounds.width();
		height = clockBounds.height();

	}

	@Override
	public void draw(Canvas canvas, DisplayMetrics dm, Random r,
			boolean isTopRight) {

		Calendar currentTime = Calendar.getInstance();

		clock = DateFormat.getTimeFormat(context).format(currentTime.getTime());
		// The clock baseline sits clockHeight below y. With clockHeight 60, dateHeight 15 and
		// scalePixel returning its input, the date lands at y+85 and the level at y+103.
		temp_y = y + clockHeight;
		canvas.drawText(clock, x, temp_y, clockPaint);
		date = DateFormat.getDateFormat(context).format(currentTime.getTime());
		clockPaint.setTextSize(StaticMethods.scalePixel(15, dm));
		canvas.drawText(date, x + StaticMethods.scalePixel(10, dm), temp_y
				+ dateHeight + StaticMethods.scalePixel(10, dm), clockPaint);
		canvas.drawText(ChargingReceiver.level + "%",
				x + StaticMethods.scalePixel(10, dm), temp_y + dateHeight * 2
						+ StaticMethods.scalePixel(13, dm), clockPaint);
		// One paint is shared by all three lines, so its size is set back to the clock size for
		// the next call.
		clockPaint.setTextSize(StaticMethods.scalePixel(50, dm));

	}
}
