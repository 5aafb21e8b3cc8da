package com.raltanor.notify.utils;

import android.util.DisplayMetrics;

/**
 * Ranges are half-open: the start minute is included and the end minute excluded. For example,
 * 22:30 to 06:15 accepts 22:30 and 06:14 but not 06:15.
 */
public class StaticMethods {
	
	/**
	 * Convert density-independent pixels to screen pixels
	 * @param pixels
	 * @param dm
	 * @return
	 */
	public static int scalePixel(float pixels, DisplayMetrics dm) {
		// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 7 dp at density
		// 1.5 gives 10.5 + 0.5 = 11.
		return (int)(pixels*dm.density + 0.5f);
	}
	
	/** Checks if time is in range of a 24hr time format.<br>
	 * If low hour is equal to high hour, then the minutes are checked for an interval 
	 * 
	 * @param hNow int - hour now in 24hr time format
	 * @param mNow int - minute now
	 * @param hLow int - lower limit for hour in 24hr time format
	 * @param mLow int - minute
	 * @param hHigh int - higher limit for hour in 24hr time format
	 * @param mHigh int - minute
	 * 
	 * @return boolean true if now is in specified range, false otherwise
	 */
	public static boolean isTimeWithinRange(int hNow, int mNow, int hLow, int mLow, int hHigh, int mHigh) {
		//check for lower hour then higher hour
		if (hLow < hHigh) {
			//check for hour now is higher than the lower limit
			if (hNow >= hLow && hNow <= hHigh) {
				//hNow is between the two hours, but we need to make sure that it isn't equal to either limits
				if (hNow == hLow || hNow == hHigh) {
					//hour now is equal to one of the limits
					if (hNow == hLow) {
						//if lower limit, check if minute is higher than it
						if (mNow >= mLow) {
							//if so, return true because it is in range
							return true;
						}
					} else {
						//it is equal to the higher limit
						//check to see if it is lower than the higher limit
						if (mNow < mHigh) {
							//if so, return true because it is in range
							return true;
						}
					}
				} else {
					//hour now is between the limits and isn't equal, return true
					return true;
				}
			}
		}
		
		//check for equality
		if (hLow == hHigh) {
			//hour low and high are equal
			//now we will check for the lowest minute
			if (mLow > mHigh) {
				//the minute range needs the inversed range algorithm
				boolean beforeMidnight = isTimeWithinRange(hNow, mNow, /*range low*/hLow, mLow, /*range high*/24, 0);
				// Same hour with the start minute after the end minute wraps around midnight. For
				// example, 10:40 to 10:20 accepts 10:50 and 10:05, so only 10:20 through 10:39
				// falls outside.
				boolean afterMidnight = isTimeWithinRange(hNow, mNow, /*range low*/0, 0, /*range high*/hHigh, mHigh);
				if (beforeMidnight || afterMidnight) {
					//true, return true
					return true;
				}
			} else {
				//hour is in the same range as hour low and high
				//now we need to see if the minute now is within the range
				
				//check if minute now is greater than the first minute
				if (hNow == hHigh) {
					// Equal hours without a wrap match only that hour with a minute in [mLow,
					// mHigh). Equal start and end, such as 08:15 to 08:15, never matches.
					if (mNow < mHigh) {
						if (mNow >= mLow) {
							return true;
						}
					}
				}
			}
		}
		
		//check to see if it is an inverse range
		if (hLow > hHigh) {
			//inverse range
			//it is an inverse range
			//we need to do multiple checks
			
			//check inverse time range (23:00 to 04:00 check example)
			boolean beforeMidnight = isTimeWithinRange(hNow, mNow, /*range low*/hLow, mLow, /*range high*/24, 0);
			// Split at midnight into hLow:mLow–24:00 and 00:00–hHigh:mHigh. Neither call has its
			// start hour after its end hour, so the recursion stops there.
			boolean afterMidnight = isTimeWithinRange(hNow, mNow, /*range low*/0, 0, /*range high*/hHigh, mHigh);
			
			if (beforeMidnight || afterMidnight) {
				//true, return true
				return true;
			} else {
				//All checks failed
				//this hour is not in the inverse range
				return false;
			}
		}

		//didn't find in range, return false
		return false;
	}
}
