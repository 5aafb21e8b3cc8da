/*
 * Abstract base for the notification screen's items. It holds public position, size, count, type
 * code and launch package, plus the drawables and paint that subclasses use in draw. isClicked
 * lets the view test a touch against the rectangle given by x, y, width and height.
 */
package com.raltanor.notify.customview.classes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.DisplayMetrics;

import java.util.Random;

/**
 * Base of every item drawn on the notification screen. RectView places each item at x,y and
 * draws it within width x height.
 */
public abstract class Items {

	// position and size on the screen, in pixels
	public int x, y;
	public int width, height;

	// number of notifications this item stands for
	public int count = 0;
	// one of RectView's type codes
	public short type;
	// package launched on a long press, or null for none
	public String packageToLaunch;

	protected int color;
	// true to draw the icon, false to draw a small square
	protected boolean isIcon;
	protected BitmapDrawable BDrawable;
	protected ShapeDrawable squareDrawable;
	// paint of the count drawn next to the icon
	protected Paint numPaint;

	/**
	 * Draws the item on the canvas.
	 * 
	 * @param canvas: the canvas of the screen.
	 * @param dm: the display's metrics.
	 * @param rng: a Random Number Generator for the items that pick their own position.
	 * @param isTopRight: if true the squares are placed at the top right of the screen.
	 */
	public abstract void draw(Canvas canvas, DisplayMetrics dm, Random rng, boolean isTopRight);

	/**
	 * Returns true when the point lies inside the item's rectangle.
	 */
	public boolean isClicked(float x, float y) {
		// The edges count as inside. For example, an item at 10,10 of size 50x50 takes touches
		// from 10 to 60 on both axes.
		return x >= this.x && x <= this.x + width && y >= this.y && y <= this.y + height;
	}
}
