/*
 * Draws one email account's alert as either a tinted skin icon with a count, or a small colored
 * square at a random spot near a top corner. initType reads the account's color and icon choice
 * from preferences and picks the app package to launch. initDrawables then builds the icon or the
 * square from that choice, and initNumPaint builds a paint in the same color. The constructor must
 * keep this order, because the last two steps read color and isIcon.
 */
package com.raltanor.notify.customview.classes;

import android.content.SharedPreferences;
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

import com.raltanor.notify.R;
import com.raltanor.notify.constants.Consts;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.utils.StaticMethods;

import java.util.Random;

public class Emails extends Items {
	/**
	 * This field hides the inherited type field, so the constructor needs super.type to set the
	 * item kind.
	 */
	private emailType type;
	public enum emailType {
		GMAIL, K9
	}
	
	private int k9Color;
	private int emailColor;
	
	public Emails(String accountName, int k9Color, int emailColor, String skinPath, Resources res, SharedPreferences prefs) {
		this.k9Color = k9Color;
		this.emailColor = emailColor;
		super.type = RectView.EMAIL;
		initType(accountName, prefs);
		initDrawables(skinPath, res);	
		initNumPaint();
	}
	
	private void initNumPaint(){
		numPaint = new Paint();
		numPaint.setAntiAlias(true);
		numPaint.setTextSize(18);
		numPaint.setFakeBoldText(true);
		numPaint.setColor(color);
	}
	
	private void initType(String accountName, SharedPreferences prefs){
		// Names starting with "k9|" get type K9, and their preference keys add the prefix again,
		// so "k9|work" reads "emailColork9|k9|work"; all other names get type GMAIL. Without a
		// stored value, color falls back to the matching constructor color and isIcon to false.
		if(accountName.indexOf("k9|") == 0) {
			color = prefs.getInt("emailColork9|" + accountName, k9Color);
			isIcon = prefs.getBoolean("emailIconk9|" + accountName, false);
		
			type = emailType.K9;
			packageToLaunch = "com.fsck.k9";
		}else {
			color = prefs.getInt("emailColor|" + accountName, emailColor);
			isIcon = prefs.getBoolean("emailIcon|" + accountName, false);
			
			type = emailType.GMAIL;
			packageToLaunch = "com.google.android.gm";
		}
	}
	
	private void initDrawables(String skinPath, Resources res){
		if(isIcon){
			Bitmap tempBitmap;
			if(type == emailType.GMAIL) {
				// Values "0" to "3" pick a built-in icon for the account type; any other value
				// names a theme folder, and a missing or unreadable file there falls back to skin
				// "0".
				if(skinPath.equals("0")) {
					tempBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_email0);
				}else if(skinPath.equals("1")) {
					tempBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_email1);
				}else if(skinPath.equals("2")) {
					tempBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_email2);
				}else if(skinPath.equals("3")) {
					tempBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_email3);
				}else {
					// it's a theme
					tempBitmap = BitmapFactory.decodeFile(Consts.THEME_FOLDER + skinPath + "/icon_email.png");
					if(tempBitmap == null){
						tempBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_email0);
					}
				}
			}else {
				if(skinPath.equals("0")) {
					tempBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_k90);
				}else if(skinPath.equals("1")) {
					tempBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_k91);
				}else if(skinPath.equals("2")) {
					tempBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_k92);
				}else if(skinPath.equals("3")) {
					tempBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_k93);
				}else {
					// it's a theme
					tempBitmap = BitmapFactory.decodeFile(Consts.THEME_FOLDER + skinPath + "/icon_k9.png");
					if(tempBitmap == null){
						tempBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_k90);
					}
				}
			}	
			
			BDrawable = new BitmapDrawable(res, tempBitmap);
			BDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			BDrawable.setBounds(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());			
			width = tempBitmap.getWidth();
			height = tempBitmap.getHeight();
			
			// The icon path raises count, and draw shows the number once it is above 1.
			count++;
		}else {
			// The square only takes its color here; draw gives it its size and position.
			squareDrawable = new ShapeDrawable(new RectShape());
			squareDrawable.getPaint().setColor(color);
		}
	}
	
	/**
	 * Draws the email notification on the LED.
	 * 
	 * @param canvas: the canvas used for the LED.
	 * @param dm: a reference to display's metrics.
	 * @param rng: a Random Number Generator to calculate the position of the item.
	 * @param isTopRight: if true the square is placed at the right side of the screen.
	 */
	@Override
	public void draw(Canvas canvas, DisplayMetrics dm, Random rng, boolean isTopRight) {
		if(!isIcon) {
			// x is random in [0, 100). With isTopRight the range moves to the right edge: for width
			// 1080 and a 30 px square, x is in [950, 1050) and the square ends by 1079.
			x = rng.nextInt(100);
			if(isTopRight)
				x+=dm.widthPixels - 100 - StaticMethods.scalePixel(10, dm);
			
			y = rng.nextInt(100);
			
			squareDrawable.setBounds(x, y, x + StaticMethods.scalePixel(10, dm), y + StaticMethods.scalePixel(10, dm));
			squareDrawable.draw(canvas);
		}else {
			if(BDrawable != null){
				// The bounds are rebuilt from their own width and height, so the icon moves to x,
				// y but keeps its bitmap size.
				BDrawable.setBounds(x, y , x+BDrawable.getBounds().width(), y + BDrawable.getBounds().height());
				
				// A RuntimeException from drawing ends this item's draw, so its count is not
				// painted either.
				try {
					BDrawable.draw(canvas);
				}catch (RuntimeException e){
					return;
				}
				
				if(count > 1){
					// The number sits near the icon's top right, 3 px in from its right edge with
					// its baseline 8 px below the top; a 32 px icon at x 10 puts it at x 39.
					canvas.drawText(count+"", x+BDrawable.getBounds().width()-3, y+8, numPaint);
				}
			}
		}
	}

}
