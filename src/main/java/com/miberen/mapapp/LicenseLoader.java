/*
 * Loads the bundled license.html asset as one string for display, injecting a small sans-serif
 * style sheet after the title inside the head. If reading fails it returns a fixed failure text
 * instead of null.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.AssetManager;

import com.miberen.mapapp.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class LicenseLoader {
	
	static final String readLicense(Context ctx) {
		String data = readAsset(ctx.getAssets(), "license.html");
		if (data == null) {
			data = "!failure reading license!";
		}
		return data;
	}

	
	private static String readAsset(AssetManager amgr, String name) {		

		BufferedReader reader = null;
		InputStream istream = null;
		StringBuilder sb = null;
        String data = null;
		
		try {
			sb = new StringBuilder();
			istream = amgr.open(name);
			// readLine strips line endings, so the lines are joined with none except the newline
			// ending the injected style.
			reader = new BufferedReader(new InputStreamReader(istream, "utf-8"));
			
			String line;
			boolean inHead = true;
			while ((line = reader.readLine()) != null) {
				// inHead flips before the title check, so a </title> on the same line as </head>
				// gets no style.
				if (line.contains("</head>")) {
					inHead = false;
                }
				
				sb.append(line);
				// inject a small style sheet after the title inside the head
				if (inHead && line.contains("</title>")) {
					sb.append("<style type=\"text/css\">body {font-family: sans-serif;font-size: small;}</style>\n");
                }
			}
			
			// On an IOException this assignment never runs, data stays null, and readLicense
			// substitutes its failure text.
			data = sb.toString();
			
			
		} catch (IOException e) {
			AppLog.logException(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					AppLog.logException(e);
				}
			}
		}
		
		return data;
	}
}
