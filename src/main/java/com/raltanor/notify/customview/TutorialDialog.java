/*
 * Shows a six-page tutorial in a dialog that can't be cancelled. Each page is an HTML string built
 * from string resources and rendered in a WebView, with images loaded from the app's assets. The
 * previous and next buttons change the page counter `currentWindow`, and `moveToNext` rebuilds
 * `currentDisplayed` for that page. The page is wrapped in a right-to-left div when the chosen
 * language reads right to left. After each load, injected JavaScript reports the page's scroll
 * height through a JavaScript bridge, which resizes the WebView to fit and dismisses a progress
 * dialog held by the preference screen.
 */
package com.raltanor.notify.customview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.activities.Preference;

import java.util.Locale;

public class TutorialDialog extends Dialog {

	WebView webView;
	Button nextButton, previousButton, closeButton;
	/**
	 * Holds the HTML of the page built last, so `refreshView` can reload it without rebuilding it.
	 */
	String currentDisplayed = "";
	/**
	 * Number of the shown page, from 1 to 6 once `onCreate` has run.
	 */
	int currentWindow;
	/**
	 * On this page next is disabled, and closing skips the confirmation prompt.
	 */
	private static final int LAST_PAGE = 6; 
	/**
	 * Opening and closing tags wrapped around a page's body when `isRTL` is set, so its text flows
	 * right to left.
	 */
	static final String RTL_HTML = "<div dir=\"rtl\">";
    static final String RTL_HTML_END = "</div>";
	/**
	 * Computed once in `onCreate`; every page built afterwards uses this cached value.
	 */
	Boolean isRTL = false;
	
	public TutorialDialog(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before `setContentView` adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		isRTL = isRTL();

		setContentView(R.layout.tutorial_dialog);
		// The back key and outside taps can't close the tutorial; it closes only through
		// `closeButton` or a call to `dismiss`.
		setCancelable(false);
		currentWindow = 0;

		webView = (WebView) findViewById(R.id.webview);

		WebSettings webSettings = webView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		// JavaScript is needed for the height-reporting call injected in `onPageFinished`.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);

		// listens to the change of the webview's content height
		// to adjust the actual height of the view
		webView.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(webView, url);
				// Passes the html element's `scrollHeight` to the bridge's `getContentHeight`,
				// which sizes the view to the content of the page that just finished loading.
				webView.loadUrl("javascript:window.HTMLOUT.getContentHeight(document.getElementsByTagName('html')[0].scrollHeight);");
			}
		});

		nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The counter changes before `moveToNext`, which reads it to choose the page.
				currentWindow++;

				moveToNext();
			}
		});

		closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before the last page, closing asks for confirmation: yes dismisses the tutorial
				// and no leaves it open. On page 6 it closes at once.
				if (currentWindow != LAST_PAGE) {
					new AlertDialog.Builder(getContext())
							.setMessage(R.string.exit_tutorial_confirmation)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dismiss();
										}
									})
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// do nothing
										}
									}).show();
				} else
					dismiss();
			}
		});

		previousButton = (Button) findViewById(R.id.prevButton);
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Page 1 disables this button, so the counter can't go below 1 through it.
				currentWindow--;

				moveToNext();
			}
		});
		previousButton.setEnabled(false);

		// Starts at the intro; `moveToNext` builds page 1 and loads it.
		currentWindow = 1;

		moveToNext();
	}
	
	/**
	 * Returns true for Arabic or Hebrew. A saved "locale" of "def", or none at all, falls back to
	 * the first two characters of the device locale, accepting "ar", "he" or "iw". For example,
	 * "iw_IL" gives "iw", so true. Any other saved value counts only if it is "iw" or "ar".
	 */
	private Boolean isRTL() {
	    String appLang = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("locale", "def");
		
	    if (appLang.equals("def")) {
	    	String androidLang = Locale.getDefault().toString().substring(0, 2);
	    
	    	if (androidLang.equals("ar") || androidLang.equals("he") || androidLang.equals("iw")) 
	    		return true;
	    	
	    } else if (appLang.equals("iw") || appLang.equals("ar")) 
	    	return true;
	    
		return false;
	}

	/**
	 * Registered under the name HTMLOUT; page script calls it with the measured content height.
	 */
	class JavaScriptInterface {
		int webviewContentHeight;

		/**
		 * A null value is ignored. Otherwise the value is parsed as an integer and applied as the
		 * view height in dp.
		 */
		public void getContentHeight(String value) {
			if (value != null) {
				webviewContentHeight = Integer.parseInt(value);

				MainService.print("height = " + webviewContentHeight);

				setWebViewHeight(webviewContentHeight);

				// Each link is checked because the static preference reference, or its dialog, may
				// be null or already closed. This keeps the spinner up until the page has been
				// measured.
				if (Preference.preference != null
						&& Preference.preference.tutorialProgressDialog != null
						&& Preference.preference.tutorialProgressDialog.isShowing())
					Preference.preference.tutorialProgressDialog.dismiss();
			}
		}
	} 

	/**
	 * Converts the dp height to pixels, with weight 0.1. The layout change is posted to the view
	 * because bridge calls arrive on a WebView thread rather than the UI thread.
	 */
	private void setWebViewHeight(int javaHeight) {
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, scalePixel(javaHeight), 0.1f);

		webView.post(new Runnable() {
			public void run() {
				webView.setLayoutParams(params);
			}
		});
	}

	/**
	 * After 1000 ms, collapses the view and reloads the stored page. `onPageFinished` then fires
	 * again, so the height is measured again.
	 */
	public void refreshView() {

		webView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Collapsing to 0 first keeps the old view height out of the new measurement.
				setWebViewHeight(0);
				webView.clearCache(true);
				webView.clearView();
				webView.computeScroll();
				
			    webView.loadDataWithBaseURL("file:///android_asset/", currentDisplayed, "text/html", "utf-8", "");
			}
		}, 1000);

	}

	/**
	 * Clears the view, then builds and loads the page for `currentWindow`. A value outside 1 to 6
	 * reaches default and leaves the view empty.
	 */
	private void moveToNext() {
		setWebViewHeight(0);
		webView.clearCache(true);
		webView.clearView();
		webView.computeScroll();

		switch (currentWindow) {
		case 1: // intro
			// Page 1 disables previous and page 2 enables it again. Likewise page 6 disables next
			// and page 5 enables it again, so the buttons keep the counter within bounds.
			previousButton.setEnabled(false);
			
			// Every page has the same shape: body opening, optional RTL div, content, closing div,
			// closing body.
			currentDisplayed =  "<html><body bgcolor=black>";

			if (isRTL)
				currentDisplayed += RTL_HTML;
			
			currentDisplayed += "<center><img align=center src=\"images/top_bar.png\"></center>"
					+ "<font color=lightgray><br>" + getContext().getString(R.string.tutorial_intro1) + "<br><br>"
					+ getContext().getString(R.string.tutorial_intro2) + "<br><br>"
					+ "<font size=2><center>" +getContext().getString(R.string.tutorial_intro3) +"</center></font>"
					+ "</font>";
			
			if (isRTL)
				currentDisplayed += RTL_HTML_END;
			
			currentDisplayed += "</body></html>";

			// Relative image paths resolve against the base URL, so "images/top_bar.png" loads
			// from the assets folder's images directory.
			webView.loadDataWithBaseURL("file:///android_asset/", currentDisplayed, "text/html", "utf-8", ""); 

			break;
		case 2: // LED on/off
			previousButton.setEnabled(true);
			
			currentDisplayed =  "<html><body bgcolor=black>";

			if (isRTL)
				currentDisplayed += RTL_HTML;
			
			currentDisplayed += "<font color=lightgray>" + "<font size=4><b>"
					+ getContext().getString(R.string.tutorial_switchon1) + "<br><br></b></font>"
					+ "<center><img src=\"images/widgets.png\"></center><br>"
					+ getContext().getString(R.string.tutorial_switchon2) + "<br><br>"
					+ "<font size=2>" +getContext().getString(R.string.tutorial_switchon3) +"</font>"
					+ "<br><br><font size=4><b>"
					+  getContext().getString(R.string.tutorial_switchon4) + "</b></font><br><br>"
					+  getContext().getString(R.string.tutorial_switchon5) + "</font>";
			
			if (isRTL)
				currentDisplayed += RTL_HTML_END;
			
			currentDisplayed += "</body></html>";

			webView.loadDataWithBaseURL("file:///android_asset/", currentDisplayed, "text/html", "utf-8", ""); 

			break;
		case 3: // LED toggle button + monitored apps

			currentDisplayed = "<html><body bgcolor=black>";

			if (isRTL)
				currentDisplayed += RTL_HTML;
			
			currentDisplayed += "<font color=lightgray>"
					+ "<font size=4><b>" + getContext().getString(R.string.tutorial_toggle1)
					+ "<br><br></b></font>"
					+ "<img src=\"images/toggle.png\" style=\"float:left;margin:0 5px 0 0;\">"
					+  getContext().getString(R.string.tutorial_toggle2) + "<br><br>"
					+ "<font size=4><b>" +  getContext().getString(R.string.tutorial_toggle3) + "</b></font>"
					+ "<br><br><img src=\"images/monitored.png\" style=\"float:right;margin:5px 0 0 0;\">"
					+ "<div align=justify>" + getContext().getString(R.string.tutorial_toggle4) + "</div>" + "</font>";

			if (isRTL)
				currentDisplayed += RTL_HTML_END;
			
			currentDisplayed += "</body></html>";

			webView.loadDataWithBaseURL("file:///android_asset/", currentDisplayed, "text/html", "utf-8", ""); 

			break;
		case 4: // android version and/or icon theme
			
			currentDisplayed = "<html><body bgcolor=black>";

			if (isRTL)
				currentDisplayed += RTL_HTML;
			
			currentDisplayed += "<font color=lightgray><font size=4><b>"
					+ getContext().getString(R.string.tutorial_icons1) + "<br><br></b></font>"
					+ "<img src=\"images/icons_vs_dots.png\" style=\"float:left;margin:0 5px 0 0;\">"
					+ "<div align=justify>"+ getContext().getString(R.string.tutorial_icons2) + "</div>" + "<br><br>"
					+"<font size=4><b>" + getContext().getString(R.string.tutorial_icons3) + "</b></font>"
					+ "<br><br><img src=\"images/themes.png\" style=\"float:left;margin:0 5px 0 0;\">"
					+ "<div align=justify>" + getContext().getString(R.string.tutorial_icons4) + "</div>"
					+ "</font>";

			if (isRTL)
				currentDisplayed += RTL_HTML_END;
			
			currentDisplayed += "</body></html>";

			webView.loadDataWithBaseURL("file:///android_asset/", currentDisplayed, "text/html", "utf-8", ""); 

			break;
		case 5: // battery warning
			// Turns next back on when coming back from page 6.
			nextButton.setEnabled(true);
			
			currentDisplayed =  "<html><body bgcolor=black>";

			if (isRTL)
				currentDisplayed += RTL_HTML;
			
			currentDisplayed += "<font color=lightgray><font size=4><b>"
					+ getContext().getString(R.string.tutorial_battery1) + "<br><br></b></font>"
					+ "<center><img src=\"images/battery.png\"></center><br>"
					+  getContext().getString(R.string.tutorial_battery2) + "</font>";

			if (isRTL)
				currentDisplayed += RTL_HTML_END;
			
			currentDisplayed += "</body></html>";

			webView.loadDataWithBaseURL("file:///android_asset/", currentDisplayed, "text/html", "utf-8", ""); 

			break;
		case 6: // share problems
			// The last page disables next, so the counter can't pass `LAST_PAGE`.
			nextButton.setEnabled(false);
			
			currentDisplayed = "<html><body bgcolor=black>";

			if (isRTL)
				currentDisplayed += RTL_HTML;
			
			currentDisplayed += "<font color=lightgray>"
					+ "<font size=4><b>" + getContext().getString(R.string.tutorial_problems1)
					+ "<br><br></b></font>" 
					+ "<center><img src=\"images/questions.png\"></center><br>" 
					+ getContext().getString(R.string.tutorial_problems2) + "<br><br>" 
					+ getContext().getString(R.string.tutorial_problems3)
					+ "</font>";

			if (isRTL)
				currentDisplayed += RTL_HTML_END;
			
			currentDisplayed += "</body></html>";

			webView.loadDataWithBaseURL("file:///android_asset/", currentDisplayed, "text/html", "utf-8", ""); 

			break;
		default:
			break;
		}

	}

	/**
	 * Converts dp to pixels, rounding to the nearest pixel with +0.5. For example, density 2.0 and
	 * 300 dp give 600.5, which is cast to 600.
	 */
	private int scalePixel(float pixel) {
		// Get the screen's density scale
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		// Convert the dps to pixels, based on density scale
		return (int) (dm.density * pixel + 0.5f);
	}
}
