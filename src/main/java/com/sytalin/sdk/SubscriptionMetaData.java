/*
 * Turns subscription metadata and app info JSON arrays into SubscriptionMetaData items and fetches
 * the files and images those items refer to, returning jdeferred promises. loadMetaData parses
 * both arrays, gives each item a category from its type or key, and can pass the result to
 * downloadAgreementFiles. That method attaches local or downloaded PDF files to agreement items.
 * fetchBitmapAssets picks an image size suffix from the display size and returns bitmaps read from
 * local files or downloads. Both download paths wrap each download with settled, so waiting for
 * all of them finishes even when some fail.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionMetaData {
	public enum Category {
		URL,
		INSTRUCTION,
		APP_FEATURES,
		APP_DESIGN,
		MEDICAL_CARD,
		AGREEMENT,
		UNKNOWN
	}
	private Category category;
	private String type;
	private String title;
	private String description;
	private String data;
	/**
	 * Set only by downloadAgreementFiles, once an agreement's PDF exists locally; otherwise it
	 * stays null.
	 */
	private File file;

	// --- Known metadata types
	
	public static final String PAYLOAD_TYPE_PDF_URI_AGREEMENT 	= "application/pdfuri,sytalin/agreement";
	public static final String PAYLOAD_TYPE_HTML_URI_AGREEMENT 	= "application/htmluri,sytalin/agreement";
	public static final String PAYLOAD_TYPE_HTML_MEDICALCARD 	= "application/html,sytalin/medicalcard";

	public static final String PAYLOAD_TYPE_PDF = "application/pdf";
	public static final String PAYLOAD_TYPE_HTML = "text/html";
	public static final String PAYLOAD_TYPE_TEXT_PLAIN = "text/plain";
	public static final String PAYLOAD_TYPE_TEXT_INSTRUCTION = "text/instruction";

	// App info types (appinfo.json)
	public static final String PAYLOAD_TYPE_APP_FEATURES = "appfeatures";
	public static final String PAYLOAD_TYPE_APP_DESIGN = "appdesign";

	SubscriptionMetaData(Category category, String type, String title, String description, String data, File file) {
		this.category = category;
		this.type = type;
		this.title = title;
		this.description = description;
		this.data = data;
		this.file = file;
	}

	/**
	 * Metadata items come before app info items, each in array order. A JSON error stops parsing
	 * that array but keeps the items already added, then logs and deletes the cached file
	 * belonging to that array.
	 */
	static Promise<SubscriptionMetaData[], Sytalin.Error, Void> loadMetaData(final Context context, boolean downloadAgreement, JSONArray metadata, JSONArray appinfo) {
		final Deferred<SubscriptionMetaData[], Sytalin.Error, Void> deferred = new DeferredObject<SubscriptionMetaData[], Sytalin.Error, Void>();
		ArrayList<SubscriptionMetaData> subscriptionMetaData = new ArrayList<SubscriptionMetaData>();

		if (metadata != null) {
			try {
				for (int i = 0; i < metadata.length(); i++) {
					JSONObject jsonObject = metadata.getJSONObject(i);
					Category category = Category.UNKNOWN;

					String type = jsonObject.getString("type");
					String metadataType = type;

					// Only the four listed types get a category, so the HTML URI agreement type
					// stays UNKNOWN. The medical card type is also rewritten to text/html, while
					// metadataType keeps the original value for the switch.
					switch(metadataType) {
						case PAYLOAD_TYPE_PDF_URI_AGREEMENT:
							category = Category.AGREEMENT;
							break;
						case PAYLOAD_TYPE_HTML_MEDICALCARD:
							category = Category.MEDICAL_CARD;
							type = PAYLOAD_TYPE_HTML;
							break;
						case PAYLOAD_TYPE_TEXT_PLAIN:
							category = Category.URL;
							break;
						case PAYLOAD_TYPE_TEXT_INSTRUCTION:
							category = Category.INSTRUCTION;
							break;
						default:
							// Any other type keeps Category.UNKNOWN
							break;
					}
					// A missing title becomes an empty string, but description and metadata are
					// required: a missing one throws JSONException and ends the loop.
					if (jsonObject.has("title"))					
						subscriptionMetaData.add(new SubscriptionMetaData(category, type, jsonObject.getString("title"), jsonObject.getString("description"), jsonObject.getString("metadata"), null));
					else 
						subscriptionMetaData.add(new SubscriptionMetaData(category, type, "", jsonObject.getString("description"), jsonObject.getString("metadata"), null));
				}
			} catch (JSONException e) {
				Log.e("SubscriptionMetaData", e.getMessage()+"\n"+Log.getStackTraceString(e));
				SytalinUtilities.getDataFile(context, "subscriptionmetadata.json").delete();
			}
		}
		if (appinfo != null) {
			try {
				for (int i = 0; i < appinfo.length(); i++) {
					JSONObject jsonObject = appinfo.getJSONObject(i);
					// Only the first key of each object is used; it becomes the type, title and
					// description, and its string value becomes the data.
					String key = jsonObject.keys().next();
					Category category = Category.UNKNOWN;
					switch (key) {
						case PAYLOAD_TYPE_APP_DESIGN:
							category = Category.APP_DESIGN;
							break;
						case PAYLOAD_TYPE_APP_FEATURES:
							category = Category.APP_FEATURES;
							break;
					}
					subscriptionMetaData.add(new SubscriptionMetaData(category, key, key, key, jsonObject.getString(key), null));
				}
			} catch (JSONException e) {
				Log.e("SubscriptionMetaData", e.getMessage() + "\n" + Log.getStackTraceString(e));
				SytalinUtilities.getDataFile(context, "appinfo.json").delete();
			}
		}
		final SubscriptionMetaData[] data = subscriptionMetaData.toArray(new SubscriptionMetaData[subscriptionMetaData.size()]);
		// With downloading on, the returned promise waits for downloadAgreementFiles; otherwise it
		// resolves at once with the parsed items.
		if (downloadAgreement) {
			downloadAgreementFiles(context, data)
				.done(new DoneCallback<SubscriptionMetaData[]>() {
					@Override
					public void onDone(SubscriptionMetaData[] subscriptionMetaData) {
						deferred.resolve(subscriptionMetaData);
				}})
				.fail(new FailCallback<Sytalin.Error>() {
					@Override
					public void onFail(Sytalin.Error error) {
						Log.e("SubscriptionMetaData", error.getMessage(context));
						deferred.reject(error);
			}});
		} else {
			deferred.resolve(data);
		}
		return deferred.promise();
	}
	
	/**
	 * Mutates the given items in place and resolves with the same array; the shown code never
	 * rejects the returned promise. Only PDF URI agreement items are handled. If a local file
	 * named by the item's data exists, it is attached at once; otherwise it is fetched and
	 * attached when the resulting file exists. In both cases the type becomes application/pdf, so
	 * a later pass skips the item because the switch matches only the URI type.
	 */
	private static Promise<SubscriptionMetaData[], Sytalin.Error, Void> downloadAgreementFiles(final Context context, final SubscriptionMetaData[] data) {
		final Deferred<SubscriptionMetaData[], Sytalin.Error, Void> deferred = new DeferredObject<SubscriptionMetaData[], Sytalin.Error, Void>();
		final DeferredManager dm = new DefaultDeferredManager();
		final ArrayList<Promise<String, Server.NetworkException, Void>> promises = new ArrayList<Promise<String, Server.NetworkException, Void>>();
		
		// Download missing files
		if (data != null && data.length > 0) {
			for (final SubscriptionMetaData metaData : data) {
				String type = metaData.getType();
				switch (type) {
				case PAYLOAD_TYPE_PDF_URI_AGREEMENT:							
					final String agreementUri = metaData.getData();
					File file = SytalinUtilities.getDataFile(context, agreementUri);
					if (file.exists()) {
						metaData.file = file;
						metaData.type = "application/pdf";
					} else {					
						// Get missing file from server
						promises.add(settled(Server.fetchAgreementImage(context, agreementUri)).done(new DoneCallback<String>() {

							@Override
							public void onDone(String filename) {
								// Store in metadata object
								if (filename != null) {
									File file = SytalinUtilities.getDataFile(context, filename);
									if (file.exists()) {
										metaData.file = file;
										metaData.type = "application/pdf";										
									}
								}
							}											
						}));
					}				
					break;
				}				
			}
		}

		// Wait for all downloads to complete
		if (promises.size() > 0) {
			// No fail handler is attached because every input is a settled promise, which only
			// ever resolves.
			dm.when(promises.toArray(new Promise[promises.size()]))
				.then(new DoneCallback<MultipleResults>() {

					@Override
					public void onDone(MultipleResults results) {
						deferred.resolve(data);					
					}
				});
		} else
			deferred.resolve(data);
		return deferred.promise();
	}	

	/**
	 * Resolves once the download ends, with null when it failed, so the downloads are all waited
	 * for: items that did not get a file keep their URI type, and images that did not load stay null.
	 */
	private static Promise<String, Server.NetworkException, Void> settled(Promise<String, Server.NetworkException, Void> promise) {
		final Deferred<String, Server.NetworkException, Void> settled = new DeferredObject<String, Server.NetworkException, Void>();
		promise.always(new AlwaysCallback<String, Server.NetworkException>() {
			@Override
			public void onAlways(Promise.State state, String resolved, Server.NetworkException rejected) {
				settled.resolve(resolved);
			}
		});
		return settled.promise();
	}

	/**
	 * Resolve requested bitmap assets. Will either be read from cache or downloaded from server
	 * @param context
	 * @param assets
	 * @return LinkedHashMap<key,value>, where value is null for bitmap that does not exist
	 */
	public static Promise<LinkedHashMap<String, Bitmap>, Sytalin.Error, Void> fetchBitmapAssets(final Context context, final String[] assets) {
		final Deferred<LinkedHashMap<String, Bitmap>, Sytalin.Error, Void> deferred = new DeferredObject<LinkedHashMap<String, Bitmap>, Sytalin.Error, Void>();
		final LinkedHashMap<String, Bitmap> bitmaps = new LinkedHashMap<String, Bitmap>();

		if (assets == null || assets.length == 0) {
			// Null or empty input rejects with INVALID_PARAMETER instead of resolving an empty
			// map.
			deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_PARAMETER));
			return deferred.promise();
		}

		// Determine suffix to use based on screen size.
		final String[] suffixes = { "@1x", "@2x", "@2x", "@2x" };
		final int[] limits = {640, 1280, 1920};		// Resolution limits for the suffixes above.
        int limitIndex;										// Loop index through the resolution limits collection.
        int limitCount = limits.length;							// Count of defined limits.
        
        // Retrieve the metrics, including height and width in pixels.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxDisplaySize = Math.round(Math.max(metrics.heightPixels, metrics.widthPixels));
        
        // Loop through the collection until the first limit not smaller than the display size is found.
        for (limitIndex = 0; limitIndex < limitCount; ++limitIndex) {
            if (maxDisplaySize <= limits[limitIndex])
	            break;
        }
        // We have the index into the suffixes collection.
		final String suffix = suffixes[limitIndex];

		final DeferredManager dm = new DefaultDeferredManager();
		final ArrayList<Promise<String, Server.NetworkException, Void>> promises = new ArrayList<Promise<String, Server.NetworkException, Void>>();
		
		if (assets != null) {
			// Add all requested assets
			for (final String name : assets) {
				// Putting null first fixes the key order to the request order and leaves null for
				// assets that never load. A later put on the same key keeps its place, and
				// duplicate names share one entry.
				bitmaps.put(name, null);			
				String filename = name + suffix + ".jpg";
				File file = SytalinUtilities.getDataFile(context, filename);
				if (file.exists()) {
					// decodeFile returns null for a file it cannot decode, so an existing but
					// unreadable file also maps to null.
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					bitmaps.put(name, bitmap);
				} else {					
					// Get missing data
					promises.add(settled(Server.fetchCobrandingImage(context, filename))
						.done(new DoneCallback<String>() {
							@Override
							public void onDone(String filename) {
								// Replace data with actual bitmap
								if (filename != null) {
									File file = SytalinUtilities.getDataFile(context, filename);
									if (file.exists()) {
										Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());								
										// Filled from the download callback, which is attached to
										// the settled promise before that promise is passed to
										// when().
										bitmaps.put(name, bitmap);
									}
								}
						}})
					);
				}
			}
		}

		// Wait for all downloads to complete
		if (promises.size() > 0) {
			dm.when(promises.toArray(new Promise[promises.size()]))
				.then(new DoneCallback<MultipleResults>() {
					@Override
					public void onDone(MultipleResults results) {
						deferred.resolve(bitmaps);						
				}});
		} else {
			// When every asset is already local, the promise resolves before this method returns.
			deferred.resolve(bitmaps);
		}
		return deferred.promise();
	}
	
	public Category getCategory() {
		return category;
	}

	public String getData() {
		return data;
	}

	public String getDescription() {
		return description;
	}
	
	public File getFile() {
		return file;
	}

	public String getTitle() {
		return title;
	}
	
	public String getType() {
		return type;
	}
	
	@Override
	public String toString() {
		return "SubscriptionMetaData [Category=" + category + ", MIME Type=" + type + ", Title=" + title + ", Description=" + description + ", Data=" + data + ", File=" + file + "]";
	}
}
