/*
 * Lazily builds one shared ReverseGeoCoder from four app assets on first use and wraps its results
 * in ISO3166 value objects. If construction throws IOException, the coder stays null, the next
 * call tries again, and lookups return null meanwhile.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ReverseGeoCoderWrapper {
	public static class ISO3166 {
		private String country;
		private String subdivision;
		
		ISO3166(String country, String subdivision) {
			this.country = country;
			this.subdivision = subdivision;
		}

		public String getIso3166_1() {
			return country;
		}

		public String getIso3166_2() {
			return subdivision;
		}

		@Override
		public String toString() {
			return "ISO3166 [Iso3166_1=" + country + ", Iso3166_2=" + subdivision + "]";
		}
	}

	private static ReverseGeoCoder instance = null;

	/**
	 * Returns null instead of throwing when the asset cannot be opened; only an IOException is
	 * logged.
	 */
	private static InputStream openAsset(Context ctx, String filename) {
		InputStream is = null;
		try {
			is = ctx.getAssets().open(filename);
		}catch(IOException ioe) {
			Log.e("ReverseGeoCoderWrapper", "Failed to get InputStream from file: "+filename);
		}catch(Throwable t) {
			is = null;
		}
		return is;
	}

	private static void ensureLoaded(Context ctx) {
		if (instance == null) {
			InputStream[] in = new InputStream[4];
			in[0] = openAsset(ctx, "countries.geo");
			in[1] = openAsset(ctx, "subregions.geo");
			in[2] = openAsset(ctx, "countries.map");
			in[3] = openAsset(ctx, "subregions.map");
			if (in[0] == null || in[1] == null || in[2] == null || in[3] == null) {
				Log.e("ReverseGeoCoderWrapper", "Failed to get one InputStream");
			}
			try {
				// The stream order is rearranged here because the constructor expects country
				// grid, country codes, subregion grid, subregion codes.
				instance = new ReverseGeoCoder(in[0], in[2], in[1], in[3]);
			} catch(IOException ioe) {
				Log.e("ReverseGeoCoderWrapper", "Failed to init ReverseGeoCoder");
			}
		}
	}

	public static ISO3166 getISO3166AtLocation(Context ctx, double lat, double lon) {
		ISO3166 result = null;
		ensureLoaded(ctx);
		if (instance != null) {
			ReverseGeoCoder.IsoCodeResult code = instance.getIsoCodeAtLatLong(lat, lon);
			result = new ISO3166(code.country, code.subdivision);
		}
		return result;
	}
}
