package com.zallator.whisplib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.zallator.whisplib.SSO.sso;

/**
 * Example host: an app's Activity that drives WhispClient. The intent gives either "url" (online,
 * with TokenName/TokenValue for single sign-on) or "bbx", a .srx/.print/.bbx file of
 * whisp.Directory, and "pageinit" (offline).
 */
public class ExampleHostActivity extends Activity
{
	WhispClient wc;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);
		wc = new WhispClient(this, this);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		if (url != null && url.length() > 0) {
			if (wc.detectStartMode(this, "", url) == 1) wc.AuthMode = sso.getSsoMode1();
		} else {
			wc.bbx = intent.getStringExtra("bbx");
			wc.pageinit = intent.getIntExtra("pageinit", 0);
		}
		wc.onCreate(savedInstanceState, this, layout);
	}

	@Override
	protected void onDestroy()
	{
		wc.onDestroy();
		super.onDestroy();
	}
}
