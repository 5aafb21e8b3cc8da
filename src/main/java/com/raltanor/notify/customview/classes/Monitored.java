/*
 * Builds the overlay item for a monitored app, drawn either as a coloured square dot or as an icon
 * with a count. The constructor reads the launch target and the icon flag from preferences keyed
 * by the package name. Then init picks the form: a dot gets a ShapeDrawable in the item's colour.
 * An icon gets a drawable from the photo URI or an application icon, sized first from the theme's
 * SMS icon and then from the photo's own dimensions. draw then paints whichever form was set up.
 */
package com.raltanor.notify.customview.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.raltanor.notify.R;
import com.raltanor.notify.activities.AppsList;
import com.raltanor.notify.constants.Consts;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.services.AccessibilityService;
import com.raltanor.notify.utils.StaticMethods;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class Monitored extends Items {

	private Drawable BDrawable;

	/*
	 * initiate Monitored item
	 */
	public Monitored(String packageName, String uri, int color, Context context,
			String iconsTheme, Resources resources) {
		type = RectView.OTHER;
		this.color = color;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// An empty stored value counts as none, so the package itself is launched instead.
		packageToLaunch = prefs.getString("launchedMonitored|" + packageName, "");
		if (packageToLaunch.equals(""))
			packageToLaunch = packageName;
		// The icon flag is stored per package under otherIcon plus the package name, and a dot is
		// used when nothing is stored.
		isIcon = prefs.getBoolean("otherIcon" + packageName, false);
		init(uri, context, iconsTheme, resources);

	}

	private void initNumPaint() {
		numPaint = new Paint();
		numPaint.setAntiAlias(true);
		numPaint.setTextSize(18);
		numPaint.setFakeBoldText(true);
		numPaint.setColor(color);
	}

	/**
	 * Theme names 0 to 3 choose a bundled SMS icon. Any other name is treated as a folder under
	 * THEME_FOLDER, and the bundled theme 0 icon is used when that file can't be decoded. Only the
	 * width is read and is used for both sides, with 32 when nothing decodes, so the icon starts
	 * square.
	 */
	private void setupReferenceSize(String iconsTheme, Resources resources) {
		Bitmap tempBitmap;
		if (iconsTheme.equals("0")) {
			tempBitmap = BitmapFactory.decodeResource(resources,
					R.drawable.icon_sms0);
		} else if (iconsTheme.equals("1")) {
			tempBitmap = BitmapFactory.decodeResource(resources,
					R.drawable.icon_sms1);
		} else if (iconsTheme.equals("2")) {
			tempBitmap = BitmapFactory.decodeResource(resources,
					R.drawable.icon_sms2);
		} else if (iconsTheme.equals("3")) {
			tempBitmap = BitmapFactory.decodeResource(resources,
					R.drawable.icon_sms3);
		} else {
			tempBitmap = BitmapFactory
					.decodeFile(Consts.THEME_FOLDER + iconsTheme
							+ "/icon_sms.png");
			if (tempBitmap == null)
				tempBitmap = BitmapFactory.decodeResource(resources,
						R.drawable.icon_sms0);
		}
		width = tempBitmap != null ? tempBitmap.getWidth() : 32;
		height = width;
	}

	/*
	 * Initialize the Monitored item according to its type(icon or dot)
	 */
	private void init(String photoUri, Context context, String iconsTheme,
			Resources resources) {
		if (isIcon) {
			setupReferenceSize(iconsTheme, resources);
			initNumPaint();

			count = 1;
			if (!photoUri.equals("")) {

				// When a photo loads, its stream is opened a second time just to measure it, so
				// the drawn size follows the photo. If no photo loads, the icon of the package
				// named by AccessibilityService.packageName is used and the theme size stays.
				BDrawable = AppsList.getImage(Uri.parse(photoUri), context);

				if (BDrawable == null)
					try {
						BDrawable = context.getPackageManager()
								.getApplicationIcon(
										AccessibilityService.packageName);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				else {

					InputStream in = null;
					try {
						in = context.getContentResolver().openInputStream(
								Uri.parse(photoUri));
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
					if (in != null) {
						try {

							Bitmap bitmap = BitmapFactory.decodeStream(in,
									null, null);
							// A zero-sized result keeps the theme size. An OutOfMemoryError while
							// decoding is swallowed, which also leaves the theme size, and the
							// stream is closed either way.
							if (bitmap.getWidth() != 0
									&& bitmap.getHeight() != 0) {
								height = bitmap.getHeight();
								width = bitmap.getWidth();
							}
							bitmap.recycle();
						} catch (OutOfMemoryError error) {

						} finally {
							try {
								in.close();
							} catch (IOException e) {
							}
						}
					}

				}
			} else {
				try {
					BDrawable = context.getPackageManager()
							.getApplicationIcon(
									AccessibilityService.packageName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else {
			squareDrawable = new ShapeDrawable(new RectShape());
			squareDrawable.getPaint().setColor(color);
		}
	}

	@Override
	public void draw(Canvas canvas, DisplayMetrics dm, Random r,
			boolean isTopRight) {
		if (!isIcon) {
			// Dots land at random within the top-left 100 px. With isTopRight the same range moves to
			// the right edge: with widthPixels 1920 and a 20 px dot, x runs from 1800 to 1899.
			x = r.nextInt(100);
			if (isTopRight)
				x = x + dm.widthPixels - 100 - StaticMethods.scalePixel(10, dm);
			y = r.nextInt(100);

			squareDrawable.setBounds(x, y, x + StaticMethods.scalePixel(10, dm),
					y + StaticMethods.scalePixel(10, dm));

			squareDrawable.draw(canvas);
		} else {
			// Icons are drawn at the x and y already set on the item, not at a random spot, and
			// nothing is drawn if no drawable was found. A new icon has count 1, so the number
			// appears only from 2 on, 3 px past the right edge and 8 px below the top.
			if (BDrawable != null) {
				BDrawable.setBounds(x, y, x + width, y + height);
				BDrawable.draw(canvas);
				if (count > 1) {
					numPaint.setColor(color);
					canvas.drawText(String.valueOf(count), x + width + 3, y + 8,
							numPaint);
				}
			}
		}

	}

}
