/*
 * Draws the battery level as bold monospace text, such as "57%", at the item's x and y, reading
 * the level from ChargingReceiver on each draw. init measures "100%" once, so width and height fit
 * the widest reading.
 */
package com.raltanor.notify.customview.classes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.receivers.ChargingReceiver;
import com.raltanor.notify.utils.StaticMethods;

import java.util.Random;

/**
 * Custom item to display the battery level.
 * 
 */
public class Charge extends Items {
	
	private Paint chargePaint;
	private Rect chargeBounds;
	private int temp_y;
	
	public Charge(int color, DisplayMetrics dm) {
		this.color = color;
		this.type = RectView.CHARGE;
		init(dm);
	}
	
	private void init(DisplayMetrics dm){
		
		chargePaint = new Paint();
		chargePaint.setAntiAlias(true);
		chargePaint.setTextSize(StaticMethods.scalePixel(50,dm));
		chargePaint.setFakeBoldText(true);
		chargePaint.setTypeface(Typeface.MONOSPACE);
		chargePaint.setColor(color);
		chargeBounds = new Rect();
		chargePaint.getTextBounds("100%", 0, 4, chargeBounds);
		width = chargeBounds.width();
		height = chargeBounds.height();
	}

	
	@Override
	public void draw(Canvas canvas, DisplayMetrics dm, Random rng, boolean isTopRight) {
		// drawText places text by its baseline, so adding the text height to y, the item's top,
		// keeps the digits below y inside the measured box.
		temp_y = y+chargeBounds.height();
		canvas.drawText(ChargingReceiver.level+"%", x, temp_y, chargePaint);	
	}

}
