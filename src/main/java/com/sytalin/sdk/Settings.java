/*
 * Builds the three service URLs from a host-name template whose %d placeholder is filled with a
 * host number chosen per call. refreshHost replaces the template from stored preferences and
 * rebuilds the URLs. resolveHost turns a template URL into a concrete one, using a min and max
 * taken from the same preferences.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
	private static final Integer minHost = 1;
	private static final Integer maxHost = 3;
	private static String hostName = "g%d.service.example";

	/**
	 * These depend on hostName already being set, which holds because static fields initialize in
	 * textual order.
	 */
	private static String appUrlText = "https://"+hostName+"/ci_appapi.php";
	private static String regionsUrlText = "https://"+hostName+"/ci_appregionsapi.php";
	private static String rssUrlText = "https://"+hostName+"/ci_rsslocalnews.php";

	static URL appUrl, regionsUrl, rssUrl;
	static {
		try {
			appUrl = new URL(appUrlText);
			regionsUrl = new URL(regionsUrlText);
			rssUrl = new URL(rssUrlText);
		} catch (MalformedURLException e) {
			// A malformed URL here makes class initialization fail.
			throw new RuntimeException("Failed to create URL in static block");
		}
	}

	static final URL resolveHost(Context context, URL url) {
		String urlText = url.toString();
		Integer minHost = Settings.minHost;
		Integer maxHost = Settings.maxHost;

		Integer hostNumber;

		// URLs without the placeholder are returned unchanged.
		if (!urlText.contains("%d")) {
			return url;
		}

		JSONObject hostName = Preferences.getHostNameJson(context);
		try {
			// Each bound overrides its default only when present and non-empty; a value that is
			// not an int is logged and the default is kept.
			if (hostName.has("min") && hostName.getString("min").length() > 0)
				minHost = hostName.getInt("min");
		} catch (JSONException e){
			Log.e("Settings","host min not resolved");
		}

		try {
			if (hostName.has("max") && hostName.getString("max").length() > 0)
				maxHost = hostName.getInt("max");
		} catch (JSONException e){
			Log.e("Settings","host max not resolved");
		}

		Random r = new Random();
		// With the defaults min 1 and max 3, nextInt(99)+1 gives 1 to 99, modulo 3 gives 0 to 2,
		// so the host number is 1 to 3; in general it ranges from min to min+max-1.
		hostNumber = (r.nextInt(99)+1) % maxHost + minHost;

		// Locale.US keeps the formatted digits ASCII.
		String resolvedUrl = String.format(Locale.US, urlText, hostNumber);
		try {
			url = new URL(resolvedUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException("Failed to create URL in dynamic block");
		}
		return url;
	}

	static final void refreshHost(Context context) {
		String hostName = "g%d.service.example";
		JSONObject hostNameJSON = Preferences.getHostNameJson(context);
		try {
			if (hostNameJSON.has("name") && hostNameJSON.getString("name").length() > 0)
				hostName = hostNameJSON.getString("name");
		} catch (JSONException e){
			Log.e("Settings","host name not resolved");
		}
		Settings.hostName = hostName;

		try {
			appUrlText = "https://"+hostName+"/ci_appapi.php";
			regionsUrlText = "https://"+hostName+"/ci_appregionsapi.php";
			rssUrlText = "https://"+hostName+"/ci_rsslocalnews.php";
			appUrl = new URL(appUrlText);
			regionsUrl = new URL(regionsUrlText);
			rssUrl = new URL(rssUrlText);
		} catch (MalformedURLException e) {
			throw new RuntimeException("Failed to create URL in dynamic block");
		}
	}
}
