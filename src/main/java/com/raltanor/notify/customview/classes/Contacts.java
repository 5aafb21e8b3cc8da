/*
 * Draws a contact's photo with small envelope and phone badges beneath it for unread messages and
 * missed calls. The constructor tints the two badges and loads a skin icon that only sets the
 * item's size. retrievePhoto loads the photo into BDrawable, which draw then stretches into a
 * square as wide as that icon. Callers set isSMS and isMissed before draw to choose the badges,
 * with the envelope placed first.
 */
package com.raltanor.notify.customview.classes;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;

import com.raltanor.notify.R;
import com.raltanor.notify.constants.Consts;
import com.raltanor.notify.customview.RectView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class Contacts extends Items {
	
	/**
	 * Flags read by draw: isSMS adds the envelope badge and isMissed the phone badge.
	 */
	public boolean isMissed = false;
	public boolean isSMS = false;
			
	private int missedColor;
	private int smsColor;
	
	/**
	 * Skin icon kept only for its size: its width sets the photo square and the item's width.
	 */
	private BitmapDrawable referenceBitmap;
	private BitmapDrawable envelopeBD;
	private BitmapDrawable phoneBD;
	
	public Contacts(int missedColor, int smsColor, Resources res, String skinPath ) {
		this.type = RectView.CONTACT;
		
		this.missedColor = missedColor;
		this.smsColor = smsColor;
		
		init(res, skinPath);
	}
	
	private void init(Resources res, String skinPath){
		Bitmap tempBitmap = BitmapFactory.decodeResource(res, R.drawable.petitphone);
		phoneBD = new BitmapDrawable(res, tempBitmap);
		// Shifting by two quarters each side, so a 64 x 48 bitmap gives 16 x 12 bounds; draw keeps
		// these sizes because it rebuilds the bounds from the current width and height.
		phoneBD.setBounds(0, 0, tempBitmap.getWidth()>>2, tempBitmap.getHeight()>>2);
		// MULTIPLY scales each pixel by the tint color, so white parts take the missed-call color
		// and black stays black.
		phoneBD.setColorFilter(missedColor, PorterDuff.Mode.MULTIPLY);
		
		tempBitmap = BitmapFactory.decodeResource(res, R.drawable.petitenvelop);
		envelopeBD = new BitmapDrawable(res, tempBitmap);
		envelopeBD.setBounds(0, 0, tempBitmap.getWidth()>>2, tempBitmap.getHeight()>>2);
		envelopeBD.setColorFilter(smsColor, PorterDuff.Mode.MULTIPLY);
		
		setReferenceBitmap(res, skinPath);
	}
	
	
	/**
	 * Retrieves the contact photo. 
	 * @param contentResolver
	 * @param contactId
	 */
	public boolean retrievePhoto(ContentResolver contentResolver, Resources res, long contactId){
	    
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		
		// The stream is null when the contact has no photo, and then BDrawable is left unchanged,
		// as it is when the photo does not decode.
		InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri);
		if(stream != null){
			Bitmap photo = BitmapFactory.decodeStream(stream);
			// The stream is closed before the decode result is checked, and a failed close is
			// ignored, so it cannot change the return value.
			try{stream.close();} catch(IOException e){}
			if(photo != null){
				BDrawable = new BitmapDrawable(res, photo);
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
	}
	
	void setReferenceBitmap(Resources res, String skinPath){
		Bitmap tempBitmap = null;
		
		// skinPath must not be null. Values "0" to "3" pick a built-in icon from the first row of
		// Consts.icons_map; any other value names a theme folder.
		if(skinPath.equals("0")) {
			tempBitmap = BitmapFactory.decodeResource(res, Consts.icons_map[0][0]);
			
		}else if(skinPath.equals("1")) {
			tempBitmap = BitmapFactory.decodeResource(res, Consts.icons_map[0][1]);
			
		}else if(skinPath.equals("2")) {
			tempBitmap = BitmapFactory.decodeResource(res, Consts.icons_map[0][2]);
			
		}else if(skinPath.equals("3")) {
			tempBitmap = BitmapFactory.decodeResource(res, Consts.icons_map[0][3]);
			
		}else {
			// it's a theme
			tempBitmap = BitmapFactory.decodeFile(Consts.THEME_FOLDER + skinPath + Consts.theme_map[0]);
			// A theme with no readable icon falls back to built-in skin "0".
			if(tempBitmap == null){
				tempBitmap = BitmapFactory.decodeResource(res, Consts.icons_map[0][0]);
			}
		}
		
		referenceBitmap = new BitmapDrawable(res,tempBitmap);
		referenceBitmap.setBounds(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
		
		width = referenceBitmap.getBounds().width();
		// Height is the width plus 20, which leaves room for the square photo and the badges below
		// it; a 48 px icon gives 48 x 68.
		height = referenceBitmap.getBounds().width()+20;
	}
	
	@Override
	public void draw(Canvas canvas, DisplayMetrics dm, Random rng, boolean isTopRight) {
		// the photo is drawn as a square sized by the reference icon's width
		BDrawable.setBounds(x, y , x+referenceBitmap.getBounds().width(), y+referenceBitmap.getBounds().width());
		BDrawable.draw(canvas);
		
		
		/* Now the envelope bitmap */
		if(isSMS){
			int tempX = x;
			// Badges start 2 px under the photo, and with both flags set the phone sits 2 px right
			// of the envelope.
			int tempY = y + BDrawable.getBounds().height()+2;
			envelopeBD.setBounds(tempX, tempY, tempX + envelopeBD.getBounds().width(), tempY + envelopeBD.getBounds().height());
			envelopeBD.draw(canvas);
		}
		
		
		/* Now the phone bitmap */
		if(isMissed){
			int tempX = x;
			if(isSMS){
				tempX = x + envelopeBD.getBounds().width()+2;
			}
			
			int tempY = y + BDrawable.getBounds().height()+2;
			phoneBD.setBounds(tempX, tempY , tempX+phoneBD.getBounds().width(), tempY + phoneBD.getBounds().height());
			phoneBD.draw(canvas);
		}
	}

	
}
