/*
 * Wraps Sytalin web-service operations for subscription accounts, in-app receipts, user profiles,
 * two-factor codes and subscription design and feature metadata, each exposed as a static method
 * that returns a jdeferred Promise. Every public static service method of the outer class first
 * checks Sytalin.isRegistered, and some also check Sytalin.isSubscribed or local argument rules,
 * rejecting at once with an error code when a check fails. The others post a parameter map through
 * Sytalin.postCustom; their done callbacks read the nested data object and map its integer
 * returnValue to a resolution or a Sytalin.Error.Code. In those callbacks any exception becomes
 * UNKNOWN carrying the exception text, while request failures are passed through unchanged. The
 * nested classes hold parsed results, and their private static parsers turn JSON into them;
 * getDesign and getFeatures instead read subscription metadata and hand the matching entry to
 * Design.loadDesigns or Feature.parseFeatures.
 */
package com.sytalin.sdk.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.SubscriptionMetaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that contains methods for Sytalin Webservices for the Pro SDK
 */
public final class SytalinPro
{
    /**
     * The type of design
     */
    public static enum DesignType {
        /**
         * Each of the first three constants matches the exact lower-case key of an appdesign
         * element as mapped by toDesignType; TOPLOGO elements carry a JSON array of image asset
         * keys, while MODE and COBRANDING carry a single string value.
         */
        TOPLOGO,
        MODE,
        COBRANDING,
        /**
         * Unknown
         */
        UNKNOWN
    }

    /**
     * The type of design information
     */
    public static class Design {
        /**
         * Set from toDesignType on the element's first key, so it is UNKNOWN when that key matched
         * none of toplogo, mode or cobranding.
         */
        public DesignType mDesignType;
        /**
         * Replaced by the constructor argument; for TOPLOGO it holds the asset keys in the order
         * the JSON listed them, and loadDesigns fills mImages slot by slot in that same order, so
         * index 1 here pairs with index 1 there.
         */
        public String[] mDataStringArray = new String[]{};
        /**
         * Null until loadDesigns attaches bitmaps; it stays null for non-TOPLOGO designs and for
         * every design when no asset key was collected, because then the fetch is skipped
         * entirely.
         */
        public Bitmap[] mImages = null;
        /**
         * Holds the string value for MODE and COBRANDING elements and stays empty for TOPLOGO and
         * UNKNOWN ones.
         */
        public String mDataString = "";

        /**
         * Gets the type of design
         *
         * @return DesignType The type
         */
        public DesignType getType() {
            return mDesignType;
        }

        /**
         * Gets the array of data strings. For DesignType.TOPLOGO it contains the image asset keys
         *
         * @return String[] The data strings
         */
        public String[] getDataStringArray() {
            return mDataStringArray;
        }

        /**
         * Gets the array of Bitmaps for DesignType.TOPLOGO. Images that could not be fetched are null
         *
         * @return Bitmap[] The array of bitmaps, if there are any
         */
        public Bitmap[] getImages() {
            return mImages;
        }

        /**
         * Gets the DataString - holds the value for DesignType.MODE and DesignType.COBRANDING
         *
         * @return String The data string
         */
        public String getDataString() {
            return mDataString;
        }

        /**
         * Stores the given array by reference and leaves mImages null; loadDesigns later writes
         * mImages directly on the instance it created.
         */
        public Design(DesignType designType, String[] dataStringArray, String dataString) {
            mDesignType = designType;
            mDataStringArray = dataStringArray;
            mDataString = dataString;
        }

        /**
         * Parses an appdesign array in which each element is a one-key object, builds one Design
         * per element, and gathers the asset keys of all TOPLOGO elements into a single list so
         * every bitmap is fetched in one SubscriptionMetaData.fetchBitmapAssets call. The returned
         * promise resolves after the bitmaps are attached, or at once when no key was collected,
         * and rejects only when that fetch fails. A JSONException stops the loop but keeps the
         * designs already built, so a malformed third element yields a two-element result.
         */
        private static Promise<Design[], Sytalin.Error, Void> loadDesigns(final Context context, JSONArray designArray) {
            // Settled from inside the fetch callbacks or directly below, so it must be final for
            // the anonymous classes to capture it.
            final Deferred<Design[], Sytalin.Error, Void> deferred = new DeferredObject<Design[], Sytalin.Error, Void>();
            // designList keeps element order; imageAssets collects keys across all TOPLOGO
            // elements for the single fetch.
            List<Design> designList = new ArrayList<>();
            List<String> imageAssets = new ArrayList<>();

            try {
                for (int i = 0; i < designArray.length(); i++) {
                    // getJSONObject throws JSONException if an element is not an object, which
                    // ends parsing at that element through the catch below.
                    JSONObject design = designArray.getJSONObject(i);
                    // Only the first key returned by keys() decides the type; any further keys in
                    // the element play no part in choosing it.
                    String key = design.keys().next();
                    // These defaults are what an UNKNOWN element keeps: an empty array and an
                    // empty string.
                    DesignType designType = DesignType.UNKNOWN;
                    String[] dataStringArray = new String[]{};
                    String dataString = "";

                    designType = toDesignType(key);
                    if (designType == DesignType.TOPLOGO) {
                        // The value under toplogo must be a JSON array of strings; each entry is
                        // stored in this design and also appended to the shared list, so two
                        // TOPLOGO elements holding [a, b] and [c] give imageAssets [a, b, c].
                        if (design.has("toplogo")) {
                            JSONArray otArray = design.getJSONArray("toplogo");
                            dataStringArray = new String[otArray.length()];
                            for (int j = 0; j < otArray.length(); j++) {
                                dataStringArray[j] = otArray.getString(j);
                                imageAssets.add(dataStringArray[j]);
                            }
                        }
                    } else if (designType == DesignType.MODE) {
                        // Reads the value under the same key that selected MODE, so it is present
                        // whenever this branch runs.
                        dataString = design.getString("mode");
                    } else if (designType == DesignType.COBRANDING) {
                        dataString = design.getString("cobranding");
                    }

                    // toDesignType is applied to the same key again, so the stored type equals
                    // designType computed above.
                    designList.add(new Design(toDesignType(key), dataStringArray, dataString));
                }
            } catch (JSONException e) {
                // The exception is logged rather than rethrown, so the promise below still
                // resolves with whatever elements parsed before the failure.
                Log.e(ProTag, e.getMessage() + "\n" + Log.getStackTraceString(e));
            }

            //Resolve once the TOPLOGO images are fetched, or directly when there are none
            final Design[] designs = designList.toArray(new Design[designList.size()]);

            // A flat array of every TOPLOGO key in encounter order; duplicates across elements are
            // kept as listed.
            final String[] toplogoAssets = imageAssets.toArray(new String[imageAssets.size()]);

            // Only a non-empty key list triggers a network fetch; with zero keys, including when
            // the input array was empty, the designs resolve straight away with mImages left null.
            if (toplogoAssets != null && toplogoAssets.length != 0) {
                // fetchBitmapAssets yields a map from asset key to bitmap; the loop below looks
                // each design's keys up in that map, and a key missing from it leaves a null slot
                // because LinkedHashMap.get returns null for absent keys.
                SubscriptionMetaData.fetchBitmapAssets(context, toplogoAssets).done(new DoneCallback<LinkedHashMap<String, Bitmap>>() {
                    @Override
                    public void onDone(LinkedHashMap<String, Bitmap> linkedHashMap) {
                        // Walks the same Design objects that will be resolved, mutating each
                        // TOPLOGO entry in place, so the caller receives the instances that
                        // already carry their images.
                        for (Design design : designs) {
                            switch (design.getType()) {
                                case TOPLOGO:
                                    String[] dataStringArray = design.getDataStringArray();
                                    // One slot per key of this design, filled in key order: keys
                                    // [a, b] give a two-slot array holding map.get(a) then
                                    // map.get(b).
                                    Bitmap[] images = new Bitmap[dataStringArray.length];
                                    int i = 0;
                                    for (String key : dataStringArray) {
                                        images[i++] = linkedHashMap.get(key);
                                    }

                                    // Written straight to the public field because Design has no
                                    // setter for images.
                                    design.mImages = images;
                                    break;
                                // MODE, COBRANDING and UNKNOWN designs keep mImages null.
                                default:
                                    //Just leave them null as these types do not have any bitmaps
                                    break;
                            }
                        }

                        //Everything done
                        deferred.resolve(designs);
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        // The error's message is produced with the context and logged, then the
                        // same error rejects the promise, so no designs reach the caller even
                        // though the JSON itself parsed.
                        Log.e(ProTag, error.getMessage(context));
                        deferred.reject(error);
                        return;
                    }
                });
            } else {
                //We have designs, just no images - resolve
                deferred.resolve(designs);
            }

            // Returned before the fetch completes; the caller observes the outcome only through
            // done and fail callbacks on this promise.
            return deferred.promise();
        }

        /**
         * Matches the exact lower-case key, so a spelling such as TopLogo falls through the switch
         * and yields UNKNOWN; a null value would throw NullPointerException, since switching on a
         * String calls its hashCode.
         */
        private static DesignType toDesignType(String value) {
            DesignType designType = DesignType.UNKNOWN;

            switch (value) {
                case "toplogo":
                    designType = DesignType.TOPLOGO;
                    break;
                case "mode":
                    designType = DesignType.MODE;
                    break;
                case "cobranding":
                    designType = DesignType.COBRANDING;
                    break;
            }

            return designType;
        }

        /**
         * String representation of this object
         *
         * @return The string
         */
        @Override
        public String toString() {
            // Joins each asset key followed by a space, so [a, b] prints as "a b ", and marks
            // every null bitmap with "image is null " so keys whose fetch produced nothing stand
            // out in logs.
            String elements = "";

            if (mDataStringArray != null) {
                for (String element : mDataStringArray) {
                    elements += element.toString() + " ";
                }
            }

            // Stays empty when mImages is null, which distinguishes designs never given images
            // from ones whose images were all null.
            String bitmaps = "";

            if (mImages != null) {
                for (Bitmap image : mImages) {
                    if (image == null) {
                        bitmaps += "image is null ";
                    } else {
                        bitmaps += image.toString() + " ";
                    }
                }
            }

            return "Design [Design=" + mDesignType.toString() + ", DataStringArray=" + elements + ", Images=" + bitmaps + ", DataString=" + mDataString + "]";
        }
    }

    /**
     * The type of feature
     *
     */
    public static enum FeatureType {
        /**
         * Application profile
         */
        PROFILE,
        /**
         * Application settings
         */
        SETTINGS,
        /**
         * Application currency module
         */
        CURRENCY,
        /**
         * Application travelbooking module
         */
        TRAVELBOOKING,
        /**
         * Application medical information module
         */
        MEDICAL,
        /**
         * Application support
         */
        SUPPORT,
        /**
         * Application methodology
         */
        METHODOLOGY,
        /**
         * Application alerts module
         */
        ALERTS,
        /**
         * Application logout option
         */
        LOGOUT,
        /**
         * Application 2 Factor Authentication module
         */
        TWOFAC,
        /**
         * Application E-Learning module
         */
        ELEARNING,
        /**
         * Application Points of Interests module
         */
        POI,
        /**
         * Application Resources module
         */
        RESOURCES,
        /**
         * Application Chats module
         */
        CHATS,
        /**
         * Application Terms module
         */
        TERMS,
        /**
         * Application link 1
         */
        LINK1,
        /**
         * Application link 2
         */
        LINK2,
        /**
         * Application link 3
         */
        LINK3,
        /**
         * Application link 4
         */
        LINK4,
        /**
         * Application link 5
         */
        LINK5,
        /**
         * Unknown
         */
        UNKNOWN
    }

    /**
     * The feature information
     */
    public static class Feature {
        /**
         * Set from toFeatureType on the element's first key; UNKNOWN when that key is not one of
         * the names that method lists.
         */
        public FeatureType mFeature;
        /**
         * The raw string value stored under that same key, kept without interpretation.
         */
        public String mData;

        /**
         * Plain holder constructed by parseFeatures; both arguments are stored as given.
         */
        public Feature(FeatureType feature, String data) {
            mFeature = feature;
            mData = data;
        }

        /**
         * Exact lower-case match only; the key 2fac maps to TWOFAC because a Java constant name
         * cannot begin with a digit. Any unlisted key returns UNKNOWN instead of throwing, so a
         * key this code does not know still produces a Feature entry.
         */
        private static FeatureType toFeatureType(String value) {
            switch (value) {
                case "profile":
                    return FeatureType.PROFILE;
                case "settings":
                    return FeatureType.SETTINGS;
                case "currency":
                    return FeatureType.CURRENCY;
                case "travelbooking":
                    return FeatureType.TRAVELBOOKING;
                case "medical":
                    return FeatureType.MEDICAL;
                case "support":
                    return FeatureType.SUPPORT;
                case "methodology":
                    return FeatureType.METHODOLOGY;
                case "alerts":
                    return FeatureType.ALERTS;
                case "logout":
                    return FeatureType.LOGOUT;
                case "2fac":
                    return FeatureType.TWOFAC;
                case "elearning":
                    return FeatureType.ELEARNING;
                case "poi":
                    return FeatureType.POI;
                case "resources":
                    return FeatureType.RESOURCES;
                case "chats":
                    return FeatureType.CHATS;
                case "terms":
                    return FeatureType.TERMS;
                case "link1":
                    return FeatureType.LINK1;
                case "link2":
                    return FeatureType.LINK2;
                case "link3":
                    return FeatureType.LINK3;
                case "link4":
                    return FeatureType.LINK4;
                case "link5":
                    return FeatureType.LINK5;
            }

            return FeatureType.UNKNOWN;
        }

        /**
         * Turns an appfeatures array of one-key objects into Feature values in array order:
         * [{"poi":"x"},{"link1":"y"}] gives POI with data x followed by LINK1 with data y. A
         * JSONException is logged and ends the loop, returning the features parsed so far, so
         * within getFeatures only a data string that is not a JSON array at all leads to
         * rejection.
         */
        private static Feature[] parseFeatures(JSONArray featureArray) {
            List<Feature> featureList = new ArrayList<>();

            try {
                for (int i = 0; i < featureArray.length(); i++) {
                    JSONObject feature = featureArray.getJSONObject(i);
                    // The first key both selects the type and is reused below to read the value.
                    String key = feature.keys().next();
                    // getString throws JSONException if the value cannot be read as a string,
                    // which stops parsing at this element through the catch.
                    featureList.add(new Feature(toFeatureType(key), feature.getString(key)));
                }
            } catch (JSONException e) {
                Log.e(ProTag, e.getMessage() + "\n" + Log.getStackTraceString(e));
            }

            // An empty input array gives an empty, non-null result.
            return featureList.toArray(new Feature[featureList.size()]);
        }

        /**
         * String representation of this object
         *
         * @return The string
         */
        @Override
        public String toString() {
            return "Feature [Feature=" + mFeature.toString() + ", Data=" + mData.toString() + "]";
        }
    }

    /**
     * An enum type describing the type of value for the registration critera per field
     *
     */
    public static enum RegistrationCriteriaValue {
        /**
         * The field is optional
         */
        OPTIONAL,
        /**
         * The field is mandatory
         */
        MANDATORY
    }

    /**
     * The registration critera per field
     */
    public static class RegistrationCriteria {
        /**
         * The value for AccountInfo type
         */
        public RegistrationCriteriaValue mAccountInfo = RegistrationCriteriaValue.OPTIONAL;
        /**
         * The value for PhoneInfo type
         */
        public RegistrationCriteriaValue mPhoneInfo = RegistrationCriteriaValue.OPTIONAL;
        /**
         * True if the Subscription ID Is Required, false otherwise
         */
        public boolean mIsSubscriptionIDRequired;
        /**
         * True if the email must be invited, false otherwise
         */
        public boolean mIsEmailInvitationRequired;
        /**
         * True if the email must be validated, false otherwise
         */
        public boolean mIsEmailValidationRequired;


        /**
         * Plain holder filled by getRegistrationCriteria, which passes true for each boolean the
         * server omits and OPTIONAL for each criteria value it does not send.
         */
        public RegistrationCriteria(boolean isSubscriptionIDRequired, boolean isEmailInvitationRequired, boolean isEmailValidationRequired, RegistrationCriteriaValue accountInfo, RegistrationCriteriaValue phoneInfo) {
            mIsSubscriptionIDRequired = isSubscriptionIDRequired;
            mIsEmailInvitationRequired = isEmailInvitationRequired;
            mIsEmailValidationRequired = isEmailValidationRequired;
            mAccountInfo = accountInfo;
            mPhoneInfo = phoneInfo;
        }

        /**
         * Only the exact lower-case strings are recognised; anything else, including MANDATORY in
         * upper case, falls back to OPTIONAL, so a field becomes mandatory only when the server
         * sends exactly mandatory.
         */
        private static RegistrationCriteriaValue toCriteriaValue(String value) {
            switch (value) {
                case "optional":
                    return RegistrationCriteriaValue.OPTIONAL;
                case "mandatory":
                    return RegistrationCriteriaValue.MANDATORY;
            }

            return RegistrationCriteriaValue.OPTIONAL;
        }

        /**
         * String representation of this object
         *
         * @return The string
         */
        @Override
        public String toString() {
            return "RegistrationCriteria [IsSubscriptionIDRequired=" + mIsSubscriptionIDRequired + ", IsEmailInvitationRequired=" + mIsEmailInvitationRequired + ", IsEmailValidationRequired=" + mIsEmailValidationRequired + ", AccountInfo=" + mAccountInfo + ", PhoneInfo=" + mPhoneInfo + "]";
        }

    }

    /**
     * Two factor authentication code information
     */
    public static class TwoFactorCode {
        /**
         * The authentication code value. Send to user via email or mobile
         */
        public String mAuthCode;
        /**
         * Valid from
         */
        public Date mValidFrom;
        /**
         * Valid to
         */
        public Date mValidTo;

        /**
         * Creates a two factor authentication code information with the specified values
         *
         * @param authCode  Value - to be send to user via email or mobile
         * @param validFrom Valid from - Date
         * @param validTo   Valid to - Date
         */
        public TwoFactorCode(String authCode, Date validFrom, Date validTo) {
            // Stores the values as given; no check is made that validFrom precedes validTo or that
            // either date is non-null.
            this.mAuthCode = authCode;
            this.mValidFrom = validFrom;
            this.mValidTo = validTo;
        }

        /**
         * Parses authDetails, treating validFrom and validTo as seconds and multiplying by 1000 to
         * get the milliseconds Date expects, so 1000 becomes 1,000,000 ms. A missing authCode
         * gives an empty string and a missing timestamp gives Date(0), the epoch. A JSONException,
         * for example a validTo that is not numeric, is logged and rethrown so the caller's catch
         * turns it into UNKNOWN.
         */
        private TwoFactorCode(JSONObject authDetails) throws JSONException {
            try {
                mAuthCode = authDetails.has("authCode") ? authDetails.getString("authCode") : "";
                long validFrom = authDetails.has("validFrom") ? authDetails.getLong("validFrom") : 0;
                // The multiplication happens in long arithmetic, so second values in any ordinary
                // range convert without overflow.
                mValidFrom = new Date(validFrom * 1000);
                long validTo = authDetails.has("validTo") ? authDetails.getLong("validTo") : 0;
                mValidTo = new Date(validTo * 1000);
            } catch (JSONException e) {
                Log.e(ProTag, e.getMessage() + "\n" + Log.getStackTraceString(e));
                throw e;
            }
        }

        /**
         * String representation of this object
         *
         * @return The string
         */
        @Override
        public String toString() {
            // Formats both dates with Date.toString, so the output uses the device's default time
            // zone.
            return "TwoFactorCode [AuthCode=" + mAuthCode + ", ValidFrom=" + mValidFrom.toString() + ", ValidTo=" + mValidTo.toString() + "]";
        }
    }

    /**
     * User details information
     */
    public static class UserDetails implements Serializable {
        /**
         * First name
         */
        public String mFirstName;
        /**
         * Surname
         */
        public String mSurName;
        /**
         * Email
         */
        public String mEmail;
        /**
         * Phone number (Mobile)
         */
        public String mPhoneNumberMobile;
        /**
         * Adressline 1
         */
        public String mAddressLine1;
        /**
         * Adressline 2
         */
        public String mAddressLine2;
        /**
         * Adressline 3
         */
        public String mAddressLine3;
        /**
         * ZipCode
         */
        public String mZipCode;
        /**
         * City
         */
        public String mCity;
        /**
         * State
         */
        public String mState;
        /**
         * Country
         */
        public String mCountry;
        /**
         * JobTitle
         */
        public String mJobTitle;
        /**
         * Group name
         */
        public String mGroupName;
        /**
         * Department
         */
        public String mDepartment;
        /**
         * Line Manager
         */
        public String mLineManager;
        /**
         *  Passport number
         */
        public String mPassportNumber;
        /**
         * Nationality
         */
        public String mNationality;
        /**
         * Gender
         */
        public String mGender;
        /**
         * Subscription id
         */
        public String mSubscriptionId;
        /**
         *  Legacy users
         */
        public Boolean mMigrated;
        /**
         * First Name visible
         */
        public Boolean mFirstNameVisible = true;
        /**
         * Surname visible
         */
        public Boolean mSurNameVisible = true;
        /**
         * Email visible
         */
        public Boolean mEmailVisible = true;
        /**
         * Phone number (Mobile) visible
         */
        public Boolean mPhoneNumberMobileVisible = true;
        /**
         * AddressLine 1 visible
         */
        public Boolean mAddressLine1Visible = true;
        /**
         * AddressLine 2 visible
         */
        public Boolean mAddressLine2Visible = true;
        /**
         * AddressLine 3 visible
         */
        public Boolean mAddressLine3Visible = true;
        /**
         * ZipCode visible
         */
        public Boolean mZipCodeVisible = true;
        /**
         * City visible
         */
        public Boolean mCityVisible = true;
        /**
         * State visible
         */
        public Boolean mStateVisible = true;
        /**
         * Country visible
         */
        public Boolean mCountryVisible = true;
        /**
         * JobTitle visible
         */
        public Boolean mJobTitleVisible = true;
        /**
         *  Group name visible
         */
        public Boolean mGroupNameVisible = true;
        /**
         *  Department visible
         */
        public Boolean mDepartmentVisible = true;
        /**
         * Line Manager visible
         */
        public Boolean mLineManagerVisible = true;
        /**
         * Passport number visible
         */
        public Boolean mPassportNumberVisible = true;
        /**
         * Nationality visible
         */
        public Boolean mNationalityVisible = true;
        /**
         * Gender visible
         */
        public Boolean mGenderVisible = true;

        /**
         * Holds custom user fields in case of such
         */
        public JSONArray mCustomUserFields = null;

        /**
         * Fills every text field from userDetails, using an empty string whenever a key is absent,
         * so this constructor leaves no text field null. When userFieldHidden is given, each
         * listed field's hidden boolean is inverted into its visible flag, and fields without an
         * entry keep the default of true. customUserFields is kept by reference. Any
         * JSONException, such as a hidden entry that is not an object, is logged and rethrown to
         * the calling service method.
         */
        private UserDetails(JSONObject userDetails, JSONObject userFieldHidden, JSONArray customUserFields) throws JSONException {
            try {
                mFirstName = userDetails.has("FirstName") ? userDetails.getString("FirstName") : "";
                mSurName = userDetails.has("SurName") ? userDetails.getString("SurName") : "";
                mEmail = userDetails.has("Email") ? userDetails.getString("Email") : "";
                mPhoneNumberMobile = userDetails.has("PhoneNumberMobile") ? userDetails.getString("PhoneNumberMobile") : "";
                // Prefixes a plus sign when the number lacks one, so 123 becomes +123, while an
                // empty number stays empty and one already starting with + is unchanged; the
                // length check keeps charAt(0) from throwing on an empty string.
                if (mPhoneNumberMobile.length() > 0 && mPhoneNumberMobile.charAt(0) != '+')
                    mPhoneNumberMobile = "+" + mPhoneNumberMobile;
                mAddressLine1 = userDetails.has("AddressLine1") ? userDetails.getString("AddressLine1") : "";
                mAddressLine2 = userDetails.has("AddressLine2") ? userDetails.getString("AddressLine2") : "";
                mAddressLine3 = userDetails.has("AddressLine3") ? userDetails.getString("AddressLine3") : "";
                mZipCode = userDetails.has("ZipCode") ? userDetails.getString("ZipCode") : "";
                mCity = userDetails.has("City") ? userDetails.getString("City") : "";
                mState = userDetails.has("State") ? userDetails.getString("State") : "";
                mCountry = userDetails.has("Country") ? userDetails.getString("Country") : "";
                mJobTitle = userDetails.has("JobTitle") ? userDetails.getString("JobTitle") : "";
                mGroupName = userDetails.has("GroupName") ? userDetails.getString("GroupName") : "";
                mDepartment = userDetails.has("Department") ? userDetails.getString("Department") : "";
                mLineManager = userDetails.has("LineManager") ? userDetails.getString("LineManager") : "";
                mPassportNumber = userDetails.has("PassportNumber") ? userDetails.getString("PassportNumber") : "";
                mNationality = userDetails.has("Nationality") ? userDetails.getString("Nationality") : "";
                mGender = userDetails.has("Gender") ? userDetails.getString("Gender") : "";
                // The subscription id is read from the AppSubscriptionId key, the same key
                // consumerGetSubscription and getSubscriptionWithEmailInvitation read.
                mSubscriptionId = userDetails.has("AppSubscriptionId") ? userDetails.getString("AppSubscriptionId") : "";
                // Only an integer value of 1 counts as migrated; a missing key, 0 or 2 all give
                // false, and getInt throws if the value cannot be read as a number.
                mMigrated = userDetails.has("Migrated") && userDetails.getInt("Migrated") == 1;

                //Override if the hidden flags were given also
                if (userFieldHidden != null) {
                    // Every block below has the same shape: a key present in userFieldHidden must
                    // map to an object, and only that object's hidden boolean, when present,
                    // changes the flag, so {"City":{"hidden":true}} sets mCityVisible to false.
                    JSONObject field;
                    if (userFieldHidden.has("FirstName")) {
                        field = userFieldHidden.getJSONObject("FirstName");
                        if (field.has("hidden")) {
                            mFirstNameVisible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("mSurName")) {
                        field = userFieldHidden.getJSONObject("mSurName");
                        if (field.has("hidden")) {
                            mSurNameVisible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("Email")) {
                        field = userFieldHidden.getJSONObject("Email");
                        if (field.has("hidden")) {
                            mEmailVisible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("PhoneNumberMobile")) {
                        field = userFieldHidden.getJSONObject("PhoneNumberMobile");
                        if (field.has("hidden")) {
                            mPhoneNumberMobileVisible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("AddressLine1")) {
                        field = userFieldHidden.getJSONObject("AddressLine1");
                        if (field.has("hidden")) {
                            mAddressLine1Visible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("AddressLine2")) {
                        field = userFieldHidden.getJSONObject("AddressLine2");
                        if (field.has("hidden")) {
                            mAddressLine2Visible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("AddressLine3")) {
                        field = userFieldHidden.getJSONObject("AddressLine3");
                        if (field.has("hidden")) {
                            mAddressLine3Visible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("ZipCode")) {
                        field = userFieldHidden.getJSONObject("ZipCode");
                        if (field.has("hidden")) {
                            mZipCodeVisible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("City")) {
                        field = userFieldHidden.getJSONObject("City");
                        if (field.has("hidden")) {
                            mCityVisible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("State")) {
                        field = userFieldHidden.getJSONObject("State");
                        if (field.has("hidden")) {
                            mStateVisible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("Country")) {
                        field = userFieldHidden.getJSONObject("Country");
                        if (field.has("hidden")) {
                            mCountryVisible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("JobTitle")) {
                        field = userFieldHidden.getJSONObject("JobTitle");
                        if (field.has("hidden")) {
                            mJobTitleVisible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("GroupName")) {
                        field = userFieldHidden.getJSONObject("GroupName");
                        if (field.has("hidden")) {
                            mGroupNameVisible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("Department")) {
                        field = userFieldHidden.getJSONObject("Department");
                        if (field.has("hidden")) {
                            mDepartmentVisible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("LineManager")) {
                        field = userFieldHidden.getJSONObject("LineManager");
                        if (field.has("hidden")) {
                            mLineManagerVisible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("PassportNumber")) {
                        field = userFieldHidden.getJSONObject("PassportNumber");
                        if (field.has("hidden")) {
                            mPassportNumberVisible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("Nationality")) {
                        field = userFieldHidden.getJSONObject("Nationality");
                        if (field.has("hidden")) {
                            mNationalityVisible = !field.getBoolean("hidden");
                        }
                    }
                    if (userFieldHidden.has("Gender")) {
                        field = userFieldHidden.getJSONObject("Gender");
                        if (field.has("hidden")) {
                            mGenderVisible = !field.getBoolean("hidden");
                        }
                    }
                }

                // Assigned only when supplied, so mCustomUserFields stays null for details built
                // at login, and setUserDetails then skips its custom-field request.
                if (customUserFields != null) {
                    mCustomUserFields = customUserFields;
                }
            } catch (JSONException e) {
                // Rethrowing after logging lets each service method's own catch reject with
                // UNKNOWN and the exception text.
                Log.e(ProTag, e.getMessage() + "\n" + Log.getStackTraceString(e));
                throw e;
            }
        }

        /**
         * String representation of this object
         *
         * @return The string
         */
        @Override
        public String toString() {
            // Pairs each field with its visibility flag; a null mCustomUserFields prints as an
            // empty value rather than the word null.
            return "UserDetails [FirstName=" + mFirstName + " visible: " + mFirstNameVisible + ", SurName=" + mSurName + " visible: " + mSurNameVisible + ", Email=" + mEmail + " visible: " + mEmailVisible +
                    ", PhoneNumberMobile=" + mPhoneNumberMobile + " visible: " + mPhoneNumberMobileVisible + ", AddressLine1=" + mAddressLine1 + " visible: " + mAddressLine1Visible +
                    ", AddressLine2=" + mAddressLine2 + " visible: " + mAddressLine2Visible + ", AddressLine3=" + mAddressLine3 + " visible: " + mAddressLine3Visible +
                    ", ZipCode=" + mZipCode + " visible: " + mZipCodeVisible + ", City=" + mCity + " visible: " + mCityVisible + ", State=" + mState + " visible: " + mStateVisible +
                    ", Country=" + mCountry + " visible: " + mCountryVisible + ", JobTitle=" + mJobTitle + " visible: " + mJobTitleVisible +
                    ", GroupName=" + mGroupName + " visible: " + mGroupNameVisible + ", Department=" + mDepartment + " visible: " + mDepartmentVisible +
                    ", LineManager=" + mLineManager + " visible: " + mLineManagerVisible + ", PassportNumber=" + mPassportNumber + " visible: " + mPassportNumberVisible +
                    ", Nationality=" + mNationality + " visible: " + mNationalityVisible + ", Gender=" + mGender + " visible: " + mGenderVisible +
                    ", SubscriptionId=" + mSubscriptionId + ", Migrated=" + mMigrated + ", CustomUserFields=" + (mCustomUserFields != null ? mCustomUserFields.toString() : "") + "]";
        }
    }

    /**
     * Log tag used by every error log in this class and in its nested parsers.
     */
    private static final String ProTag = "SytalinPro";

    /**
     * Updates information to Sytalin service about an in-app Billing purchase
     *
     * @param context Application or Activity context
     * @param purchaseData The purchase data
     * @param signature The receipt signature
     * @return Promise Call done for true when the receipt was added, fail for other cases,
     * always Error code as reason
     */
    public static Promise<Boolean, Sytalin.Error, Void> consumerAddReceipt(final Context context, String purchaseData, String signature) {
        // Created before the guards so that both the early rejections and the asynchronous
        // callbacks settle the same promise.
        final Deferred<Boolean, Sytalin.Error, Void> deferred = new DeferredObject<Boolean, Sytalin.Error, Void>();

        // A rejection made before the promise is returned still reaches the caller, because
        // jdeferred runs fail callbacks attached to an already rejected promise immediately.
        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        }

        // Purchase data and signature are forwarded exactly as given, with no local check for null
        // or empty values.
        Map<String, String> params = new HashMap<String, String>();
        params.put("purchaseData", purchaseData);
        params.put("signature", signature);

        // The reply's data object must hold returnValue and, when that is 0, a boolean addedOk.
        Sytalin.postCustom(context, "GWSAddReceipt", params).done(new DoneCallback<JSONObject>() {
            public void onDone(JSONObject jsonResult) {
                try {
                    JSONObject response = jsonResult.getJSONObject("data");

                    // A returnValue of 0 alone is not success: addedOk must also be true. Both a
                    // false addedOk and any non-zero returnValue reject with the same UNKNOWN
                    // code, so the caller cannot tell them apart.
                    Integer returnValue = response.getInt("returnValue");
                    if (returnValue == 0) {
                        // Resolution therefore always carries true; false never reaches a done
                        // callback.
                        final boolean addedOk = response.getBoolean("addedOk");
                        if (addedOk) {
                            deferred.resolve(addedOk);
                        } else {
                            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                        }
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            // Errors from the request itself are forwarded unchanged, so their codes come from
            // Sytalin rather than from this returnValue mapping.
            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Gets the amount of days left on current subscription
     *
     *
     * @param context Application or Activity context
     * @return Promise Call done for int result, fail for other cases,
     * always Error code as reason
     */
    public static Promise<Integer, Sytalin.Error, Void> consumerGetDaysLeft(final Context context) {
        final Deferred<Integer, Sytalin.Error, Void> deferred = new DeferredObject<Integer, Sytalin.Error, Void>();

        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        }

        // An empty map is sent rather than null, unlike getLatest2FactorAuthentication, which
        // passes null.
        Map<String, String> params = new HashMap<String, String>();

        Sytalin.postCustom(context, "GWSGetDaysLeft", params).done(new DoneCallback<JSONObject>() {
            public void onDone(JSONObject jsonResult) {
                try {
                    JSONObject response = jsonResult.getJSONObject("data");

                    Integer returnValue = response.getInt("returnValue");
                    if (returnValue == 0) {
                        // The count is resolved as read, with no range check, so 0 or a negative
                        // number reaches the caller unchanged.
                        int daysLeft = response.getInt("daysLeft");
                        deferred.resolve(daysLeft);
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Returns the developer payload for the specified product
     *
     * @param context Application or Activity context
     * @param productIdentifier The product identifier
     * @return Promise Call done for the (String) received developer payload for the specified product, fail for other cases,
     * always Error code as reason
     */
    public static Promise<String, Sytalin.Error, Void> consumerGetDeveloperPayload(final Context context, String productIdentifier) {
        final Deferred<String, Sytalin.Error, Void> deferred = new DeferredObject<String, Sytalin.Error, Void>();

        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        }

        Map<String, String> params = new HashMap<String, String>();
        // The identifier is sent as given; a null or empty identifier is not rejected locally.
        params.put("productIdentifier", productIdentifier);

        Sytalin.postCustom(context, "GWSGetDeveloperPayload", params).done(new DoneCallback<JSONObject>() {
            public void onDone(JSONObject jsonResult) {
                try {
                    // returnValue is read from the data object, while the payload below is read
                    // from the top-level result object alongside data.
                    Integer returnValue = jsonResult.getJSONObject("data").getInt("returnValue");
                    if (returnValue == 0) {
                        String developerPayload = jsonResult.getString("developerPayload");
                        deferred.resolve(developerPayload);
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Gets all purchase items for a platform (i.e android)
     *
     *
     * @param context Application or Activity context
     * @return Promise Call done for the received list of purchase items for the platform "android" and reseller branding id "CONSUMERAPP", fail for other cases,
     * always Error code as reason
     */
    public static Promise<JSONArray, Sytalin.Error, Void> consumerGetPurchaseItems(final Context context) {
        final Deferred<JSONArray, Sytalin.Error, Void> deferred = new DeferredObject<JSONArray, Sytalin.Error, Void>();

        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        }

        Map<String, String> params = new HashMap<String, String>();
        // Platform and reseller branding are fixed here, so every call requests the android items
        // for CONSUMERAPP regardless of the caller.
        params.put("platform", "android");
        params.put("resellerBrandingId", "CONSUMERAPP");

        Sytalin.postCustom(context, "GWSGetPurchaseItems", params).done(new DoneCallback<JSONObject>() {
            public void onDone(JSONObject jsonResult) {
                try {
                    JSONObject response = jsonResult.getJSONObject("data");

                    Integer returnValue = response.getInt("returnValue");
                    if (returnValue == 0) {
                        // The array is resolved as received, without parsing or validating its
                        // items; a missing purchaseItems key ends in the catch as UNKNOWN.
                        JSONArray purchaseItems = response.getJSONArray("purchaseItems");
                        deferred.resolve(purchaseItems);
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Gets the stored Subscription Id
     *
     *
     * @param context Application or Activity context
     * @return Promise Call done for the String result, fail for other cases,
     * fail always Error code as reason
     */
    public static Promise<String, Sytalin.Error, Void> consumerGetSubscription(final Context context) {
        final Deferred<String, Sytalin.Error, Void> deferred = new DeferredObject<String, Sytalin.Error, Void>();

        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        }

        Map<String, String> params = new HashMap<String, String>();

        Sytalin.postCustom(context, "GWSGetConsumerSubscription", params).done(new DoneCallback<JSONObject>() {
            public void onDone(JSONObject jsonResult) {
                try {
                    JSONObject response = jsonResult.getJSONObject("data");

                    Integer returnValue = response.getInt("returnValue");
                    if (returnValue == 0) {
                        // getString throws when AppSubscriptionId is absent, which the catch
                        // converts to UNKNOWN rather than resolving with an empty id.
                        deferred.resolve(response.getString("AppSubscriptionId"));
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Creates a subscription account
     *
     *
     * @param context Application or Activity context
     * @param email The email address that will serve as user's username on current subscription
     * @param password The password that will be used along with the email address on current subscription, at least 8 characters
     * @param groupId The group identifier to assign the user
     * @param languageId The language id of the language to use
     * @return Void Call done for no result, fail for other cases,
     * always Error code as reason
     */
    public static Promise<Void, Sytalin.Error, Void> createSubscriptionAccount(final Context context, String email, String password, final String groupId, final String languageId) {
        // Unlike getDesign and the user-detail calls, only registration is required here, not an
        // existing subscription.
        final Deferred<Void, Sytalin.Error, Void> deferred = new DeferredObject<Void, Sytalin.Error, Void>();

        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        } else if (email == null || email.isEmpty()) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_EMAIL));
            return deferred.promise();
        } else if (password == null || password.isEmpty() || password.length() < 8){
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_PASSWORD));
            return deferred.promise();
        }

        Map<String, String> params = new HashMap<String, String>();
        // groupId and languageId are sent as given, null included, since HashMap accepts null
        // values; only email and password are checked.
        params.put("groupid", groupId);
        params.put("email", email);
        params.put("accountpassword", password);
        params.put("languageId", languageId);

        Sytalin.postCustom(context, "GWSCreateSubscriptionAccount", params).done(new DoneCallback<JSONObject>() {
            public void onDone(JSONObject jsonResult) {
                try {
                    // Server codes 1 to 4 map to distinct errors below; validForAccountCreation
                    // uses the same mapping for 1 to 4 and adds 5, so a change to one list may
                    // need the other.
                    Integer returnValue = jsonResult.getJSONObject("data").getInt("returnValue");
                    if (returnValue == 0) {
                        // The Void promise resolves with null; success carries no payload.
                        deferred.resolve(null);
                    } else if (returnValue == 1) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_EMAIL));
                    } else if (returnValue == 2) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_PASSWORD));
                    } else if (returnValue == 3) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.EMAIL_ALREADY_IN_USE));
                    } else if (returnValue == 4) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_EMAIL_ADRESS_OR_DOMAIN));
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Gets the information about the user subscription design (if available) and fetches the top logo images needed for the design.
     *
     *
     * @param context Application or Activity context
     * @return Promise Call done for Design array, if no subscription-meta data for design there will be an empty array - fail for other cases (not subscribed etc),
     * always Error code as reason
     */
    public static Promise<Design[], Sytalin.Error, Void> getDesign(final Context context) {
        final Deferred<Design[], Sytalin.Error, Void> deferred = new DeferredObject<Design[], Sytalin.Error, Void>();

        // Registration is checked before subscription, so an unregistered device gets
        // NOT_REGISTERED even when it also has no subscription.
        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        } else if (!Sytalin.isSubscribed(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        //We first get all the raw subscription meta data
        Sytalin.getSubscriptionMetaData(context, false).done(new DoneCallback<SubscriptionMetaData[]>() {
            @Override
            public void onDone(final SubscriptionMetaData[] subscriptionMetaDatas) {
                // Records whether any appdesign entry was seen; when none is, the method resolves
                // with an empty array instead of failing.
                Boolean designAvailable = false;
                for (SubscriptionMetaData metaData : subscriptionMetaDatas) {
                    // Only entries whose type string is exactly appdesign are parsed; every other
                    // metadata type is skipped.
                    if (metaData.getType().equals("appdesign")) {

                        designAvailable = true;
                        try {
                            // The entry's data must be a JSON array string; if the string does not
                            // parse, the catch below rejects with UNKNOWN, while faults inside
                            // individual elements are absorbed by loadDesigns. The outer deferred
                            // settles from loadDesigns's promise, which may happen after this
                            // callback has returned when images must be fetched.
                            Design.loadDesigns(context, new JSONArray(metaData.getData())).done(new DoneCallback<Design[]>() {
                                @Override
                                public void onDone(Design[] designs) {
                                    //All done and resolved !
                                    deferred.resolve(designs);
                                    return;
                                }
                            }).fail(new FailCallback<Sytalin.Error>() {
                                @Override
                                public void onFail(Sytalin.Error error) {
                                    // A failed bitmap fetch surfaces as the fetch's own error, not
                                    // as UNKNOWN.
                                    deferred.reject(error);
                                }
                            });

                        } catch (final Exception ex) {
                            // Reached when the metadata string is not a JSON array, or when
                            // loadDesigns throws synchronously.
                            Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                            // Returning stops the scan, so later metadata entries are not examined
                            // after a rejection.
                            return;
                        }
                    }
                }

                // Only the no-design case resolves here; when a design was found, resolution comes
                // from loadDesigns's callback instead.
                if (!designAvailable) {
                    //No design
                    deferred.resolve(new Design[]{});
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Gets the information about the user subscription feature options (if any are available)
     *
     *
     * @param context Application or Activity context
     * @return Promise Call done for Feature array, if no subscription feature-options available there will be an empty array - fail for other cases (not subscribed etc),
     * always Error code as reason
     */
    public static Promise<Feature[], Sytalin.Error, Void> getFeatures(final Context context) {
        final Deferred<Feature[], Sytalin.Error, Void> deferred = new DeferredObject<Feature[], Sytalin.Error, Void>();

        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        } else if (!Sytalin.isSubscribed(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        //We first get all the raw subscription meta data
        Sytalin.getSubscriptionMetaData(context, false).done(new DoneCallback<SubscriptionMetaData[]>() {
            @Override
            public void onDone(SubscriptionMetaData[] subscriptionMetaDatas) {
                // Starts empty so that a subscription without appfeatures metadata resolves with
                // no features; if several appfeatures entries exist, each one parsed replaces the
                // previous result, so the last one wins.
                Feature[] features = new Feature[]{};
                for (SubscriptionMetaData metaData : subscriptionMetaDatas) {
                    if (metaData.getType().equals("appfeatures")) {
                        try {
                            // A data string that is not a JSON array makes the JSONArray
                            // constructor throw, landing in the catch below.
                            features = Feature.parseFeatures(new JSONArray(metaData.getData()));
                        } catch (final Exception ex) {
                            Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                            // Returning prevents the resolve after the loop from running on an
                            // already rejected promise.
                            return;
                        }
                    }
                }

                //All done and resolved !
                deferred.resolve(features);
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Gets the information for the latest two factor authentication code
     *
     *
     * @param context Application or Activity context
     * @return Promise Call done for TwoFactorCode object, fail for other cases (not subscribed etc),
     * always Error code as reason
     */
    public static Promise<TwoFactorCode, Sytalin.Error, Void> getLatest2FactorAuthentication(final Context context) {
        final Deferred<TwoFactorCode, Sytalin.Error, Void> deferred = new DeferredObject<TwoFactorCode, Sytalin.Error, Void>();

        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        } else if (!Sytalin.isSubscribed(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        // No parameters are sent; when returnValue is 0, the reply's data.authDetails object
        // becomes the resolved TwoFactorCode.
        Sytalin.postCustom(context, "GWSGetLatestValid2FACode", null).done(new DoneCallback<JSONObject>() {
            public void onDone(JSONObject jsonResult) {

                try {
                    JSONObject response = jsonResult.getJSONObject("data");

                    Integer returnValue = response.getInt("returnValue");
                    if (returnValue == 0) {
                        JSONObject authDetails = response.getJSONObject("authDetails");
                        // The JSON constructor may rethrow JSONException, which the catch below
                        // turns into UNKNOWN.
                        deferred.resolve(new TwoFactorCode(authDetails));
                    } else if (returnValue == 1 || returnValue == 2) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_CREDENTIALS));
                    } else if (returnValue == 3) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NO_CONTENT_AVAILABLE));
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (final Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Gets the registration criteria
     *
     *
     * @param context Application or Activity context
     * @return Promise Call done for RegistrationCriteria object, fail for other cases,
     * always Error code as reason
     */
    public static Promise<RegistrationCriteria, Sytalin.Error, Void> getRegistrationCriteria(Context context) {
        final Deferred<RegistrationCriteria, Sytalin.Error, Void> deferred = new DeferredObject<RegistrationCriteria, Sytalin.Error, Void>();

        // Only registration is checked here, not subscription.
        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        }

        // No returnValue is examined: any reply that has a data object resolves, with every
        // missing field taking its default.
        Sytalin.postCustom(context, "GWSGetRegistrationCriteria", null).done(new DoneCallback<JSONObject>() {
            public void onDone(JSONObject jsonResult) {
                try {
                    JSONObject response = jsonResult.getJSONObject("data");

                    //True if we do not get the IsSubscriptionIDRequired - that is equivalent to that the subscription id is required
                    boolean isSubscriptionIDRequired = !response.has("isSubscriptionIDRequired") || response.getInt("isSubscriptionIDRequired") == 1;
                    // As with the subscription-id flag above, an absent key means required; a
                    // present value counts as required only when it equals 1, so 0 or 2 give
                    // false.
                    boolean isEmailInvitationRequired = !response.has("isEmailInvitationRequired") || response.getInt("isEmailInvitationRequired") == 1;
                    boolean isEmailValidationRequired = !response.has("isEmailValidationRequired") || response.getInt("isEmailValidationRequired") == 1;

                    // Both criteria stay OPTIONAL unless the additional criteria array names them.
                    RegistrationCriteriaValue accountInfo = RegistrationCriteriaValue.OPTIONAL;
                    RegistrationCriteriaValue phoneinfo = RegistrationCriteriaValue.OPTIONAL;

                    // Reads data.additionalRegistrationCriteria.regcriteria, an array of one-key
                    // objects such as {"accountinfo":"mandatory"}; each key other than accountinfo
                    // or phoneinfo is ignored, and a later entry with the same key overrides an
                    // earlier one.
                    if (response.has("additionalRegistrationCriteria")) {
                        JSONObject registrationCritera = response.getJSONObject("additionalRegistrationCriteria");
                        if (registrationCritera.has("regcriteria")) {
                            JSONArray criteriaArray = registrationCritera.getJSONArray("regcriteria");
                            for (int i = 0; i < criteriaArray.length(); i++) {
                                JSONObject criteria = criteriaArray.getJSONObject(i);
                                // Only the first key of each criteria object is examined.
                                String key = criteria.keys().next();
                                if (key.equals("accountinfo")) {
                                    accountInfo = RegistrationCriteria.toCriteriaValue(criteria.getString(key));
                                } else if (key.equals("phoneinfo")) {
                                    phoneinfo = RegistrationCriteria.toCriteriaValue(criteria.getString(key));
                                }
                            }
                        }
                    }

                    deferred.resolve(new RegistrationCriteria(isSubscriptionIDRequired, isEmailInvitationRequired, isEmailValidationRequired, accountInfo, phoneinfo));
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            @Override
            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Gets the single sign on/auto-login url for connecting to Subscription.
     *
     *
     * @param context Application or Activity context
     * @param ssoKey The single sign on key - may be null, but not empty
     * @return String Call done for Automatic login URL string, fail for other cases,
     * always Error code as reason
     */
    public static Promise<String, Sytalin.Error, Void> getSingleSignOnUrl(Context context, String ssoKey) {

        final Deferred<String, Sytalin.Error, Void> deferred = new DeferredObject<String, Sytalin.Error, Void>();

        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        } else if (ssoKey != null && ssoKey.length() == 0) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_EMAIL));
            return deferred.promise();
        }

        Map<String, String> params = new HashMap<String, String>();
        // The single sign-on key travels under the parameter name email.
        params.put("email", ssoKey);

        Sytalin.postCustom(context, "GWSGetSingleSignOnURL", params).done(new DoneCallback<JSONObject>() {

            public void onDone(JSONObject jsonResult) {
                try {

                    JSONObject response = jsonResult.getJSONObject("data");

                    Integer returnValue = response.getInt("returnValue");
                    if (returnValue == 0) {
                        // The URL is read from data under SingleSignOnURL and resolved without any
                        // check of its form.
                        String url = response.getString("SingleSignOnURL");
                        deferred.resolve(url);
                    } else if (returnValue == 1) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_CREDENTIALS));
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Gets the subscription for the specified email address by email invitation.
     *
     *
     * @param context Application or Activity context
     * @param email The email address of the invitation
     * @return String Call done for the subscription id received via email invite, fail for other cases,
     * always Error code as reason
     */
    public static Promise<String, Sytalin.Error, Void> getSubscriptionWithEmailInvitation(Context context, String email) {
        final Deferred<String, Sytalin.Error, Void> deferred = new DeferredObject<String, Sytalin.Error, Void>();

        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        } else if (email == null || email.isEmpty()) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_EMAIL));
            return deferred.promise();
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);

        Sytalin.postCustom(context, "GWSGetSubscriptionWithEmailInvitation", params).done(new DoneCallback<JSONObject>() {

            public void onDone(JSONObject jsonResult) {
                try {
                    JSONObject response = jsonResult.getJSONObject("data");

                    Integer returnValue = response.getInt("returnValue");
                    if (returnValue == 0) {
                        String subscriptionId = response.getString("AppSubscriptionId");
                        deferred.resolve(subscriptionId);
                    } else if (returnValue == 1) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_EMAIL));
                    } else if (returnValue == 2) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_CREDENTIALS));
                    } else if (returnValue == 3) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_CREDENTIALS));
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Gets the current user details information from the user's subscription
     *
     *
     * @param context Application or Activity context
     * @return UserDetails Call done for UserDetails object, fail for other cases ( or no userdetails),
     * always Error code as reason
     */
    public static Promise<UserDetails, Sytalin.Error, Void> getUserDetails(final Context context) {
        final Deferred<UserDetails, Sytalin.Error, Void> deferred = new DeferredObject<UserDetails, Sytalin.Error, Void>();

        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        } else if (!Sytalin.isSubscribed(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        }

        // Two requests run in sequence: GWSGetUserDetails first, then GWSGetCustomUserDetails only
        // when the first returned 0. The UserDetails is built only after both succeed, so in the
        // success case the outer deferred settles inside the inner callback.
        Sytalin.postCustom(context, "GWSGetUserDetails", null).done(new DoneCallback<JSONObject>() {

            public void onDone(JSONObject jsonResult) {
                try {
                    JSONObject response = jsonResult.getJSONObject("data");

                    Integer returnValue = response.getInt("returnValue");
                    if (returnValue == 0) {
                        // Held as a final local so the inner callback can combine it with the
                        // custom-details reply.
                        final JSONObject userDetails = response.getJSONObject("userDetails");

                        Sytalin.postCustom(context, "GWSGetCustomUserDetails", null).done(new DoneCallback<JSONObject>() {

                            public void onDone(JSONObject jsonResult) {
                                try {
                                    // This response and returnValue shadow the outer ones and
                                    // refer only to the custom-details reply.
                                    JSONObject response = jsonResult.getJSONObject("data");

                                    Integer returnValue = response.getInt("returnValue");
                                    if (returnValue == 0) {
                                        // Both keys are read with getJSONObject and getJSONArray,
                                        // so if either is missing the inner catch rejects with
                                        // UNKNOWN even though the base details loaded.
                                        JSONObject updateLegacyUserFields = response.getJSONObject("updateLegacyUserFields");
                                        JSONArray customUserFields = response.getJSONArray("customUserFields");

                                        // updateLegacyUserFields serves as the hidden-flag source,
                                        // so its entries set the visible flags of the resulting
                                        // details.
                                        UserDetails details = new UserDetails(userDetails, updateLegacyUserFields, customUserFields);
                                        deferred.resolve(details);
                                    } else if (returnValue == 1) {
                                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_CREDENTIALS));
                                    } else {
                                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                                    }
                                } catch (Exception ex) {
                                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                                }
                            }
                        }).fail(new FailCallback<Sytalin.Error>() {
                            public void onFail(Sytalin.Error error) {
                                deferred.reject(error);
                            }
                        });
                    } else if (returnValue == 1) {
                        // This mapping applies to the first request only; the inner request maps
                        // its own codes independently.
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_CREDENTIALS));
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Does a login with email and password
     *
     *
     * @param context Application or Activity context
     * @param email The email address that will serve as user's username on current subscription
     * @param password The password that will be used along with the email address on current subscription
     * @return UserDetails Call done for UserDetails object, fail for other cases,
     * always Error code as reason
     */
    public static Promise<UserDetails, Sytalin.Error, Void> loginWithEmailAndPassword(Context context, String email, String password) {

        final Deferred<UserDetails, Sytalin.Error, Void> deferred = new DeferredObject<UserDetails, Sytalin.Error, Void>();

        // Unlike account creation, no minimum length is enforced here; any non-null, non-empty
        // password is sent.
        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        } else if (email == null || email.isEmpty()) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_EMAIL));
            return deferred.promise();
        } else if (password == null || password.isEmpty()){
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_PASSWORD));
            return deferred.promise();
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("accountpassword", password);

        Sytalin.postCustom(context, "GWSLoginWithEmailAndPassword", params).done(new DoneCallback<JSONObject>() {

            public void onDone(JSONObject jsonResult) {
                try {
                    JSONObject response = jsonResult.getJSONObject("data");

                    Integer returnValue = response.getInt("returnValue");
                    if (returnValue == 0) {
                        JSONObject userDetails = response.getJSONObject("userDetails");
                        // Built with no hidden flags and no custom fields, so every visible flag
                        // stays true and mCustomUserFields stays null.
                        UserDetails details = new UserDetails(userDetails, null, null);
                        deferred.resolve(details);
                    } else if (returnValue == 1) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_CREDENTIALS));
                    } else if (returnValue == 2) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.EMAIL_NOT_VERIFIED));
                    } else if (returnValue == 3) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_EMAIL));
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Requests a reset of the password for the user with the specified email.
     *
     *
     * @param context Application or Activity context
     * @param email The email address of the user
     * @return Void Call done for no result, fail for other cases,
     * always Error code as reason
     */
    public static Promise<Void, Sytalin.Error, Void> requestResetPassword(Context context, String email) {
        final Deferred<Void, Sytalin.Error, Void> deferred = new DeferredObject<Void, Sytalin.Error, Void>();

        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        } else if (email == null || email.isEmpty()) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_EMAIL));
            return deferred.promise();
        }

        Map<String, String> params = new HashMap<String, String>();
        // Only the email is sent; no check is made that it belongs to an account, which the server
        // reports as code 1.
        params.put("email", email);

        Sytalin.postCustom(context, "GWSRequestResetPassword", params).done(new DoneCallback<JSONObject>() {

            public void onDone(JSONObject jsonResult) {
                try {
                    JSONObject response = jsonResult.getJSONObject("data");

                    Integer returnValue = response.getInt("returnValue");
                    // Resolution carries null; the caller gets no confirmation detail beyond
                    // success.
                    if (returnValue == 0) {
                        deferred.resolve(null);
                    } else if (returnValue == 1) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_EMAIL));
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * If flag=True we will send a new validation email to the specified email address.<br/><br/>
     * If flag=False we will check if the user has validated the email.
     *
     *
     * @param context Application or Activity context
     * @param email The email address to validate
     * @param flag True to send a new validation email, false to check validation
     * @return Void Call done for no result, fail for other cases (e.g. not validated),
     * always Error code as reason
     */
    public static Promise<Void, Sytalin.Error, Void> resendOrCheckValidatedEmail(Context context, String email, Boolean flag) {
        final Deferred<Void, Sytalin.Error, Void> deferred = new DeferredObject<Void, Sytalin.Error, Void>();

        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        } else if (email == null || email.isEmpty()) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_EMAIL));
            return deferred.promise();
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        // flag is unboxed here, so a null Boolean throws NullPointerException before any request
        // is made; true sends 1 and false sends 0.
        params.put("resend", flag ? "1" : "0");

        Sytalin.postCustom(context, "GWSResendOrCheckValidatedEmail", params).done(new DoneCallback<JSONObject>() {

            public void onDone(JSONObject jsonResult) {
                try {
                    JSONObject response = jsonResult.getJSONObject("data");

                    Integer returnValue = response.getInt("returnValue");
                    // For a check, a 0 resolves and code 2 rejects with EMAIL_NOT_VERIFIED, so the
                    // same promise signals either outcome depending on flag.
                    if (returnValue == 0) {
                        deferred.resolve(null);
                    } else if (returnValue == 1) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_EMAIL));
                    } else if (returnValue == 2) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.EMAIL_NOT_VERIFIED));
                    } else if (returnValue == 3) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_CREDENTIALS));
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Updates the current user details information on the user's subscription
     *
     *
     * @param context Application or Activity context
     * @param userDetails The UserDetails object containing the values to update
     * @return Void Call done for no result, fail for other cases,
     * always Error code as reason
     */
    public static Promise<Void, Sytalin.Error, Void> setUserDetails(final Context context, final UserDetails userDetails) {
        final Deferred<Void, Sytalin.Error, Void> deferred = new DeferredObject<Void, Sytalin.Error, Void>();

        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        } else if (!Sytalin.isSubscribed(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        } else if (userDetails.mFirstName == null || userDetails.mSurName == null || userDetails.mPhoneNumberMobile == null ||
                userDetails.mAddressLine1 == null || userDetails.mAddressLine2 == null || userDetails.mAddressLine3 == null ||
                userDetails.mZipCode == null || userDetails.mCity == null || userDetails.mState == null || userDetails.mCountry == null ||
                userDetails.mJobTitle == null || userDetails.mGroupName == null || userDetails.mDepartment == null ||
                userDetails.mLineManager == null || userDetails.mPassportNumber == null || userDetails.mNationality == null || userDetails.mGender == null) {
            // Every profile text field except mEmail must be non-null; a UserDetails built by this
            // class's constructor passes, because that constructor replaces absent fields with
            // empty strings. mEmail is neither checked nor sent.
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_PARAMETER));
            return deferred.promise();
        }

        // A non-empty number is normalised through Sytalin.getValidPhoneNumber, and an empty
        // result rejects with INVALID_PARAMETER before any request; an empty stored number skips
        // normalisation and is sent empty.
        String phoneNumberMobile = userDetails.mPhoneNumberMobile;
        if (phoneNumberMobile.length() > 0) {
            phoneNumberMobile = Sytalin.getValidPhoneNumber(phoneNumberMobile);
            if (phoneNumberMobile.length() == 0) {
                deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_PARAMETER));
                return deferred.promise();
            }
        }

        // Parameter names are lower case, and the normalised number replaces the stored one only
        // in this map, so userDetails itself is not modified.
        Map<String, String> params = new HashMap<String, String>();
        params.put("firstname", userDetails.mFirstName);
        params.put("surname", userDetails.mSurName);
        params.put("phonenumbermobile", phoneNumberMobile);
        params.put("addressline1", userDetails.mAddressLine1);
        params.put("addressline2", userDetails.mAddressLine2);
        params.put("addressline3", userDetails.mAddressLine3);
        params.put("zipcode", userDetails.mZipCode);
        params.put("city", userDetails.mCity);
        params.put("state", userDetails.mState);
        params.put("country", userDetails.mCountry);
        params.put("jobtitle", userDetails.mJobTitle);
        params.put("groupname", userDetails.mGroupName);
        params.put("department", userDetails.mDepartment);
        params.put("linemanager", userDetails.mLineManager);
        params.put("passportnumber", userDetails.mPassportNumber);
        params.put("nationality", userDetails.mNationality);
        params.put("gender", userDetails.mGender);

        Sytalin.postCustom(context, "GWSSetUserDetails", params).done(new DoneCallback<JSONObject>() {

            public void onDone(JSONObject jsonResult) {
                try {
                    JSONObject response = jsonResult.getJSONObject("data");

                    Integer returnValue = response.getInt("returnValue");
                    if (returnValue == 0) {
                        // This map shadows the outer params and carries only the custom fields for
                        // the second request.
                        Map<String, String> params = new HashMap<String, String>();
                        // Custom fields go in a second request only after the base update returned
                        // 0; when mCustomUserFields is null the method resolves at once, so
                        // details built at login update only the base fields.
                        JSONArray array = userDetails.mCustomUserFields;
                        if (array == null) {
                            deferred.resolve(null);
                            return;
                        }
                        // The whole array is serialised with toString into one parameter value.
                        params.put("customUserFields", array.toString());

                        Sytalin.postCustom(context, "GWSSetCustomUserDetails", params).done(new DoneCallback<JSONObject>() {

                            public void onDone(JSONObject jsonResult) {
                                try {
                                    Integer returnValue = jsonResult.getJSONObject("data").getInt("returnValue");
                                    if (returnValue == 0) {
                                        // Success of the whole operation requires both requests to
                                        // return 0; a failure here leaves the base fields already
                                        // updated.
                                        deferred.resolve(null);
                                    } else if (returnValue == 1) {
                                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_CREDENTIALS));
                                    } else {
                                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                                    }
                                } catch (Exception ex) {
                                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                                }
                            }
                        }).fail(new FailCallback<Sytalin.Error>() {

                            public void onFail(Sytalin.Error error) {
                                deferred.reject(error);
                            }
                        });
                    } else if (returnValue == 1) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_CREDENTIALS));
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Sets the password for the user account on current subscription
     *
     *
     * @param context Application or Activity context
     * @param oldPassword The current password for the user account on current subscription
     * @param newPassword The new password to set on the user account on current subscription, at least 8 characters
     * @return Void Call done for no result, fail for other cases,
     * always Error code as reason
     */
    public static Promise<Void, Sytalin.Error, Void> setUserPassword(final Context context, String oldPassword, String newPassword) {
        final Deferred<Void, Sytalin.Error, Void> deferred = new DeferredObject<Void, Sytalin.Error, Void>();

        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        } else if (!Sytalin.isSubscribed(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_SUBSCRIBED));
            return deferred.promise();
        } else if (oldPassword == null || oldPassword.isEmpty()){
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_PASSWORD));
            return deferred.promise();
        } else if (newPassword == null || newPassword.isEmpty() || newPassword.length() < 8){
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_PASSWORD));
            return deferred.promise();
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("oldpassword", oldPassword);
        params.put("newpassword", newPassword);

        Sytalin.postCustom(context, "GWSSetUserPassword", params).done(new DoneCallback<JSONObject>() {

            public void onDone(JSONObject jsonResult) {
                try {
                    JSONObject response = jsonResult.getJSONObject("data");

                    Integer returnValue = response.getInt("returnValue");
                    if (returnValue == 0) {
                        deferred.resolve(null);
                    } else if (returnValue == 1 || returnValue == 3) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_PASSWORD));
                    } else if (returnValue == 2) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_CREDENTIALS));
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }

    /**
     * Check if an account on a subscription can be created with the specified values.
     *
     *
     * @param context Application or Activity context
     * @param email The email address to serve as username
     * @param password The password to use along with email as username, at least 8 characters
     * @param subscriptionId The Id of subscription
     * @return Void Call done for no result, fail for other cases,
     * always Error code as reason
     */
    public static Promise<Void, Sytalin.Error, Void> validForAccountCreation(final Context context, String email, String password, final String subscriptionId) {
        final Deferred<Void, Sytalin.Error, Void> deferred = new DeferredObject<Void, Sytalin.Error, Void>();

        if (!Sytalin.isRegistered(context)) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NOT_REGISTERED));
            return deferred.promise();
        } else if (email == null || email.isEmpty()) {
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_EMAIL));
            return deferred.promise();
        } else if (password == null || password.isEmpty() || password.length() < 8){
            // The same 8-character minimum as createSubscriptionAccount is applied, so a password
            // accepted here passes that method's local check too.
            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_PASSWORD));
            return deferred.promise();
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("accountpassword", password);
        // subscriptionId is not checked locally and may be null; an unknown id is reported by the
        // server as code 5.
        params.put("subscriptionId", subscriptionId);

        Sytalin.postCustom(context, "GWSValidForAccountCreation", params).done(new DoneCallback<JSONObject>() {

            public void onDone(JSONObject jsonResult) {
                try {
                    JSONObject response = jsonResult.getJSONObject("data");

                    Integer returnValue = response.getInt("returnValue");
                    // Resolution only means the values passed the server's checks; this method
                    // sends a validation request and builds no account itself.
                    if (returnValue == 0) {
                        deferred.resolve(null);
                    } else if (returnValue == 1) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_EMAIL));
                    } else if (returnValue == 2) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_PASSWORD));
                    } else if (returnValue == 3) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.EMAIL_ALREADY_IN_USE));
                    } else if (returnValue == 4) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_EMAIL_ADRESS_OR_DOMAIN));
                    } else if (returnValue == 5) {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.INVALID_SUBSCRITION));
                    } else {
                        deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN));
                    }
                } catch (Exception ex) {
                    Log.e(ProTag, ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.UNKNOWN, ex.getMessage()));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {

            public void onFail(Sytalin.Error error) {
                deferred.reject(error);
            }
        });

        return deferred.promise();
    }
}
