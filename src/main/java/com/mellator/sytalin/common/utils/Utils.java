/*
 * Static helpers used across the app: formatting dates, times and distances; reading bundled legal
 * texts into styled HTML; mapping SDK enums to drawable, color and string resource ids; checking
 * permissions and connectivity; and storing settings. Every preference helper opens the same
 * private SharedPreferences file named by R.string.xml_key, so a key written by one helper is seen
 * by all the others. getDistanceUnit, for example, reads and can rewrite the stored unit that
 * every distance formatter then depends on. The configuration helpers hand JSON to the SDK
 * asynchronously and write the matching preferences only after the SDK reports success.
 * setDefaultDynamicContentLanguage exposes that outcome to callers as a promise.
 */
package com.mellator.sytalin.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import com.mellator.sytalin.common.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sytalin.sdk.AssistanceInformation;
import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.CustomThreatType;
import com.sytalin.sdk.Incident;
import com.sytalin.sdk.Language;
import com.sytalin.sdk.PointOfInterest;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.SubscriptionMetaData;
import com.sytalin.sdk.TravelSegment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

/**
 * Holds only static methods and constants, with no cached state. Each call builds its own
 * SimpleDateFormat, SharedPreferences handle or reader, so no formatter instance is ever shared
 * between threads.
 */
public class Utils
{
    /**
     * The three MIME strings also appear as literal case labels in getResourceTypeButtonIcon and
     * getResourceTypeButtonText. Changing a value here does not change those switches. openPDF
     * uses PDF_MIME_TYPE as the data type of its viewer intent.
     */
    public final static String TEXT_PLAIN_MIME_TYPE = "text/plain";
    public final static String HTML_MIME_TYPE = "text/html";

    public final static String PDF_MIME_TYPE = "application/pdf";

    /**
     * Reports online only when there is an active network that is both available and connected. No
     * active network (null) means offline.
     */
    public static boolean isOnline(Context context)
    {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return ((activeNetwork != null) && (activeNetwork.isAvailable()) && (activeNetwork.isConnected()));
    }

    /**
     * Formats today's date as day-month-year with two-digit day and month. Locale.US keeps the
     * digits and separators fixed whatever the device language is. enableServiceConfiguration
     * stores this string as the date the service was enabled. Returns an empty string if
     * formatting throws.
     */
    public static String getCurrentDate() {
        try {

            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            String date = df.format(c.getTime());
            return date;

        } catch (Exception e) {

            e.printStackTrace();

        }

        return "";
    }

    /**
     * Uses the default locale, so the abbreviated month name follows the device language, and
     * single-digit days are not zero-padded. If formatting throws, it falls back to
     * Date.toString().
     */
    public static String parseDate(Date inputDate) {

        SimpleDateFormat outputFormat = new SimpleDateFormat("d MMM yyyy");

        try {

            return outputFormat.format(inputDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputDate.toString();
    }

    /**
     * Same as parseDate, with the abbreviated weekday name in front. It uses the same
     * default-locale and fallback rules.
     */
    public static String parseDayAndDate(Date inputDate) {

        SimpleDateFormat outputFormat = new SimpleDateFormat("EEE d MMM yyyy");

        try {

            return outputFormat.format(inputDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputDate.toString();
    }

    /**
     * Renames list-item tags so that Html.fromHtml does not treat them as built-in tags and passes
     * them to the supplied TagHandler instead. UlTagHandler then draws them as bullets. Only the
     * opening prefix "<li" and the exact closing tag are rewritten. A null input returns null.
     */
    public static String customizeListTags(String markup)
    {
        if (markup == null) {
            return null;
        }

        return markup.replace("<li", "<li_custom").replace("</li>", "</li_custom>");
    }

    /**
     * Before Android N, Html.fromHtml gives list items no line breaks, so the markup goes through
     * customizeListTags and UlTagHandler adds newline-tab-bullet prefixes. From N on, the legacy
     * mode flag renders list items natively and no handler is used.
     */
    public static void setHtml(String html, TextView textView) {

        UlTagHandler tagHandler = new UlTagHandler();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(customizeListTags(html), null, tagHandler));
        }
    }

    /**
     * Unlike the overload above, the caller supplies the handler. On N and later the markup is
     * still renamed and the separator flags are set, so the handler must understand "li_custom".
     * Before N the markup is passed unchanged, so the handler receives plain "li" tags.
     */
    public static void setHtml(String html, TextView textView, Html.TagHandler tagHandler)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(customizeListTags(html),
                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST, null, tagHandler));
        } else {
            textView.setText(Html.fromHtml(html, null, tagHandler));
        }
    }

    /**
     * Relies on the platform Patterns.EMAIL_ADDRESS regex. The whole string must match, not just a
     * substring.
     */
    public static boolean isValidEmail(String email) {

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True when any character is neither a digit nor a space. For example, "12 34" gives false and
     * "12a" gives true. An empty string matches the pattern and so gives false.
     */
    private static boolean hasNonNumericChars(CharSequence c) {

        return !String.valueOf(c).matches("[0-9 ]*");
    }

    /**
     * Detects case by comparing the string to its own lower- and upper-case forms. For "Abc", the
     * string differs from "abc" (so it has an upper-case letter) and from "ABC" (so it has a
     * lower-case letter), which gives true. "abc" or "123" gives false.
     */
    private static boolean hasMixedCase(CharSequence c) {

        String s = String.valueOf(c);
        boolean hasUpper = !s.equals(s.toLowerCase());
        boolean hasLower = !s.equals(s.toUpperCase());

        return hasUpper & hasLower;
    }

    /**
     * The only rule for login is a length of at least 8 characters. The context argument is not
     * read.
     */
    public static boolean isValidLoginPassword(Context context, String password) {

        return password.length() >= 8;
    }

    /**
     * Sign-up passwords need at least 10 characters plus both cases. For example, "abcdefghij"
     * fails the case check and "Abcdefghij" passes.
     */
    public static boolean isValidPassword(Context context, String password) {

        if (password.length() < 10) {

            return false;
        } else {

            return hasMixedCase(password) && hasNonNumericChars(password);
        }
    }

    /**
     * commit() writes synchronously, so the value is on disk when this returns. Any exception,
     * such as a missing context, is printed and otherwise ignored.
     */
    public static void saveStringToPref(Context context, String key, String value) {

        SharedPreferences settings = null;

        try {

            settings = context.getSharedPreferences(
                    context.getString(R.string.xml_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the key is absent but null when reading throws. Callers such as
     * getDistanceUnit must treat both as "no value".
     */
    public static String getStringFromPref(Context context, String key) {

        SharedPreferences settings = null;
        String value = "";

        try {

            settings = context.getSharedPreferences(
                    context.getString(R.string.xml_key), Context.MODE_PRIVATE);
            value = settings.getString(key, value);
        } catch (Exception e) {

            value = null;
        }

        return value;
    }

    /**
     * Reports whether the key exists at all, whatever its type. It gives false both when the key
     * is missing and when reading fails.
     */
    public static Boolean existsInPref(Context context, String key) {

        SharedPreferences settings = null;
        Boolean result = false;

        try {

            settings = context.getSharedPreferences(
                    context.getString(R.string.xml_key), Context.MODE_PRIVATE);
            result = settings.contains(key);
        } catch (Exception e) {

            result = false;
        }

        return result;
    }

    /**
     * Uses apply(), so removal is asynchronous, unlike the commit() used by the save helpers. A
     * read right after this call still sees the removal through the in-memory copy. Errors are
     * silently dropped.
     */
    public static void deleteKeyFromPref(Context context, String key) {

        SharedPreferences settings = null;

        try {

            settings = context.getSharedPreferences(
                    context.getString(R.string.xml_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(key);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Writes synchronously with commit(). Exceptions are swallowed without logging.
     */
    public static void saveBooleanToPref(Context context, String key, boolean value) {

        SharedPreferences settings = null;

        try {

            settings = context.getSharedPreferences(
                    context.getString(R.string.xml_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Defaults to false for a missing key. A failed read returns null instead, so unboxing the
     * result straight into a boolean can throw.
     */
    public static Boolean getBooleanFromPref(Context context, String key) {

        SharedPreferences settings = null;
        Boolean value = false;

        try {

            settings =
                    context.getSharedPreferences(
                            context.getString(R.string.xml_key), Context.MODE_PRIVATE);

            value = settings.getBoolean(key, value);
        } catch (Exception e) {

            value = null;
        }

        return value;
    }

    /**
     * Identical to getBooleanFromPref except that an absent key reads as true. The first check for
     * a key therefore reports a first start until someone stores false under it.
     */
    public static Boolean checkFirstTimeStart(Context context, String key) {

        SharedPreferences settings = null;
        Boolean value = true;

        try {

            settings =
                    context.getSharedPreferences(
                            context.getString(R.string.xml_key), Context.MODE_PRIVATE);

            value = settings.getBoolean(key, value);
        } catch (Exception e) {

            value = null;
        }

        return value;
    }

    /**
     * Used in finally blocks so that a failure while closing an asset reader neither hides the
     * text already read nor escapes the caller.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * Removes every key in the shared preference file, including the distance unit, language and
     * service flags written by the helpers below. There is no try block, so failures propagate to
     * the caller.
     */
    public static void clearPrefs(Context context) {

        SharedPreferences settings =
                context.getSharedPreferences(
                        context.getString(R.string.xml_key), Context.MODE_PRIVATE);
        settings.edit().clear().commit();
    }

    /**
     * Reads the bundled "disclaimer.txt" asset line by line. A missing or unreadable asset yields
     * whatever was read before the IOException, possibly an empty string.
     */
    public static String readDisclaimerText(Context context) {

        BufferedReader in = null;
        StringBuilder buf = new StringBuilder();
        AssetManager assetMgr = context.getAssets();
        String fileName;

        fileName = "disclaimer.txt";

        try {

            in =
                    new BufferedReader(
                            new InputStreamReader(assetMgr.open(fileName)));

            String str;
            // readLine strips line terminators, so each line is appended with '\n' again. The
            // result therefore always ends with a newline when the file is not empty.
            while ((str = in.readLine()) != null) {
                buf.append(str).append('\n');
            }
        } catch (IOException e) {

            // Do nothing
        } finally {
            Utils.closeQuietly(in);
        }

        return buf.toString();
    }

    /**
     * Loads the bundled privacy policy. With includeStyle set, it wraps the text in an HTML page
     * whose text color, background color and font come from app resources.
     */
    public static String readPrivacyPolicyHtml(Context context, Boolean includeStyle) {

        BufferedReader in = null;
        StringBuilder buf = new StringBuilder();
        AssetManager assetMgr = context.getAssets();

        String fileName;

        fileName = "privacypolicy.html";

        try {

            in =
                    new BufferedReader(
                            new InputStreamReader(assetMgr.open(fileName)));

            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str).append('\n');
            }
        } catch (IOException e) {

            // Do nothing
        } finally {
            Utils.closeQuietly(in);
        }

        String result = buf.toString();

        // Masking with 0xFFFFFF drops the alpha byte, and %06X prints the remaining RGB as six
        // upper-case hex digits with zero padding. For example, the ARGB int 0xFF00AB12 becomes
        // "#00AB12". This form is what the CSS color properties below accept.
        String color = String.format(Locale.US, "#%06X", (0xFFFFFF & context.getResources().getColor(R.color.registrationTextColor)));

        String backgroundcolor = String.format(Locale.US, "#%06X", (0xFFFFFF & context.getResources().getColor(R.color.registrationBackground)));

        String fontFamilyFile;
        int[] textAppearanceAttr;
        String appearanceFontFamilyPath;
        textAppearanceAttr = new int[] { android.R.attr.fontFamily };
        // Reads android:fontFamily from the TERMS_USE_TEXT_FONT style and keeps only the text
        // after the last '/'. For example, "res/font/body.ttf" becomes "body.ttf", which the
        // @font-face rule then loads from the app's font resource folder. The style must define a
        // font family, or the substring call fails on null.
        TypedArray ta = context.obtainStyledAttributes(R.style.TERMS_USE_TEXT_FONT, textAppearanceAttr);
        appearanceFontFamilyPath = ta.getString(0);
        fontFamilyFile = appearanceFontFamilyPath.substring(appearanceFontFamilyPath.lastIndexOf("/") + 1, appearanceFontFamilyPath.length());
        ta.recycle();

        // When includeStyle is false, the raw asset text is returned, but the color and font
        // lookups above have still run.
        if (includeStyle) {
            result = "<html><head><style type=\"text/css\">" +
                    "@font-face { font-family: myFace; src: url(\"file:///android_res/font/"+ fontFamilyFile +"\"); }" +
                    "body{color:" + color + ";font-family:myFace;background-color:"+backgroundcolor+";}</style></head><body>" + result + "</body></html>";
        }

        return result;
    }


    /**
     * Loads the bundled terms of service and always wraps them in a styled HTML page. The
     * registration flag only chooses the color pair.
     */
    public static String readTermsOfServiceHtml(Context context, Boolean registration) {

        BufferedReader in = null;
        StringBuilder buf = new StringBuilder();
        AssetManager assetMgr = context.getAssets();

        String fileName;

        fileName = "termsofservice.html";

        try {

            in =
                    new BufferedReader(
                            new InputStreamReader(assetMgr.open(fileName)));

            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str).append('\n');
            }
        } catch (IOException e) {

            // Do nothing
        } finally {
            Utils.closeQuietly(in);
        }

        String result = buf.toString();

        String color, backgroundcolor;

        // Registration screens use the registration text and background colors. Everywhere else
        // the page is black text on white.
        if (registration) {

            color = String.format(Locale.US, "#%06X", (0xFFFFFF & context.getResources().getColor(R.color.registrationTextColor)));
            backgroundcolor = String.format(Locale.US, "#%06X", (0xFFFFFF & context.getResources().getColor(R.color.registrationBackground)));
        } else {

            color = String.format(Locale.US, "#%06X", (0xFFFFFF & context.getResources().getColor(android.R.color.black)));
            backgroundcolor = String.format(Locale.US, "#%06X", (0xFFFFFF & context.getResources().getColor(android.R.color.white)));
        }

        String fontFamilyFile;
        int[] textAppearanceAttr;
        String appearanceFontFamilyPath;
        textAppearanceAttr = new int[] { android.R.attr.fontFamily };
        TypedArray ta = context.obtainStyledAttributes(R.style.TERMS_USE_TEXT_FONT, textAppearanceAttr);
        appearanceFontFamilyPath = ta.getString(0);
        fontFamilyFile = appearanceFontFamilyPath.substring(appearanceFontFamilyPath.lastIndexOf("/") + 1, appearanceFontFamilyPath.length());
        ta.recycle();

        // The same @font-face wrapper as in readPrivacyPolicyHtml, built with the font file name
        // taken from TERMS_USE_TEXT_FONT.
        result = "<html><head><style type=\"text/css\">" +
                    "@font-face { font-family: myFace; src: url(\"file:///android_res/font/"+ fontFamilyFile +"\"); }" +
                    "body{color:" + color + ";font-family:myFace;background-color:"+backgroundcolor+";}</style></head><body>" + result + "</body></html>";


        return result;
    }

    /**
     * Opens an existing file in any app that can view PDFs. If the file does not exist or no
     * viewer is installed, nothing happens and no error is reported.
     */
    public static void openPDF(Context context, File file) {

        if (file.exists()) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the viewer open the content URI. FLAG_ACTIVITY_NEW_TASK allows
            // this to be started from a non-Activity context.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FileProvider resolves this authority against a provider declared in the manifest. A
            // file outside that provider's configured paths makes getUriForFile throw.
            Uri uri = FileProvider.getUriForFile(context, "com.mellator.sytalin.common", file);
            intent.setDataAndType(uri, PDF_MIME_TYPE);

            PackageManager pm = context.getPackageManager();

            // Checking resolveActivity first avoids the ActivityNotFoundException that
            // startActivity would throw when no app handles the intent.
            if (intent.resolveActivity(pm) != null) {

                context.startActivity(intent);
            }
        }
    }

    /**
     * Maps each SDK error code to a localized message. Any code without its own case, including
     * codes added to the SDK later, shows the generic unknown-error text.
     */
    public static String sdkErrorCodeToString(Context context, Sytalin.Error error) {

        String errorText;
        Sytalin.Error.Code code = error.getCode();

        switch (code) {

            case INVALID_PASSWORD:
                errorText = context.getString(R.string.invalid_password);
                break;
            case INVALID_EMAIL:
                errorText = context.getString(R.string.invalid_email);
                break;
            case EMAIL_ALREADY_IN_USE:
                errorText = context.getString(R.string.email_already_in_use);
                break;
            case NO_CONNECTION:
                errorText = context.getString(R.string.no_internet_connection);
                break;
            case INVALID_PARAMETER:
                errorText = context.getString(R.string.invalid_input_parameter);
                break;
            case TIMEOUT:
                errorText = context.getString(R.string.request_timed_out);
                break;
            case INVALID_CODE:
                errorText = context.getString(R.string.invalid_code);
                break;
            case NOT_REGISTERED:
                errorText = context.getString(R.string.not_registered);
                break;
            case NOT_VALIDATED:
                errorText = context.getString(R.string.not_validated);
                break;
            case NOT_SUBSCRIBED:
                errorText = context.getString(R.string.not_subscribed);
                break;

            case SUBSCRIPTION_LIMIT_REACHED:
                errorText = context.getString(R.string.subscription_limit_reached);
                break;

            case INSUFFICIENT_PERMISSION:
                errorText = context.getString(R.string.insufficient_permission);
                break;

            case INVALID_CREDENTIALS:
                errorText = context.getString(R.string.invalid_credentials);
                break;

            case EMAIL_NOT_VERIFIED:
                errorText = context.getString(R.string.email_not_verified);
                break;

            case NO_CURRENT_LOCATION_AVAILABLE:
                errorText = context.getString(R.string.no_current_location_available);
                break;

            case NO_CONTENT_AVAILABLE:
                errorText = context.getString(R.string.no_content_available_internet_error);
                break;
            case INVALID_SUBSCRITION:
                errorText = context.getString(R.string.invalid_subscription);
                break;
            case INVALID_EMAIL_ADRESS_OR_DOMAIN:
                errorText = context.getString(R.string.invalid_email_adress_or_domain_error);
                break;
            case INCIDENT_METHOD_LOWER_THAN_NOTIFICATION_METHOD:
                errorText = context.getString(R.string.incident_method_lower_than_notification_method_error);
                break;
            case TRIAL_SUBSCRIPTION_NOT_ALLOWED:
                errorText = context.getString(R.string.trial_subscription_not_allowed_error);
                break;
            case WEB_ONLY_SUBSCRIPTION_NOT_ALLOWED:
                errorText = context.getString(R.string.web_only_subscription_not_allowed_error);
                break;
            default:
                errorText = context.getString(R.string.unknown_error);
                break;
        }

        return errorText;
    }

    /**
     * From Android N the configuration holds a priority list of locales, and the first entry is
     * the user's primary locale. Older versions expose a single locale field.
     */
    public static Locale getCurrentLocale(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            return context.getResources().getConfiguration().getLocales().get(0);
        } else{

            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Resolves a language code chosen in the app to a Locale the device supports and applies it as
     * the process default. It returns a context wrapper built on a configuration that uses this
     * locale.
     */
    public static ContextWrapper setLanguageForApp(Context context, String selectedLanguageCode) {

        Locale newLocale;
        Resources resources = context.getResources();
        android.content.res.Configuration configuration = resources.getConfiguration();

        Locale currentLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            currentLocale = configuration.getLocales().get(0);
        } else{

            //noinspection deprecation
            currentLocale = configuration.locale;
        }

        // Translates app codes into Java locale codes. "not-set" becomes English. "no" becomes
        // "nb", "id" becomes "in", "tl" becomes "fil", and "zh-tw" becomes Locale.TAIWAN (zh_TW).
        // Any other code is used as a bare language with no country.
        if (selectedLanguageCode.equals("not-set")) {

            newLocale = new Locale("en");
        } else if (selectedLanguageCode.equals("en") && currentLocale.getLanguage().equals("en")) {

            newLocale = new Locale("en", currentLocale.getCountry());
        } else if (selectedLanguageCode.equals("no")) {

            newLocale = new Locale("nb");
        } else if (selectedLanguageCode.equals("id")) {

            newLocale = new Locale("in");
        } else if (selectedLanguageCode.equals("tl")) {

            newLocale = new Locale("fil");
        } else if (selectedLanguageCode.equals("zh-tw")) {

            newLocale = Locale.TAIWAN;
        } else {

            newLocale = new Locale(selectedLanguageCode);
        }

        Log.d("Utils", "Sytalin Locale - about to set new language: " + newLocale.getLanguage() + " country: " + newLocale.getCountry() + " based on input: " + selectedLanguageCode);

        boolean found = false;
        // The chosen locale counts as supported only if some available locale has the same
        // language and the same country. For example, "de" with an empty country needs a bare "de"
        // entry to be present.
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale l:
             locales) {

            if (l.getLanguage().equals(newLocale.getLanguage()) && l.getCountry().equals(newLocale.getCountry())) {

                Log.d("Utils", "Sytalin Locale - found supported language: " + newLocale.getLanguage() + " country: " + newLocale.getCountry() + " (" + newLocale.getDisplayLanguage() + ")");
                found = true;
            }
        }

        // An unsupported choice falls back to plain English rather than leaving the previous
        // locale in place.
        if (!found) {

            Log.d("Utils", "Sytalin Locale - failed to find language: " + newLocale.getLanguage() + " country: " + newLocale.getCountry() + " defaulting back to english");
            newLocale = new Locale("en");
        }

        // Locale.setDefault changes the default for the whole process. Date helpers here that
        // build SimpleDateFormat without an explicit locale will then follow the new language.
        Locale.setDefault(newLocale);
        if (Build.VERSION.SDK_INT >= 17) {

            configuration.setLocale(newLocale);
            // Layout direction is always taken from an English locale, so layouts stay
            // left-to-right even when the chosen language is written right to left.
            configuration.setLayoutDirection(new Locale("en"));

            // From API 17 a new context is created with the updated configuration. Older versions
            // update the Resources configuration in place instead.
            context = context.createConfigurationContext(configuration);
        } else {

            configuration.locale = newLocale;
            configuration.setLayoutDirection(new Locale("en"));

            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        return new ContextWrapper(context);
    }

    /**
     * Sends a configuration JSON to the SDK. Only after the SDK accepts it are the related local
     * preferences recorded. A null Boolean argument means "leave that preference untouched".
     */
    public static void setConfigurationWithJson(
            final Context context, JSONObject configuration, final Boolean service, final Boolean exactPositioning) {

        Sytalin.setConfigurationFromJSON(context, configuration).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void ignored) {

                // Runs inside the success callback, so a rejected configuration leaves the stored
                // service flag unchanged.
                if (service != null) {

                    saveBooleanToPref(context, context.getString(R.string.service_key), service);
                }

                // Whenever exactPositioning is non-null, whether true or false, the tracking
                // method preference is set to PRECISE. enableServiceConfiguration passes a
                // non-null value only when precise tracking was requested.
                if (exactPositioning != null) {

                    saveBooleanToPref(context, context.getString(R.string.exact_positioning_key), exactPositioning);

                    String trackingMethodString = Configuration.TrackingMethod.PRECISE.name();
                    saveStringToPref(context, context.getString(R.string.tracking_method_key), trackingMethodString);
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {

                // Failures are only logged. The caller gets no signal and no preference is
                // written.
                Log.e("Sytalin", error.getMessage(context));
            }
        });
    }

    /**
     * Formats the current moment with a 24-hour clock in the default locale. If formatting throws,
     * it returns the literal "parse error".
     */
    public static String getDateWithHoursAndMinutes() {

        SimpleDateFormat outputFormat = new SimpleDateFormat("d MMM yyyy HH:mm");

        try {

            return outputFormat.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "parse error";
    }

    /**
     * Records today's date under the enabled-service key before asking the SDK to turn the service
     * on. The date is therefore stored even if the SDK later rejects the change.
     */
    public static void enableServiceConfiguration(Context context, Boolean exactPositioning) {

        saveStringToPref(context, context.getString(R.string.enabled_service_date_key), getCurrentDate());

        try {

            JSONObject json = new JSONObject();
            // The JSON value is the string "true", not a boolean. The keys come from string
            // resources so they stay in step with the SDK's expected names.
            json.put(context.getString(R.string.json_service_key), "true");

            // Precise tracking adds a tracking entry to the JSON and lets setConfigurationWithJson
            // store the exact-positioning flag. Otherwise null is passed, so those preferences
            // stay as they were.
            if (exactPositioning) {

                json.put(context.getString(R.string.json_tracking_key), "PRECISE");
                setConfigurationWithJson(context, json, true, exactPositioning);
            } else {

                setConfigurationWithJson(context, json, true, null);
            }

        } catch (Exception e) {

            Log.e("Sytalin", e.getMessage());
        }
    }

    /**
     * Sends "false" for the service key and, once the SDK accepts it, stores false in the service
     * preference. Positioning preferences are left alone.
     */
    public static void disableServiceConfiguration(Context context) {

        try {

            JSONObject json = new JSONObject();
            json.put(context.getString(R.string.json_service_key), "false");
            setConfigurationWithJson(context, json, false, null);

        } catch (Exception e) {

            Log.e("Sytalin ", e.getMessage());
        }
    }

    /**
     * Picks a content language and pushes it to the SDK, settling the returned promise once. The
     * language is the passed Language, or else the device's primary language. It resolves true
     * after the SDK accepts the language, and rejects when the SDK does not offer it or any step
     * fails.
     */
    public static Promise<Boolean, Sytalin.Error, Void> setDefaultDynamicContentLanguage(final Context context, final Language currentLanguage) {

        final Deferred<Boolean, Sytalin.Error, Void> deferred = new DeferredObject<>();
        android.content.res.Configuration configuration = context.getResources().getConfiguration();
        String systemLanguageCode;
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            locale = configuration.getLocales().get(0);
        } else{

            //noinspection deprecation
            locale = configuration.locale;
        }

        systemLanguageCode = locale.getLanguage();
        // Matching below uses exact string equality. A system language such as "en" matches only
        // an SDK language whose code is exactly "en".
        final String languageCode = (currentLanguage != null ? currentLanguage.getCode():systemLanguageCode);

        Sytalin.getAvailableLanguages(context).done(new DoneCallback<Language[]>() {
            @Override
            public void onDone(Language[] languages) {

                Boolean found = false;
                for (final Language l:
                        languages) {

                    // Only a language that matches the code is taken.
                    if (l.getCode().equals(languageCode)) {

                        found = true;
                        Configuration.TranslationMethod translationMethod;

                        // Languages with native content are restricted to native text. The others
                        // allow machine translation, so content can still be shown in that
                        // language.
                        if (l.getIsNative()) {

                            translationMethod = Configuration.TranslationMethod.NATIVE_ONLY;
                        } else {

                            translationMethod = Configuration.TranslationMethod.ALLOW_MACHINE;
                        }

                        final String translationMethodString = translationMethod.toString();
                        JSONObject jsonObject = new JSONObject();
                        try {

                            jsonObject.put("PreferredLanguage", l.getCode());
                            jsonObject.put("TranslationMethod", translationMethodString);
                        } catch (JSONException e) {

                            deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NO_CONTENT_AVAILABLE));
                            return;
                        }

                        // The three preferences are written only after the SDK accepts the
                        // configuration. The stored language always matches what the SDK is
                        // actually using.
                        Sytalin.setConfigurationFromJSON(context, jsonObject).done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void ignored) {

                                Utils.saveStringToPref(context, context.getString(R.string.translation_method_key), translationMethodString);
                                Utils.saveStringToPref(context, context.getString(R.string.default_language_key), l.getNativeDescription());
                                Utils.saveStringToPref(context, context.getString(R.string.default_language_code_key), l.getCode());

                                Log.d("Sytalin", "defaulting dynamic content to resolved locale in SDK: "+l.getCode().toLowerCase());
                                deferred.resolve(true);
                            }
                        }).fail(new FailCallback<Sytalin.Error>() {
                            @Override
                            public void onFail(Sytalin.Error error) {

                                Log.e("Sytalin", error.getMessage(context));
                                deferred.reject(error);
                            }
                        });
                    }
                }

                // Reached when no SDK language had a matching code. It rejects with
                // NO_CONTENT_AVAILABLE so callers can keep their current content language.
                if (!found) {

                    // the sdk does not support this language
                    Log.d("Sytalin", "Could not resolve locale in SDK - thus not defaulting dynamic content to current locale");
                    deferred.reject(new Sytalin.Error(Sytalin.Error.Code.NO_CONTENT_AVAILABLE));
                }
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {

                Log.e("Sytalin", error.getMessage(context));
                deferred.reject(error);
            }
        });

        // Returned right away. The callbacks above settle it later, after the SDK calls complete.
        return deferred.promise();
    }

    /**
     * Threat types not listed, such as ones added to the SDK later, get the generic severity icon.
     * As with every enum switch here, a null argument throws NullPointerException.
     */
    public static int getThreatTypeIcon(Sytalin.ThreatType threatType) {

        switch (threatType) {

            case CRIME:
                return R.drawable.tt_crime;

            case CIVIL_UNREST:
                return R.drawable.tt_civil_unrest;

            case POLITICAL_RISK:
                return R.drawable.tt_political;

            case TERRORISM:
                return R.drawable.tt_terrorism;

            case INTERNATIONAL_RELATIONS:
                return R.drawable.tt_int_relations;

            case INFRASTRUCTURE:
                return R.drawable.tt_infrastructure;

            case ENVIRONMENT_AND_HEALTH:
                return R.drawable.tt_enviro_health;

            case BUSINESS_RISK:
                return R.drawable.tt_business;

            case KREP:
                return R.drawable.tt_krep;

            case IGCW:
                return R.drawable.tt_igcw;
        }

        return R.drawable.alert_detail_severity;
    }

    /**
     * Unlisted threat types map to the unknown title string. parseThreatTypes relies on this to
     * always get a valid string id.
     */
    public static int getThreatTypeTitle(Sytalin.ThreatType threatType) {

        switch (threatType) {

            case CRIME:
                return R.string.threattype_crime;

            case CIVIL_UNREST:
                return R.string.threattype_civil_unrest;

            case POLITICAL_RISK:
                return R.string.threattype_political_risk;

            case TERRORISM:
                return R.string.threattype_terrorism;

            case INTERNATIONAL_RELATIONS:
                return R.string.threattype_int_rel;

            case INFRASTRUCTURE:
                return R.string.threattype_infrastructure;

            case ENVIRONMENT_AND_HEALTH:
                return R.string.threattype_env_health;

            case BUSINESS_RISK:
                return R.string.threattype_business_risk;

            case KREP:
                return R.string.threattype_krep;

            case IGCW:
                return R.string.threattype_igcw;
        }

        return R.string.threattype_unkown;
    }

    /**
     * The ten levels run from NO to ABSOLUTE. Anything unlisted is shown with the ABSOLUTE color,
     * the most severe, rather than a neutral one.
     */
    public static int getThreatLevelColor(Sytalin.ThreatLevel threatLevel) {

        switch (threatLevel) {

            case NO:
                return R.color.tl_no;

            case NEGLIGIBLE:
                return R.color.tl_negligible;

            case LOW:
                return R.color.tl_low;

            case MODERATE:
                return R.color.tl_moderate;

            case MEDIUM:
                return R.color.tl_medium;

            case ELEVATED:
                return R.color.tl_elevated;

            case HIGH:
                return R.color.tl_high;

            case SEVERE:
                return R.color.tl_severe;

            case CRITICAL:
                return R.color.tl_critical;

            case ABSOLUTE:
                return R.color.tl_absolute;
        }

        return R.color.tl_absolute;

    }

    /**
     * Uses the same level order and the same ABSOLUTE fallback as getThreatLevelColor, returning
     * the line drawable for that level.
     */
    public static int getThreatLevelLine(Sytalin.ThreatLevel threatLevel) {

        switch (threatLevel) {

            case NO:
                return R.drawable.tl_line_no;

            case NEGLIGIBLE:
                return R.drawable.tl_line_negligible;

            case LOW:
                return R.drawable.tl_line_low;

            case MODERATE:
                return R.drawable.tl_line_moderate;

            case MEDIUM:
                return R.drawable.tl_line_medium;

            case ELEVATED:
                return R.drawable.tl_line_elevated;

            case HIGH:
                return R.drawable.tl_line_high;

            case SEVERE:
                return R.drawable.tl_line_severe;

            case CRITICAL:
                return R.drawable.tl_line_critical;

            case ABSOLUTE:
                return R.drawable.tl_line_absolute;
        }

        return R.drawable.tl_line_absolute;
    }

    /**
     * Icon counterpart of getThreatLevelLine, with ABSOLUTE as the fallback.
     */
    public static int getThreatLevelIcon(Sytalin.ThreatLevel threatLevel) {

        switch (threatLevel) {

            case NO:
                return R.drawable.region_detail_threat_level_no;

            case NEGLIGIBLE:
                return R.drawable.region_detail_threat_level_negligible;

            case LOW:
                return R.drawable.region_detail_threat_level_low;

            case MODERATE:
                return R.drawable.region_detail_threat_level_moderate;

            case MEDIUM:
                return R.drawable.region_detail_threat_level_medium;

            case ELEVATED:
                return R.drawable.region_detail_threat_level_elevated;

            case HIGH:
                return R.drawable.region_detail_threat_level_high;

            case SEVERE:
                return R.drawable.region_detail_threat_level_severe;

            case CRITICAL:
                return R.drawable.region_detail_threat_level_critical;

            case ABSOLUTE:
                return R.drawable.region_detail_threat_level_absolute;
        }

        return R.drawable.region_detail_threat_level_absolute;
    }

    /**
     * Although named for threat types, this method switches on threat level. It returns the
     * background drawable tinted for that level, with ABSOLUTE as the fallback.
     */
    public static int getThreatTypeBackgroundIcon(Sytalin.ThreatLevel threatLevel) {

        switch (threatLevel) {

            case NO:
                return R.drawable.region_detail_threat_type_no;

            case NEGLIGIBLE:
                return R.drawable.region_detail_threat_type_negligible;

            case LOW:
                return R.drawable.region_detail_threat_type_low;

            case MODERATE:
                return R.drawable.region_detail_threat_type_moderate;

            case MEDIUM:
                return R.drawable.region_detail_threat_type_medium;

            case ELEVATED:
                return R.drawable.region_detail_threat_type_elevated;

            case HIGH:
                return R.drawable.region_detail_threat_type_high;

            case SEVERE:
                return R.drawable.region_detail_threat_type_severe;

            case CRITICAL:
                return R.drawable.region_detail_threat_type_critical;

            case ABSOLUTE:
                return R.drawable.region_detail_threat_type_absolute;
        }

        return R.drawable.region_detail_threat_type_absolute;
    }

    /**
     * Unlike the color and drawable mappings, unknown levels get a dedicated unknown title rather
     * than the ABSOLUTE one.
     */
    public static int getThreatLevelTitle(Sytalin.ThreatLevel threatLevel) {

        switch (threatLevel) {

            case NO:
                return R.string.threatlevel_no;

            case NEGLIGIBLE:
                return R.string.threatlevel_negligible;

            case LOW:
                return R.string.threatlevel_low;

            case MODERATE:
                return R.string.threatlevel_moderate;

            case MEDIUM:
                return R.string.threatlevel_medium;

            case ELEVATED:
                return R.string.threatlevel_elevated;

            case HIGH:
                return R.string.threatlevel_high;

            case SEVERE:
                return R.string.threatlevel_severe;

            case CRITICAL:
                return R.string.threatlevel_critical;

            case ABSOLUTE:
                return R.string.threatlevel_absolute;
        }

        return R.string.threatlevel_unknown;
    }

    /**
     * Builds the parse pattern from the input lengths. A 10-character date uses a four-digit year
     * and an 8-character date a two-digit year, and " HH:mm" is added when both date and time are
     * present. The parsed text is always date + " " + time. Returns null when parsing fails, in
     * the default time zone.
     */
    public static Date parseDateTime(String date, String time) {

        String inputDateFormat = "";
        if (date.length() == 10) {

            inputDateFormat += "yyyy-MM-dd";
        } else if (date.length() == 8) {

            inputDateFormat += "yy-MM-dd";
        }

        if (date.length() > 0 && time.length() > 0) {

            inputDateFormat += " HH:mm";
        } else if (time.length() > 0) {

            // With an empty date the pattern is time only, but the parsed text still starts with
            // the joining space.
            inputDateFormat = "HH:mm";
        }

        SimpleDateFormat inputFormat = new SimpleDateFormat(inputDateFormat);

        try {

            return inputFormat.parse(date+" "+time);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Chooses a 24-hour or 12-hour clock from the device setting, and adds the RFC 822 zone offset
     * via the "Z" letter. For example, 14:05 in a zone one hour ahead prints "14:05 +0100", or
     * "02:05 pm +0100" in 12-hour mode.
     */
    public static String parseTimeAndTimeZone(Context context, Date inputDate) {

        String outputDateFormat = "";

        if (DateFormat.is24HourFormat(context)) {

            outputDateFormat = "HH:mm Z";
        } else {

            outputDateFormat = "hh:mm a Z";
        }

        SimpleDateFormat outputFormat = new SimpleDateFormat(outputDateFormat);

        try {

            String parsed = outputFormat.format(inputDate);
            // Lower-cases the AM/PM marker only where the locale writes it as the English "AM" or
            // "PM". Other locales' markers pass through unchanged.
            return parsed.replace("AM", "am").replace("PM", "pm");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputDate.toString();
    }

    /**
     * Same clock choice and am/pm lower-casing as parseTimeAndTimeZone, without the zone offset.
     */
    public static String parseTime(Context context, Date inputDate) {

        String outputDateFormat = "";

        if (DateFormat.is24HourFormat(context)) {

            outputDateFormat = "HH:mm";
        } else {

            outputDateFormat = "hh:mm a";
        }

        SimpleDateFormat outputFormat = new SimpleDateFormat(outputDateFormat);

        try {

            String parsed = outputFormat.format(inputDate);
            return parsed.replace("AM", "am").replace("PM", "pm");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputDate.toString();
    }

    /**
     * Adds the day, abbreviated month and year in front of the clock chosen from the device
     * setting. If formatting throws, it falls back to Date.toString().
     */
    public static String parseDateAndtime(Context context, Date inputDate) {

        String outputDateFormat = "";

        if (DateFormat.is24HourFormat(context)) {

            outputDateFormat = "d MMM yyyy HH:mm";
        } else {

            outputDateFormat = "d MMM yyyy hh:mm a";
        }

        SimpleDateFormat outputFormat = new SimpleDateFormat(outputDateFormat);

        try {

            String parsed = outputFormat.format(inputDate);
            return parsed.replace("AM", "am").replace("PM", "pm");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputDate.toString();
    }

    /**
     * Maps the three incident severities to their titles. Anything else shows the unknown-severity
     * title.
     */
    public static int getSeverityTitle(Incident.Severity severity) {

        switch (severity) {

            case LOW:
                return R.string.severity_low;

            case MEDIUM:
                return R.string.severity_medium;

            case HIGH:
                return R.string.severity_high;
        }

        return R.string.severity_unknown;
    }

    /**
     * Only the four listed segment types have titles. Any other type shows the unknown title.
     */
    public static int getTravelTypeTitle(TravelSegment.TravelSegmentType travelSegmentType) {

        switch (travelSegmentType) {

            case FLIGHT:
                return R.string.travelbooking_flight_title;

            case CAR:
                return R.string.travelbooking_car_title;

            case TRAIN:
                return R.string.travelbooking_train_title;

            case HOTEL:
                return R.string.travelbooking_hotel_title;
        }

        return R.string.travelbooking_unknown_title;
    }

    /**
     * Unlisted severities are drawn with the medium (yellow) stroke, not red.
     */
    public static int getSeverityStrokeColor(Incident incident) {

        switch (incident.getSeverity()) {

            case LOW:
                return R.color.severity_green;

            case MEDIUM:
                return R.color.severity_yellow;

            case HIGH:
                return R.color.severity_red;
        }

        return R.color.severity_yellow;
    }

    /**
     * Fill counterpart of getSeverityStrokeColor, with the same yellow fallback.
     */
    public static int getSeverityCircleFillColor(Incident incident) {

        switch (incident.getSeverity()) {

            case LOW:
                return R.color.severity_green_circle_fill;

            case MEDIUM:
                return R.color.severity_yellow_circle_fill;

            case HIGH:
                return R.color.severity_red_circle_fill;
        }

        return R.color.severity_yellow_circle_fill;
    }

    /**
     * Unlisted segment types fall back to the generic travel-booking rectangle icon.
     */
    public static int getTravelTypeIcon(TravelSegment.TravelSegmentType travelSegmentType) {

        switch (travelSegmentType) {

            case FLIGHT:
                return R.drawable.travel_plane;

            case CAR:
                return R.drawable.travel_car;

            case TRAIN:
                return R.drawable.travel_train;

            case HOTEL:
                return R.drawable.travel_hotel;
        }

        return R.drawable.home_icon_travelbooking_rectangle;
    }

    /**
     * From Android Q, background access is a separate permission and is checked on its own. On
     * earlier versions, any granted location permission also covers background use, so the
     * foreground check is reused.
     */
    public static boolean locationAlwaysPermissionGranted(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            return (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
        } else {

            return locationPermissionGranted(context);
        }
    }

    /**
     * Either fine or coarse location is enough to count as granted. Before API 23,
     * PermissionChecker also honours app-ops restrictions that a plain manifest check would miss.
     */
    public static boolean locationPermissionGranted(Context context) {

        boolean locationPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            locationPermission = (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean approximateLocationPermission = (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (!locationPermission && !approximateLocationPermission) {

                locationPermission = false;
            } else {

                locationPermission = true;
            }
        } else {

            locationPermission = (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED);
            boolean approximateLocationPermission = (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (!locationPermission && !approximateLocationPermission) {

                locationPermission = false;
            } else {

                locationPermission = true;
            }
        }

        return locationPermission;
    }

    /**
     * Takes a list of permissions rather than a context. It answers false as soon as
     * READ_PHONE_STATE appears in the list. A null or empty list yields true.
     */
    public static boolean phoneStatusPermissionGranted(String[] permissions) {

        String[] filter = new String[] {
                Manifest.permission.READ_PHONE_STATE
        };

        // granted unless READ_PHONE_STATE is among the given permissions
        if (permissions != null) {

            for (int i = 0; i < permissions.length; i++) {

                if (Arrays.asList(filter).contains(permissions[i])) {

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Only flight and car segments show IATA codes. Train, hotel and any other type do not.
     */
    public static boolean showIATACode(TravelSegment.TravelSegmentType travelSegmentType) {

        // for Flight and Car we want IATA
        switch (travelSegmentType) {

            case FLIGHT:
                return true;

            case CAR:
                return true;
        }

        return false;
    }

    /**
     * Car and hotel segments get a fixed supplier label. Flight, train and unlisted types return
     * the empty string resource, so callers always receive a valid id.
     */
    public static int getSupplierStaticTitle(TravelSegment.TravelSegmentType travelSegmentType) {

        switch (travelSegmentType) {

            case FLIGHT:
                return R.string.empty_string;

            case CAR:
                return R.string.travelbooking_supplier_static_car;

            case TRAIN:
                return R.string.empty_string;

            case HOTEL:
                return R.string.travelbooking_supplier_static_hotel;
        }

        return R.string.empty_string;
    }

    /**
     * Hotel and car hide the supplier name label. Flight, train and any unlisted type show the
     * generic supplier name label.
     */
    public static int getSupplierNameTitle(TravelSegment.TravelSegmentType travelSegmentType) {

        switch (travelSegmentType) {

            case FLIGHT:
                return R.string.travelbooking_supplier_name;

            case HOTEL:
                return R.string.empty_string;

            case CAR:
                return R.string.empty_string;
        }

        return R.string.travelbooking_supplier_name;
    }

    /**
     * Flight uses its own supplier-code label, and hotel and car hide it. Train and any other type
     * fall through to the generic supplier code label.
     */
    public static int getSupplierCodeTitle(TravelSegment.TravelSegmentType travelSegmentType) {

        switch (travelSegmentType) {

            case FLIGHT:
                return R.string.travelbooking_supplier_code_flight;

            case HOTEL:
                return R.string.empty_string;

            case CAR:
                return R.string.empty_string;
        }

        return R.string.travelbooking_supplier_code;
    }

    /**
     * Train is listed explicitly as unsupported. Types not handled at all are unsupported too.
     */
    public static boolean getSupportedTravelType(TravelSegment.TravelSegmentType travelSegmentType) {

        switch (travelSegmentType) {

            case FLIGHT:
                return true;

            case CAR:
                return true;

            case TRAIN:
                return false;

            case HOTEL:
                return true;
        }

        return false;
    }

    /**
     * Converts density-independent pixels with the default display's density and rounds to the
     * nearest pixel. For example, 24 dp at density 2.0 gives 48 px, and 15 dp at density 1.5 gives
     * 22.5, which rounds to 23.
     */
    public static int dpToPx(Activity activity, int dp) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float px = dp * outMetrics.density;

        return Math.round(px);
    }

    /**
     * Stretches the bitmap to the full screen width and to dp converted to pixels for the height.
     * Width and height are scaled independently, so the aspect ratio is not kept. For example, a
     * 500×250 bitmap with 1080 px width, dp 100 and density 3 is scaled by 2.16 horizontally and
     * 1.2 vertically to 1080×300.
     */
    public static Bitmap getResizedBitmap(Activity activity, Bitmap bitmap, int dp) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float px = dp * outMetrics.density;
        int y = Math.round(px);
        int x  = outMetrics.widthPixels;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) x) / width;
        float scaleHeight = ((float) y) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, width, height, matrix, false);
        // The input bitmap is recycled here, so callers must not draw or reuse the bitmap they
        // passed in.
        bitmap.recycle();
        return resizedBitmap;
    }

    /**
     * Switches on the metadata's MIME type string. A null type throws, and any other type falls
     * back to the link icon.
     */
    public static int getResourceTypeButtonIcon(SubscriptionMetaData subscriptionMetaData) {

        switch (subscriptionMetaData.getType()) {

            case "text/plain":
                return R.drawable.link_icon;

            case "application/pdf":
                return R.drawable.pdf_icon;

            case "text/html":
                return R.drawable.epolicy_card_icon;
        }

        return R.drawable.link_icon;
    }

    /**
     * Same MIME-type switch as the icon method. Unknown types get the empty string resource
     * instead of a link label.
     */
    public static int getResourceTypeButtonText(SubscriptionMetaData subscriptionMetaData) {

        switch (subscriptionMetaData.getType()) {

            case "text/plain":
                return R.string.subscription_metadata_links_button_text;

            case "application/pdf":
                return R.string.subscription_metadata_pdf_button_text;

            case "text/html":
                return R.string.subscription_metadata_ecard_button_text;
        }

        return R.string.empty_string;
    }

    /**
     * Anything other than the stored unit "mi", including the default "m", is shown in kilometres.
     * Values are truncated toward zero, not rounded.
     */
    public static String parseDistanceToString(Context context, float distanceInMeters, boolean includeMetricString) {

        String distanceUnit = Utils.getDistanceUnit(context);

        double distance;
        if (distanceUnit.equals("mi")) { // miles

            // 0.000621371192 is miles per metre. For example, 2500 m gives 1.553 mi, shown as "1".
            distance = (double)distanceInMeters * .000621371192;
            if (includeMetricString) {

                return Integer.toString((int)distance) + " " + context.getString(R.string.settings_text_distance_miles_unit);
            } else {

                return Integer.toString((int)distance);
            }
        } else { // kilometers

            // For example, 2500 m gives 2.5 km, shown as "2". Any distance under 1000 m shows as
            // "0".
            distance = distanceInMeters / (float)1000;
            if (includeMetricString) {

                return Integer.toString((int)distance) + " " + context.getString(R.string.settings_text_distance_kilometer_unit);
            } else {

                return Integer.toString((int)distance);
            }
        }
    }

    /**
     * Parses the shortest distance from current location to the list of locations
     *
     * @param context Context to parse in
     * @param currentLocation CURRENT location
     * @param locations the list of locations to parse the distance to
     * @return a string with value
     */
    public static String parseShortestDistance(Context context, Location currentLocation, com.sytalin.sdk.Location[] locations) {

        if (currentLocation == null) {

            return "";
        }

        // MAX_VALUE is a sentinel for "no usable distance yet". Only distances strictly above zero
        // count, so a location exactly at the current position is skipped. For example, distances
        // of 1200, 0 and 800 m give 800 m, shown as "0" plus the kilometre unit when the unit is
        // not "mi".
        Float min = Float.MAX_VALUE;
        Float dote;
        for (int i = 0; i < locations.length; i++) {

            Location poiLocation = locations[i].getLocation();
            dote = currentLocation.distanceTo(poiLocation);

            if (dote > 0 && dote < Float.MAX_VALUE) {

                if (dote < min) {

                    min = dote;
                }
            }

        }

        // An empty locations array, or one whose distances are all zero, returns "" instead of a
        // number.
        if (min == Float.MAX_VALUE) {

            return "";
        } else {

            String distanceUnit = Utils.getDistanceUnit(context);

            double distance;
            if (distanceUnit.equals("mi")) { // miles

                distance = (double)min * .000621371192;
                return Integer.toString((int)distance) + " " + context.getString(R.string.settings_text_distance_miles_unit);
            } else { // kilometers

                distance = min / (float)1000;
                return Integer.toString((int)distance) + " " + context.getString(R.string.settings_text_distance_kilometer_unit);
            }
        }
    }

    /**
     * Parses the distance from current location to the place
     *
     * @param context Context to parse in
     * @param currentLocation CURRENT location
     * @param place sdk place
     * @return a string with value
     */
    public static String parseShortestDistance(Context context, Location currentLocation, com.sytalin.sdk.Location place) {

        if (currentLocation == null) {

            return "";
        }

        if (place == null) {

            return "";
        }

        // Same rules as the array overload, applied to a single place. A distance of exactly zero
        // also returns "".
        Float min = Float.MAX_VALUE;

        Location poiLocation = place.getLocation();
        Float dote = currentLocation.distanceTo(poiLocation);

        if (dote > 0 && dote < Float.MAX_VALUE) {

            if (dote < min) {

                min = dote;
            }
        }

        if (min == Float.MAX_VALUE) {

            return "";
        } else {

            String distanceUnit = Utils.getDistanceUnit(context);

            double distance;
            if (distanceUnit.equals("mi")) { // miles

                distance = (double)min * .000621371192;
                return Integer.toString((int)distance) + " " + context.getString(R.string.settings_text_distance_miles_unit);
            } else { // kilometers

                distance = min / (float)1000;
                return Integer.toString((int)distance) + " " + context.getString(R.string.settings_text_distance_kilometer_unit);
            }
        }
    }

    /**
     * Only "mi" gets the miles label. The metres label covers "m" and every other stored value.
     */
    public static String getDistanceUnitTextString(Context context) {

        String distanceUnit = Utils.getDistanceUnit(context);
        String result = "";

        int id;
        switch (distanceUnit) {

            case "mi":
                id = R.string.settings_text_distance_miles_unit;
                break;
            case "m":
            default:
                id = R.string.settings_text_distance_meters_unit;
                break;
        }

        result = context.getString(id);
        return result;
    }

    /**
     * Reverse of getDistanceUnitTextString. The display text is compared with the localized unit
     * strings, and any unrecognised text falls back to "m".
     */
    public static String getDistanceUnitFromTextString(Context context, String textValue) {

        String result = "";

        if (textValue.equals(context.getString(R.string.settings_text_distance_meters_unit))) {

            // meters
            result = "m";
        } else if (textValue.equals(context.getString(R.string.settings_text_distance_miles_unit))) {

            // miles
            result = "mi";
        } else {

            // default
            result = "m";
        }

        return result;
    }

    /**
     * Reads the stored distance unit and returns "m" or "mi" for the known values. A missing or
     * empty value becomes "m" and is saved. The full words "Meters" and "Miles" are rewritten to
     * "m" and "mi" and saved back, so later reads need no conversion. Any other stored text is
     * returned unchanged.
     */
    public static String getDistanceUnit(Context context) {

        String result = getStringFromPref(context, context.getString(R.string.default_distance_key));
        String save = null;

        if (result == null || result.length() == 0) {

            // default
            result = "m";
            saveStringToPref(context, context.getString(R.string.default_distance_key), result);
        } else {

            switch (result) {

                case "Meters":
                    save = "m";
                    break;
                case "Miles":
                    save = "mi";
                    break;
            }

            if (save != null) {

                result = save;
                saveStringToPref(context, context.getString(R.string.default_distance_key), result);
            }
        }

        return result;
    }

    /**
     * Uses feet when the unit is "mi" and metres otherwise. Values are truncated to whole units.
     * For example, 10 m accuracy in the "mi" setting gives 32.8 ft, shown as "+/- 32" with the
     * feet label.
     */
    public static String getAccuracyMetersOrFeet(Context context, float accuracyInMeters) {

        String distanceUnit = getDistanceUnit(context);
        double accuracyDistance;

        if (distanceUnit.equals("mi")) { // feet

            accuracyDistance = (double)accuracyInMeters / .3048;
            return "+/- " + Integer.toString((int)accuracyDistance) + " " + context.getString(R.string.settings_text_distance_feet_unit);
        } else { // meters

            accuracyDistance = accuracyInMeters;
            return "+/- " + Integer.toString((int)accuracyDistance) + " " + context.getString(R.string.settings_text_distance_meter_unit);
        }
    }

    /**
     * Asks the platform Geocoder for one address at the coordinates and returns its first address
     * line. Any failure, including no geocoder backend, no network or an empty result list, is
     * caught and gives "".
     */
    public static String getCompleteAddressString(Context context, double latitude, double longitude) {

        String address = "";
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        try {

            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null) {

                // Each separator is turned into a line break. ", " is replaced before "," so that
                // no leading spaces are left behind. For example, "1 Main St, Town" becomes "1
                // Main St\nTown".
                address = addresses.get(0).getAddressLine(0).replace(", ", "\n").replace(",", "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return address;
    }

    /**
     * Combines the SDK's current location with the platform's last known fixes. If the platform
     * has no usable fix, the result is null. If it has one and the SDK callback has already
     * delivered a location when the method returns, the SDK location is returned instead.
     */
    public static Location getLastKnownLocation(final Context context) {

        // A one-element array lets the anonymous callbacks store a value that this method reads
        // later. It is read only once, at the end, so a callback that finishes after this method
        // returns has no effect.
        final Location[] fallBack = new Location[1];
        Sytalin.getCurrentLocation(context).done(new DoneCallback<com.sytalin.sdk.Location>() {
            @Override
            public void onDone(com.sytalin.sdk.Location sLocation) {

                fallBack[0] = sLocation.getLocation();
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error sError) {

                Log.e("Sytalin - fallback", sError.getMessage(context));
                fallBack[0] = null;
            }
        });

        Location location = null;

        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);

        // Walks the enabled providers from last to first and stops at the first usable fix. The
        // permission check is repeated for each provider because getLastKnownLocation requires
        // fine or coarse location.
        for (int i = providers.size() - 1; i >= 0; i--) {

            if (ActivityCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {

                location = mLocationManager.getLastKnownLocation(providers.get(i));

                if (location != null) {

                    // A fix at exactly 0,0 latitude and longitude is treated as a placeholder and
                    // discarded, and the next provider is tried.
                    if ((location.getLongitude() == 0) && (location.getLatitude() == 0)) {

                        location = null;
                    }
                }
            } else {

                location = null;
            }

            if (location != null) {

                break;
            }
        }

        if (location == null) {

            // return as error
            return null;
        } else {

            if (location != null && fallBack[0] != null) {

                return fallBack[0];
            } else {

                return location;
            }
        }
    }

    /**
     * Splits an incident title into regions and text. result[0] holds the regions or null, and
     * result[1] holds the title or null. A blank title leaves both entries null.
     */
    public static String[] getIncidentRegionsAndTitle(String title, String[] regions) {

        String[] result = new String[2];
        String trimmedTitle = title.trim();

        if (trimmedTitle.length() > 0) {

            // a title may start with its regions, separated by ": "
            int separatorIndex = trimmedTitle.indexOf(": ");
            // When regions exist and the title contains ": ", the text before the first separator
            // becomes the regions part. For example, "North: Road closed" gives {"North", "Road
            // closed"}. If nothing follows the separator, both entries stay null.
            if (regions.length > 0 && separatorIndex != -1) {

                String regionsPart = trimmedTitle.substring(0, separatorIndex);
                String titlePart = trimmedTitle.substring(separatorIndex + 2);

                if (titlePart.length() > 0) {

                    result[0] = regionsPart;
                    result[1] = titlePart;
                }
            } else {

                // Without a separator, the title is kept whole and the regions are joined with
                // "/". For example, {"A", "B"} gives "A/B". With no regions, result[0] stays null.
                if (regions.length > 0) {

                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < regions.length; i++) {

                        buffer.append(regions[i]);
                        if (i < regions.length - 1) {

                            buffer.append("/");
                        }
                    }

                    result[0] = buffer.toString();
                }

                result[1] = trimmedTitle;
            }
        }

        return result;
    }

    /**
     * Returns the input array unchanged when it is null, empty or there is no translation map.
     * Otherwise it returns a new array of the same length and order, with each region replaced by
     * its translation if one exists and kept as is otherwise.
     */
    public static String[] getTranslatedRegions(String[] regions, LinkedHashMap<String, String> translatedRegions) {

        ArrayList<String> regionsList = new ArrayList<String>();

        if (regions != null && regions.length > 0 && translatedRegions != null) {

            for (int i = 0; i < regions.length; i++) {

                // translate the region (if possible)
                String translatedRegion = translatedRegions.get(regions[i]);

                if (translatedRegion == null) {

                    translatedRegion = regions[i];
                }

                regionsList.add(translatedRegion);
            }

            regions = regionsList.toArray(new String[regionsList.size()]);
        }

        return regions;
    }

    /**
     * Turns the image grey only when the integer resource grayscaled_images is 1. Any other value
     * leaves the image's current color filter untouched.
     */
    public static void toGrayScaleByConfig(Context context, ImageView imageView) {

        if (context.getResources().getInteger(R.integer.grayscaled_images) == 1) {

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            imageView.setColorFilter(filter);
        }
    }

    public static int getEmergencyNumberDescription(AssistanceInformation.Type type) {

        switch (type) {
            case POLICE:
                return R.string.assinfo_police;
            case FIRE:
                return R.string.assinfo_fire;
            case MEDICAL:
                return R.string.assinfo_medical;
        }

        return R.string.assinfo_unknown;
    }

    /**
     * Returns the character count of the longest of the police, fire and medical labels in the
     * current locale.
     */
    public static int getEmergencyNumberDescriptionMaxLength(Context context) {

        int maxLength = 0;

        String policeString = context.getString(R.string.assinfo_police);
        String fireString = context.getString(R.string.assinfo_fire);
        String medicalString = context.getString(R.string.assinfo_medical);

        maxLength = Math.max(maxLength, policeString.length());
        maxLength = Math.max(maxLength, fireString.length());
        maxLength = Math.max(maxLength, medicalString.length());

        return maxLength;
    }

    /**
     * Types other than police, fire and medical fall back to the general service-provider icon.
     */
    public static int getEmergencyNumberIcon(AssistanceInformation.Type type) {

        switch (type) {
            case POLICE:
                return R.drawable.assistance_emergency_button_police_icon;
            case FIRE:
                return R.drawable.assistance_emergency_button_fire_icon;
            case MEDICAL:
                return R.drawable.assistance_emergency_button_medical_icon;
        }

        return R.drawable.assistance_service_provider_button_general_icon;
    }

    /**
     * Maps sub-types to the inverted icon variants. Unlisted sub-types fall back to the same
     * general icon as GENERAL.
     */
    public static int getEmergencyNumberSubTypeIcon(AssistanceInformation.SubType subType) {

        switch (subType) {
            case GENERAL:

                return R.drawable.assistance_service_provider_button_general_icon;

            case SECURITY:
                return R.drawable.assistance_emergency_button_police_inverted_icon;

            case MEDICAL:
                return R.drawable.assistance_emergency_button_medical_inverted_icon;
        }

        return R.drawable.assistance_service_provider_button_general_icon;
    }

    /**
     * Unlisted severities are shown as red here, unlike the outlined and solid circle variants
     * below, which fall back to yellow.
     */
    public static int getAlertIcon(Incident incident) {

        switch (incident.getSeverity()) {
            case LOW:

                return R.drawable.alert_detail_severity_green;

            case MEDIUM:

                return R.drawable.alert_detail_severity_yellow;

            case HIGH:

                return R.drawable.alert_detail_severity_red;
        }

        return R.drawable.alert_detail_severity_red;
    }

    /**
     * Outlined circle icons by severity, with yellow as the fallback.
     */
    public static int getAlertIconNotSolid(Incident incident) {

        switch (incident.getSeverity()) {
            case LOW:

                return R.drawable.ic_alert_green_circle;

            case MEDIUM:

                return R.drawable.ic_alert_yellow_circle;

            case HIGH:

                return R.drawable.ic_alert_red_circle;
        }

        return R.drawable.ic_alert_yellow_circle;
    }

    /**
     * Filled circle icons by severity, with the same yellow fallback as the outlined variant.
     */
    public static int getAlertIconSolid(Incident incident) {

        switch (incident.getSeverity()) {
            case LOW:

                return R.drawable.ic_alert_green_circle_sold;

            case MEDIUM:

                return R.drawable.ic_alert_yellow_circle_sold;

            case HIGH:

                return R.drawable.ic_alert_red_circle_sold;
        }

        return R.drawable.ic_alert_yellow_circle_sold;
    }

    /**
     * Parses the number with libphonenumber and returns {"+" + country calling code, national
     * number, original input}. On a parse failure, all three entries stay null.
     */
    public static String[] getPhoneNumberInfo(String phoneNumber) {

        String[] info = new String[3];
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {

            // No default region is given, so the number must carry its own international prefix
            // ("+" and a country code). Numbers in national format fail to parse.
            Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(phoneNumber, "");
            info[0] = "+" + Integer.toString(parsedNumber.getCountryCode());
            info[1] = Long.toString(parsedNumber.getNationalNumber());
            info[2] = phoneNumber;
        } catch (NumberParseException e) {

            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        return info;
    }

    /**
     * Returns the given permissions without SEND_SMS, in the original order. A null input yields
     * an empty array.
     */
    public static String[] getSMSFilteredPermissions(String[] permissions) {

        String[] smsPermission = new String[] {Manifest.permission.SEND_SMS};
        List<String> listFiltered = new ArrayList<String>();

        if (permissions != null) {

            for (int i = 0; i < permissions.length; i++) {

                if (!Arrays.asList(smsPermission).contains(permissions[i])) {

                    listFiltered.add(permissions[i]);
                }
            }
        }

        return listFiltered.toArray(new String[listFiltered.size()]);
    }

    /**
     * Like getSMSFilteredPermissions, but also removes READ_PHONE_STATE.
     */
    public static String[] getSMSAndPhoneStateFilteredPermissions(String[] permissions) {

        String[] smsPermission = new String[] {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE};
        List<String> listFiltered = new ArrayList<String>();

        if (permissions != null) {

            for (int i = 0; i < permissions.length; i++) {

                if (!Arrays.asList(smsPermission).contains(permissions[i])) {

                    listFiltered.add(permissions[i]);
                }
            }
        }

        return listFiltered.toArray(new String[listFiltered.size()]);
    }

    /**
     * A missing LOCATION_MODE setting leaves mode at 0, so it reads as location services off.
     */
    public static boolean locationServicesSettingGranted(Context context) {

        int mode = 0;
        try {

            mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {

        }

        return (mode != 0); // any mode other than off counts as enabled
    }

    /**
     * Appends matches to the caller's list rather than returning a new one, so existing entries
     * are kept. A point of interest is added once for each filter type it matches, so repeated
     * filter types add it repeatedly. Null poi or result arrays return without changes.
     */
    public static void getFilteredPointsOfInterest(PointOfInterest.PointOfInterestType[] filterTypes, PointOfInterest[] poi, List<PointOfInterest> result, Boolean onlyPreferred) {

        if (poi == null || result == null) {

            return;
        }

        for (int i = 0; i < poi.length; i++) {

            for (int j = 0; j < filterTypes.length; j++) {

                // With onlyPreferred set, a point also needs a preferred flag equal to 1.
                if (onlyPreferred) {

                    if (poi[i].getPreferred() == 1 && poi[i].getType().equals(filterTypes[j])) {

                        result.add(poi[i]);
                    }
                } else {

                    if (poi[i].getType().equals(filterTypes[j])) {

                        result.add(poi[i]);
                    }
                }
            }
        }
    }

    /**
     * Types not listed fall back to the hospital icon.
     */
    public static int getPointOfInterestTypeIcon(PointOfInterest pointOfInterest) {

        switch (pointOfInterest.getType()) {
            case HOSPITAL: {

                return R.drawable.hospital;
            }

            case DOCTOR_CLINIC: {

                return R.drawable.doctor_clinic;
            }

            case HOTEL: {

                return R.drawable.hotel;
            }
        }

        return R.drawable.hospital;
    }

    /**
     * Unlisted point-of-interest types get the unknown title rather than the hospital fallback
     * used by the icon methods.
     */
    public static int getPointOfInterestTypeTitle(PointOfInterest.PointOfInterestType poiType) {

        switch (poiType) {

            case HOSPITAL:
                return R.string.poi_hospital;

            case HOTEL:
                return R.string.poi_hotel;

            case DOCTOR_CLINIC:
                return R.string.poi_doctor_clinic;
        }

        return R.string.poi_unknown;
    }

    /**
     * Map-pin variant of getPointOfInterestTypeIcon, again falling back to the hospital pin.
     */
    public static int getPointOfInterestTypeMapIcon(PointOfInterest pointOfInterest) {

        switch (pointOfInterest.getType()) {
            case HOSPITAL: {

                return R.drawable.hospital_map;
            }

            case DOCTOR_CLINIC: {

                return R.drawable.doctor_clinic_map;
            }

            case HOTEL: {

                // Hotels whose source string exactly equals this value get their own map pin.
                // Every other hotel gets the standard hotel pin.
                if (pointOfInterest.getSource().equals("Safe|Hotels")) {

                    return R.drawable.hotel_map_sh;
                } else {

                    return R.drawable.hotel_map;
                }
            }
        }

        return R.drawable.hospital_map;
    }

    /**
     * Returns a fixed web page for each certificate type. The first three types share one page.
     * Unlisted types return "".
     */
    public static String getPointOfCertificateTypeURL(PointOfInterest.CertType certType) {

        switch (certType) {

            case CERTIFICATE:
                return "https://safehotels.com/certifications/";

            case PREMIUM:
                return "https://safehotels.com/certifications/";

            case EXECUTIVE:
                return "https://safehotels.com/certifications/";

            case COVID_CLEAN:
                return "https://safehotels.com/shop/";
        }

        return "";
    }

    /**
     * Unlisted certificate types get an empty placeholder drawable, so the view keeps its size
     * without showing an icon.
     */
    public static int getPointOfCertificateTypeIcon(PointOfInterest.CertType certType) {

        switch (certType) {

            case CERTIFICATE:
                return R.drawable.certificate;

            case PREMIUM:
                return R.drawable.premium;

            case EXECUTIVE:
                return R.drawable.executive;

            case COVID_CLEAN:
                return R.drawable.covid_clean;
        }

        return R.drawable.empty_dummy;
    }

    /**
     * Joins the localized title of each threat type, one per line, using the platform line
     * separator. For example, {CRIME, TERRORISM} gives the two titles on two lines. A null or
     * empty array returns "".
     */
    public static String parseThreatTypes(Context context, Sytalin.ThreatType[] threatTypes) {

        String typesString = null;
        if (threatTypes == null) {

            return "";
        }

        for (int i = 0; i < threatTypes.length; i++) {

            String typeString = context.getResources().getString(Utils.getThreatTypeTitle(threatTypes[i]));

            if (typeString != null) {

                if (typesString == null) {

                    typesString = typeString;
                } else {

                    typesString += System.getProperty("line.separator") + typeString;
                }
            }
        }

        if (typesString == null) {

            return "";
        }

        return typesString;
    }

    /**
     * Like parseThreatTypes, but uses each custom type's own description text and skips entries
     * whose description is null.
     */
    public static String parseCustomThreatTypes(Context context, CustomThreatType[] threatTypes) {

        String typesString = null;
        if (threatTypes == null) {

            return "";
        }

        for (int i = 0; i < threatTypes.length; i++) {

            String typeString = threatTypes[i].getDescription();

            if (typeString != null) {

                if (typesString == null) {

                    typesString = typeString;
                } else {

                    typesString += System.getProperty("line.separator") + typeString;
                }
            }
        }

        if (typesString == null) {

            return "";
        }

        return typesString;
    }

    /**
     * Only the first custom threat type's icon is used. An empty array, a null array or a first
     * entry without an icon returns null, even if later entries have icons.
     */
    public static Bitmap parseCustomThreatTypePrioIcon(CustomThreatType[] threatTypes) {

        if (threatTypes != null && threatTypes.length > 0) {

            Bitmap icon = threatTypes[0].getIcon();
            if (icon != null) {

                return icon;
            }
        }

        return null;
    }

    /**
     * Takes a zero-based position, so 0 is the lowest level and 9 the highest. Positions outside
     * 0–9 return null.
     */
    public static String getThreatColorByPosition(int i) {

        String color;
        switch (i + 1) {//Given Lowest threat level to Highest
            case 1://No
                color = "#26CC26";
                break;
            case 2://Negligible
                color = "#A2C409";
                break;
            case 3://Low
                color = "#CDDB11";
                break;
            case 4://Moderate
                color = "#F9DC00";
                break;
            case 5://Medium
                color = "#FFB744";
                break;
            case 6://Elevated
                color = "#FF834F";
                break;
            case 7://High
                color = "#F44C27";
                break;
            case 8://Severe
                color = "#E00000";
                break;
            case 9://Critical
                color = "#800000";
                break;
            case 10://Absolute
                color = "#200000";
                break;
            default:
                color = null;
        }
        return color;
    }

    /**
     * Converts a time parameter in seconds to a human readable text in hours and minutes, e.g. "25h 3m"
     * @param secondsIn the time in seconds
     * @return the time as hours and minutes, minutes left out when zero
     */
    public static String convertSecondsToHoursAndMinutes(long secondsIn) {

        // Splits the seconds into days, hours and minutes, then folds the days back into the hour
        // count, so hours can exceed 24. Leftover seconds are dropped. For example, 7200 s gives
        // "2h", and 3725 s gives 1 h, 2 min, 5 s, shown as "1h 2m".
        long days = secondsIn / 60 / 60 / 24;
        long hours = (secondsIn - (days * 60 * 60 * 24)) / 60 / 60;
        long minutes = (secondsIn - (days * 60 * 60 * 24) - (hours * 60 * 60)) / 60;
        long seconds = secondsIn - (days * 60 * 60 * 24) - (hours * 60 * 60) - (minutes * 60);

        String text = "";

        if (minutes == 0) {

            text = ""+((hours + (days * 24)) + "h");
        } else {

            text = ""+((hours + (days * 24)) + "h " + minutes + "m");
        }
        return text;
    }

    /**
     * Subtracts two dates and returns the difference in hours and minutes
     * @param d1 one date
     * @param d2 the other date
     * @return the difference as hours and minutes, minutes left out when zero
     */
    public static String substractDates(Date d1, Date d2) {

        // The argument order does not matter, because the difference is always taken as a positive
        // duration.
        long diff;
        if (d1.getTime() > d2.getTime()) {

            diff = d1.getTime() - d2.getTime();
        } else {

            diff = d2.getTime() - d1.getTime();
        }

        // Each unit is the millisecond difference divided and reduced modulo the next unit. For
        // example, 5,445,000 ms gives 45 s, 90 % 60 = 30 min, 1 h and 0 days, shown as "1h 30m".
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);

        long days = diffDays;
        long hours = diffHours;
        long minutes = diffMinutes;
        long seconds = diffSeconds;

        // Days are converted back to hours, so a 26-hour gap reads as "26h", not a day count.
        long convertedHours = (days * 24);

        String output = "";
        if (minutes == 0) {

            output = (hours + convertedHours) + "h";
        } else {

            output = (hours + convertedHours) + "h " + minutes + "m";
        }

        return output;
    }

    /**
     * Absolute difference in whole seconds, with leftover milliseconds truncated. For example, a
     * gap of 1999 ms returns 1.
     */
    public static long substractDatesInSeconds(Date d1, Date d2) {

        long diff;
        if (d1.getTime() > d2.getTime()) {

            diff = d1.getTime() - d2.getTime();
        } else {

            diff = d2.getTime() - d1.getTime();
        }

        return diff / 1000;
    }


    /**
     * Unlisted severities use the low-severity map pin.
     */
    public static int getAlertMapIcon(Incident.Severity severity) {

        switch (severity) {

            case HIGH:
                return R.drawable.alert_pin_severity_high;

            case LOW:
                return R.drawable.alert_pin_severity_low;

            case MEDIUM:
                return R.drawable.alert_pin_severity_medium;
        }

        return R.drawable.alert_pin_severity_low;
    }

    /**
     * Tag handler for Html.fromHtml that renders list items as bullets. Html calls handleTag for
     * tags it does not handle itself, which includes the "li_custom" name produced by
     * customizeListTags and, before Android N, plain "li".
     */
    public static class UlTagHandler implements Html.TagHandler {
        @Override
        public void handleTag(boolean opening, String tag,
                              Editable output, XMLReader xmlReader) {
            // A closing list tag adds a newline so that text after the list starts on its own
            // line.
            if (tag.equals("ul") && !opening) {
                // end of a list
                output.append("\n");
            }
            if (tag.equals("li") && opening) {
                // add a new line and some space
                output.append("\n\t\u2022 ");
            }
            // Renamed list items get the same newline, tab and bullet prefix as plain ones, so
            // both rendering paths look alike.
            if (tag.equals("li_custom") && opening) {
                // add a new line and some space
                output.append("\n\t\u2022 ");
            }
        }
    }
}
