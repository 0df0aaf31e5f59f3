/*
 * Builds Agreement objects from a JSON array of title and filename entries, reusing stored files
 * and fetching the missing ones through Server. loadAgreements creates every agreement first and
 * starts one fetch for each missing file. Its own promise resolves with that same array once every
 * fetch has succeeded, or as soon as one fails. Each agreement's file is set either at once or by
 * its fetch callback, so getFile is only meaningful after the promise settles, and may be null
 * even then.
 */
package com.sytalin.sdk;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An agreement of the user's subscription: a title and its PDF file, fetched from the
 * agreements server when it is not stored yet.
 */
public class Agreement {
    private String title;
    private String fileName;
    private File file;

    Agreement(String title, String fileName) {
        this.title = title;
        this.fileName = fileName;
    }

    /**
     * Each entry needs "title" and "filename"; a bad entry rejects with UNKNOWN. The promise
     * resolves once every missing file was fetched; an agreement whose fetch failed has no file.
     */
    static Promise<Agreement[], Sytalin.Error, Void> loadAgreements(final Context context, JSONArray json) {
        final Deferred<Agreement[], Sytalin.Error, Void> deferred = new DeferredObject<>();
        // Sized up front so the agreements keep the order of the JSON entries.
        final Agreement[] agreements = new Agreement[json.length()];
        // Holds the raw promises of the fetches, since they are passed to when() as one array.
        final ArrayList<Promise> downloads = new ArrayList<>();
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject entry = json.getJSONObject(i);
                final Agreement agreement = new Agreement(entry.getString("title"), entry.getString("filename"));
                agreements[i] = agreement;
                // A stored data file with the same name is reused and no fetch starts.
                File file = SytalinUtilities.getDataFile(context, agreement.fileName);
                if (file.exists()) {
                    agreement.file = file;
                } else {
                    downloads.add(Server.fetchAgreementImage(context, agreement.fileName).done(new DoneCallback<String>() {
                        @Override
                        public void onDone(String filename) {
                            // Looks the file up by the name the fetch resolves with, not by
                            // agreement.fileName.
                            agreement.file = SytalinUtilities.getDataFile(context, filename);
                        }
                    }));
                }
            }
        } catch (JSONException e) {
            // One malformed entry rejects the whole load; fetches already started for earlier
            // entries still run, but their array is never delivered.
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
            return deferred.promise();
        }
        // When every file was already stored, the promise resolves at once and when() is never
        // called.
        if (downloads.isEmpty()) {
            deferred.resolve(agreements);
        } else {
            // when() fails on the first rejected fetch, so the array can resolve while other
            // fetches still run. Example: two fetches where the first fails resolve the array with
            // both files null, and the second file may be set later.
            new DefaultDeferredManager().when(downloads.toArray(new Promise[downloads.size()]))
                .then(new DoneCallback<MultipleResults>() {
                    @Override
                    public void onDone(MultipleResults results) {
                        deferred.resolve(agreements);
                    }
                })
                .fail(new FailCallback<OneReject>() {
                    @Override
                    public void onFail(OneReject reject) {
                        // A failed fetch resolves the load instead of rejecting it; that
                        // agreement's file stays null.
                        deferred.resolve(agreements);
                    }
                });
        }
        return deferred.promise();
    }

    public String getTitle() {
        return title;
    }

    public File getFile() {
        return file;
    }
}
