/*
 * Builds a notification item of a given type, drawn as a coloured square dot at a random spot or
 * as a tinted themed icon with a count. The constructor picks the form. initiateIcon and
 * initiateDot can also be called later to switch it, and each one resets isIcon.
 */
package com.raltanor.notify.customview.classes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.DisplayMetrics;

import com.raltanor.notify.MainService;
import com.raltanor.notify.constants.Consts;
import com.raltanor.notify.utils.StaticMethods;

import java.util.Random;

/*
 * Create a LedStatus
 */
public class RegularItem extends Items {

	/*
	 * initiate regular LedStatus
	 */
	public RegularItem(short type, int color, boolean isIcon,
			String iconsTheme, Resources resources) {
		this.type = type;
		this.color = color;
		this.count = 1;
		this.isIcon = isIcon;
		initNumPaint();
		if (isIcon)
			initiateIcon(iconsTheme, resources);
		else
			initiateDot();
	}

	private void initNumPaint() {
		numPaint = new Paint();
		numPaint.setAntiAlias(true);
		numPaint.setTextSize(18);
		numPaint.setFakeBoldText(true);
	}

	/*
	 * Initialize the LedStatus icon
	 */
	public void initiateIcon(String iconsTheme, Resources resources) {
		MainService.print("Initialize icon");
		isIcon = true;

		Bitmap tempBitmap;
		// Theme names 0 to 3 index the columns of Consts.icons_map for this type. Any other name
		// loads the file named by Consts.theme_map from that theme's folder, falling back to
		// column 0. The icon is then tinted by multiplying its pixels with the item colour.
		if (iconsTheme.equals("0")) {
			tempBitmap = BitmapFactory.decodeResource(resources,
					Consts.icons_map[type][0]);
		} else if (iconsTheme.equals("1")) {
			tempBitmap = BitmapFactory.decodeResource(resources,
					Consts.icons_map[type][1]);
		} else if (iconsTheme.equals("2")) {
			tempBitmap = BitmapFactory.decodeResource(resources,
					Consts.icons_map[type][2]);
		} else if (iconsTheme.equals("3")) {
			tempBitmap = BitmapFactory.decodeResource(resources,
					Consts.icons_map[type][3]);
		} else {
			tempBitmap = BitmapFactory.decodeFile(Consts.THEME_FOLDER
					+ iconsTheme + Consts.theme_map[type]);
			if (tempBitmap == null)
				tempBitmap = BitmapFactory.decodeResource(resources,
						Consts.icons_map[type][0]);
		}

		BDrawable = new BitmapDrawable(resources, tempBitmap);
		BDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		// Bounds start at the origin, so width and height hold the bitmap size; draw later moves
		// them to x and y.
		BDrawable.setBounds(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
		width = BDrawable.getBounds().width();
		height = BDrawable.getBounds().height();

	}

	public void initiateDot() {
		MainService.print("initializing dot");
		isIcon = false;
		squareDrawable = new ShapeDrawable(new RectShape());
		squareDrawable.getPaint().setColor(color);
	}

	/*
	 * Draw the LedStatus on canvas
	 */
	@Override
	public void draw(Canvas canvas, DisplayMetrics dm, Random r,
			boolean isTopRight) {
		// Dot placement matches Monitored: a random spot within 100 px of the top-left corner,
		// shifted to the right edge when isTopRight is set.
		if (!isIcon) {
			x = r.nextInt(100);
			if (isTopRight)
				x = x + dm.widthPixels - 100 - StaticMethods.scalePixel(10, dm);
			y = r.nextInt(100);

			squareDrawable.setBounds(x, y, x + StaticMethods.scalePixel(10, dm),
					y + StaticMethods.scalePixel(10, dm));

			squareDrawable.draw(canvas);
		} else {
			if (BDrawable != null) {
				BDrawable.setBounds(x, y, x + BDrawable.getBounds().width(), y
						+ BDrawable.getBounds().height());
				// If drawing the bitmap throws, the count is skipped for this frame. Otherwise the
				// count text starts 3 px left of the icon's right edge, so it sits over the icon.
				try {

					BDrawable.draw(canvas);
				} catch (RuntimeException ignored) {
					return;
				}
				if (count > 1) {
					numPaint.setColor(color);
					canvas.drawText(String.valueOf(count), x
							+ BDrawable.getBounds().width() - 3, y + 8,
							numPaint);
				}
			}
		}

	}
}
