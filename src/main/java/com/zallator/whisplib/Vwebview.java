/*
 * Shows a page built from the asset template pdfviewer/index.html in a WebView placed at px,py
 * with the given size. The constructor swaps the template's THE_FILE marker for the parsed
 * sfilename. It writes the result to index.html in the app's private files directory, then loads
 * that file with JavaScript and zoom enabled.
 */
package com.zallator.whisplib;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Vwebview extends WebView {
	String Filename;

	public Vwebview(Context context) {
		super(context);
	}

	public Vwebview(final Context context, int px, int py, int width, int height, String sfilename) {
		super(context);
		Filename = sfilename;
		RelativeLayout.LayoutParams lparams;
		lparams = new RelativeLayout.LayoutParams(width, height);
		lparams.setMargins(0, 0, 0, 0);
		setX(px); setY(py);
		setLayoutParams(lparams);

		WebSettings websettings;
		websettings = getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setBuiltInZoomControls(true);
		setWebChromeClient(new WebChromeClient());

		 Uri uri= Uri.parse (sfilename);

		String uriBase=context.getFilesDir().toString();
		System.out.println(uri.toString());
		try {
			String str= getStringFromInputStream(context.getAssets().open("pdfviewer/index.html"));
			// Without the THE_FILE marker nothing is written, and loadUrl opens whatever
			// index.html the files directory already holds.
			if (str.contains("THE_FILE")) {
				String html = str.replace("THE_FILE", uri.toString());
				byte[] byteArray = html.getBytes();
				FileOutputStream fos = context.openFileOutput("index.html", Context.MODE_PRIVATE);
				fos.write(byteArray);
				fos.close();
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		loadUrl("file://"+context.getFilesDir()+"/index.html");
	}

	/**
	 * Reads the stream line by line. readLine drops line terminators, so the lines are joined with
	 * no separator. A read error returns what was read so far.
	 */
	private static String getStringFromInputStream(InputStream stream)
	{

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			br = new BufferedReader(new InputStreamReader(stream));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();
	}

}
