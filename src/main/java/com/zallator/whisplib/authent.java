/*
 * Shows the page named by the intent's urlportal extra in a JavaScript-enabled WebView that
 * replaces the activity's content, after clearing session cookies. Each time a page finishes, the
 * cookies for its URL are stored in cookies and passed to sso.checkCookies. Once checkCookies
 * accepts them, the activity finishes.
 */
package com.zallator.whisplib;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallator.whisplib.SSO.sso;

public class authent
	{

public String cookies;

public	 void startauthent(final Activity act)

{

	 Intent intent = act.getIntent();
	 String urlconnection = intent.getStringExtra("urlportal");
	System.out.println("Class Authen connection URL "+urlconnection);



final WebView webview = new WebView(act);
	WebSettings websettings;
	websettings = webview.getSettings();
	websettings.setJavaScriptEnabled(true);
	websettings.setBuiltInZoomControls(true);

webview.setWebViewClient(new WebViewClient() {


	@Override
	public void onPageFinished(WebView view, String url)
	{

		cookies = CookieManager.getInstance().getCookie(url);
		if (cookies != null)
			{
			if (sso.checkCookies(cookies))
			{
				System.out.println("All the cookies in a string: set");
				act.finish();
			}
			}


		}
});
	act.setContentView(webview);

	// Only session cookies are removed; persistent cookies stay available to the portal.
	CookieManager.getInstance().removeSessionCookies(null);

			System.out.println("avant loadurl");

				webview.loadUrl(urlconnection);
	System.out.println("apres loadurl");

		}


}
