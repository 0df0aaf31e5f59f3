package com.sytalin.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides some common methods for other classes in Sytalin
 *
 */
class SytalinUtilities {
    private static final String TAG = "SytalinUtilities";

    /**
     * @hide
     * Returns a data file for the Sytalin SDK. The files are used to store
     * SDK-related configuration and information.
     *
     * @param context the current Android application context
     * @param filename the name of the required file
     * @return a reference to the file
     */
    final static File getDataFile(Context context, String filename) {
        File f;
        if (Preferences.isVersionAboveOne(context)) {
            File dir = SytalinUtilities.getDataDirectory(context);
            f = new File(dir, filename);
        } else {
            f = context.getFileStreamPath(filename);
        }
        return f;
    }

    private static String encryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";

    // Returns the line number if READ_PHONE_STATE is granted; if it is empty and enableSimChange is set,
    // the SIM serial number is returned instead. Returns an empty string if nothing is available.
    static String getPhoneNumber(Context context, boolean enableSimChange) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumb = null;
        String simNumb = null;
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            try {
                phoneNumb = tm.getLine1Number();
            }catch(Exception e){

            }

            try {
                simNumb = tm.getSimSerialNumber();
            }catch(Exception e){

            }
            if(enableSimChange) {
                if (phoneNumb == null || phoneNumb.trim().isEmpty()) {
                    phoneNumb = simNumb;
                }
            }
        }

        return (phoneNumb == null || phoneNumb.trim().isEmpty()) ? "" : phoneNumb;
    }

    /**
     * Returns the file name of the json containing the local news for a specific language.
     *
     * @param language the isoCode2 for the country
     * @return the filename
     */
    final static String getAvailableLocalNewsFileName(String language) {
        return "availablelocalnews_" + language +".json";
    }

    /**
     * @hide
     * Returns the file name of the json containing region information.
     *
     * @param language the language of the information
     * @param regionId the region the information is for
     * @param informationFlags the region information flags
     * @param translationMethod the translation method used
     * @return the filename
     */
    final static String getRegionInformationFileName(String language, String regionId, int informationFlags, Configuration.TranslationMethod translationMethod) {
        return regionId + "_" + Sytalin.RegionInformationFlags.toString(informationFlags) + "_" + language + "_" + translationMethod.toString() + ".json";
    }

    /**
     * Truncates strings to a certain length
     *
     * @param input string to be truncated
     * @param length intended string length
     * @return truncated string
     */
    static String truncate(String input, int length) {
        if (input == null || input.length() <= length) {
            return input;
        } else {
            return input.substring(0, length);
        }
    }

    // Iteration count for the PBKDF2 key derivation.
    private static int pbkdf2Iterations = 20000;

    /**
     * Performs AES encryption and prepends a header including a version number.
     *
     * @param keyString the password to be used
     * @param dataString the data to be encrypted
     * @param versionNumber the version number written into the header
     * @return the encrypted data
     */
    static String encryptPayload(String keyString, String dataString, int versionNumber) {
        int saltSize = 10;

        byte[] iv = randomBytes(16);
        byte[] saltBytes = randomBytes(saltSize);
        byte[] contentBytes = null;
        try {
            contentBytes = dataString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] encrypted = aesEncrypt(keyString, contentBytes, iv, saltBytes);

        //
        // Everything encoded into a byte array.
        //
        byte[] buffer = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream =
                    new ByteArrayOutputStream();
            DataOutputStream out =
                    new DataOutputStream(byteArrayOutputStream);

            // 0 Format (1 byte)
            out.writeByte(0x02);

            // 1 Version number (4 bytes)
            out.writeInt(versionNumber);

            // 2 IV length (1 byte):              <n> 0-255
            out.writeByte(iv.length);

            // 3 IV (<IV length> bytes):          <encryption initialization vector>
            out.write(iv);

            // 4 Salt length (1 byte):            <s> 0-255
            out.writeByte(saltBytes.length);

            // 5 Salt (<salt length> bytes):      <password salt bytes>
            out.write(saltBytes);

            // 6 Content (<content length>) bytes
            out.write(encrypted);

            out.flush();

            buffer = byteArrayOutputStream.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }

        //
        // Base64 encoding to string.
        //
        String base64 = Base64.encodeToString(buffer, Base64.NO_WRAP);

        return base64;
    }

    private static byte[] generateDataOfLength(int length, int code) {

        String s = Integer.toString(code);
        StringBuffer toAppend = new StringBuffer("");
        for (int i=0; i<length; i+=s.length()) {
            toAppend.append(s);
        }

        String appended = toAppend.toString();
        byte[] bytes = null;
        try {
            bytes = appended.substring(0, length).getBytes("UTF-8");
            Log.d(TAG, "generateDataOfLength:" + new String(bytes));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    private static SecretKey deriveAesKey(String password, byte[] salt) {
        try {
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, pbkdf2Iterations, 128);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            byte[] keyBytes = secretKey.getEncoded();
            SecretKeySpec keySpecAES = new SecretKeySpec(keyBytes, "AES");
            return keySpecAES;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static byte[] randomBytes(int length) {
        byte[] buffer = new byte[length];

        SecureRandom random = new SecureRandom();
        random.nextBytes(buffer);

        return buffer;
    }

    private static byte[] aesEncrypt(String password, byte[] input, byte[] ivBytes, byte[] saltBytes) {
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        SecretKey key = deriveAesKey(password, saltBytes);
        byte[] output = null;

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            output = cipher.doFinal(input);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * @hide
     * Calculates the checksum for the given input string.
     *
     * @param input the input to compute the checksum for
     * @return the checksum
     */
    static String computeChecksumDigit(StringBuffer input) {
        StringBuffer message = input;
        String digit = "";
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            digester.update(message.toString().getBytes());
            byte[] bytes = digester.digest();
            String hex = SytalinUtilities.toHexString(bytes);
            digit = hex.substring(0, 1);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digit;
    }

    /**
     * @hide
     * Converts the bytes to a hexadecimal string.
     *
     * @param bytes the bytes to convert
     * @return the bytes in hexadecimal format
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder("");
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                hexString.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));
            }
        }
        return hexString.toString();
    }

    /**
     * @hide
     * Maps each country description to its translated description, or to itself
     * if no translation is present.
     *
     * @param country the JSON data about the countries
     * @return the descriptions mapped to their translations
     */
    static LinkedHashMap<String, String> parseDescriptionMap(JSONArray country) throws Exception {
        LinkedHashMap<String, String> languageDescriptions = new LinkedHashMap<String, String>();

        try {
            for (int i=0; i<country.length(); i++) {
                JSONObject obj = country.getJSONObject(i);

                if (obj.has("isoCode2") && obj.has("description")) {
                    String key;
                    String value;

                    if (!obj.has("translatedDescription")) {
                        key = obj.getString("description");
                        value = obj.getString("description");
                    } else {
                        key = obj.getString("description");
                        value = obj.getString("translatedDescription");
                    }

                    languageDescriptions.put(key, value);
                }
            }
        } catch (Exception e) {
            if (Sytalin.loggingEnabled) {
                Log.e(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
            }
        }

        return languageDescriptions;
    }

    static Set<String> getRegionIdsForCountries(Context context, Set<String> countries) {
        Set<String> regionIds = new HashSet<String>();

        try {
            JSONArray available = loadAvailableRegions(context, null);

            if (available != null && countries != null) {
                for (String country : countries) {
                    JSONObject regionInfo = SytalinUtilities.findCountry(available, country, null, null);
                    if (regionInfo != null) regionIds.add(regionInfo.getString("regionId"));
                }
            }
        } catch (Exception e) {
            if (Sytalin.loggingEnabled) {
                Log.e(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
            }
        }

        return regionIds;
    }

    /**
     * @hide
     * Returns the first country object from array that matches all of the given non-null values.
     *
     * @param array the array of objects
     * @param description the description to compare with
     * @param isoCode2 the isoCode2 to compare with
     * @param regionId the regionId to compare with
     * @throws Exception
     * @return The JSON object that corresponds to the search input, or null if nothing was found.
     */
    static JSONObject findCountry(JSONArray array, String description, String isoCode2, String regionId) throws Exception {
        if (array == null || (description == null && isoCode2 == null && regionId == null)) return null;

        try {
            for (int i=0; i<array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                if (obj.has("isoCode2") && (description == null || obj.getString("description").equals(description)) && (isoCode2 == null || obj.getString("isoCode2").equals(isoCode2)) && (regionId == null || obj.getString("regionId").equals(regionId))) {
                    return obj;
                }
            }
        } catch (Exception e) {
            if (Sytalin.loggingEnabled) {
                Log.e(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
            }
        }

        return null;
    }

    /**
     * @hide
     * Returns the object from array with the given language code, which must be native
     * if the translation method is NATIVE_ONLY.
     *
     * @param array the array of objects to search through
     * @param translationMethod the translation method to use
     * @param languageCode the language code to look for
     * @throws Exception
     * @return The JSON object that corresponds to the search input, or null if nothing was found.
     */
    static JSONObject findTranslationEntry(JSONArray array, Configuration.TranslationMethod translationMethod, String languageCode) throws Exception {
        try {
            for (int i=0; i<array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                if (obj.getString("code").equals(languageCode)) {
                    if (translationMethod == Configuration.TranslationMethod.NATIVE_ONLY) {
                        if (obj.getBoolean("native")) return obj;
                    } else {
                        return obj;
                    }
                }
            }
        } catch (Exception e) {
            if (Sytalin.loggingEnabled) {
                Log.e(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
            }
        }

        return null;
    }

    /**
     * @hide
     * Clears the flag bitmap cache
     */
    static void clearCache() {
        SytalinUtilities.flagCache = null;
    }

    /**
     * @hide
     * Deletes all SDK files.
     *
     * @param context the current Android application context
     */
    final static void deleteAllFiles(Context context) {
        for (File file : getDataDirectory(context).listFiles()) {
            file.delete();
        }
    }

    /**
     * @hide
     * Writes an encrypted string to a data file for the sdk delivers as byte array.
     *
     * @param context the current Android application context
     * @param filename the filename of the file to write to
     * @param contentString the (json) string to write
     */
    static void writeEncryptedString(Context context, String filename, String contentString) throws Exception {
        byte[] finalBytes;

        Boolean useEncryption = Preferences.isVersionAboveOne(context);

        try {
            byte[] dataBytes;

            if (useEncryption) {
                dataBytes = encryptWithPassword(contentString.getBytes(StandardCharsets.UTF_8), encryptionKey);
            } else {
                dataBytes = contentString.getBytes(StandardCharsets.UTF_8);
            }

            finalBytes = dataBytes;
        } catch (Exception e) {
            Log.e(TAG, "Error encrypting " + filename);
            return;
        }

        File file = SytalinUtilities.getDataFile(context, filename);
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(finalBytes);
        fos.close();
    }

    /**
     * @hide
     * Writes an encrypted array in json format to a data file for the sdk delivers as byte array.
     *
     * @param context the current Android application context
     * @param filename the filename of the file to write to
     * @param contentArray the (json) array to write
     */
    static void writeEncryptedArray(Context context, String filename, JSONArray contentArray) throws Exception {
        byte[] finalBytes;

        Boolean useEncryption = Preferences.isVersionAboveOne(context);

        try {
            byte[] dataBytes;

            if (useEncryption) {
                dataBytes = encryptWithPassword(contentArray.toString().getBytes(StandardCharsets.UTF_8), encryptionKey);
            } else {
                dataBytes = contentArray.toString().getBytes(StandardCharsets.UTF_8);
            }

            finalBytes = dataBytes;
        } catch (Exception e) {
            Log.e(TAG, "Error encrypting " + filename);
            return;
        }

        File file = SytalinUtilities.getDataFile(context, filename);
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(finalBytes);
        fos.close();
    }

    /**
     * @hide
     * Writes an encrypted object in json format to a data file for the sdk delivers as byte array.
     *
     * @param context the current Android application context
     * @param filename the filename of the file to write to
     * @param object the (json) object to write
     */
    static void writeEncryptedObject(Context context, String filename, JSONObject object) throws Exception {
        byte[] finalBytes;

        Boolean useEncryption = Preferences.isVersionAboveOne(context);

        try {
            byte[] dataBytes;

            if (useEncryption) {
                dataBytes = encryptWithPassword(object.toString().getBytes(StandardCharsets.UTF_8), encryptionKey);
            } else {
                dataBytes = object.toString().getBytes(StandardCharsets.UTF_8);
            }

            finalBytes = dataBytes;
        } catch (Exception e) {
            Log.e(TAG, "Error encrypting " + filename);
            return;
        }

        File file = SytalinUtilities.getDataFile(context, filename);
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(finalBytes);
        fos.close();
    }

    /**
     * @hide
     * Reads a text file from the data files and decrypts it into a string.
     *
     * @param context the current Android application context
     * @param filename the filename of the file to read
     * @return the file's contents
     */
    static String readDecryptedString(Context context, String filename) throws Exception {
        File file = SytalinUtilities.getDataFile(context, filename);
        Boolean useEncryption = Preferences.isVersionAboveOne(context);

        String content = null;

        try {
            if (file.exists()) {
                byte[] fileBytes = new byte[(int) file.length()];
                FileInputStream fin = new FileInputStream(file);
                fin.read(fileBytes);
                fin.close();

                if (useEncryption) {
                    content = new String(decryptWithPassword(fileBytes, encryptionKey), StandardCharsets.UTF_8);
                } else {
                    content = new String(fileBytes, StandardCharsets.UTF_8);
                }
            } else {
                Log.d(TAG, "No information available in " + filename);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error decrypting " + filename);
            return null;
        }

        return content;
    }

    /**
     * @hide
     * Reads a text file from the data files and decrypts it into a JSON array.
     *
     * @param context the current Android application context
     * @param filename the filename of the file to read
     * @return the file's contents in Json Array format, or null if unavailable
     */
    static JSONArray readDecryptedArray(Context context, String filename) throws Exception {
        File file = SytalinUtilities.getDataFile(context, filename);
        Boolean useEncryption = Preferences.isVersionAboveOne(context);

        JSONArray array = null;

        try {
            if (file.exists()) {
                byte[] fileBytes = new byte[(int) file.length()];
                FileInputStream fin = new FileInputStream(file);
                fin.read(fileBytes);
                fin.close();

                String content;
                if (useEncryption) {
                    content = new String(decryptWithPassword(fileBytes, encryptionKey), StandardCharsets.UTF_8);
                } else {
                    content = new String(fileBytes, StandardCharsets.UTF_8);
                }

                array = new JSONArray(content);
            } else {
                Log.d(TAG, "No information available in " + filename);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error decrypting " + filename);
            return null;
        }

        return array;
    }

    /**
     * @hide
     * Reads a text file from the data files and decrypts it into a JSON object.
     *
     * @param context the current Android application context
     * @param filename the filename of the file to read
     * @return the file's contents in Json Object format, or null if unavailable
     */
    static JSONObject readDecryptedObject(Context context, String filename) throws Exception {
        File file = SytalinUtilities.getDataFile(context, filename);
        Boolean useEncryption = Preferences.isVersionAboveOne(context);

        JSONObject object = null;

        try {
            if (file.exists()) {
                byte[] fileBytes = new byte[(int) file.length()];
                FileInputStream fin = new FileInputStream(file);
                fin.read(fileBytes);
                fin.close();

                String content;
                if (useEncryption) {
                    content = new String(decryptWithPassword(fileBytes, encryptionKey), StandardCharsets.UTF_8);
                } else {
                    content = new String(fileBytes, StandardCharsets.UTF_8);
                }

                object = new JSONObject(content);
            } else {
                Log.d(TAG, "No information available in " + filename);
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error decrypting " + filename);
            return null;
        }

        return object;
    }

    /**
     * @hide
     * Sends an SMS to the SMS gateway.
     *
     * @param context the current Android application context
     * @param text the message to send
     * @return true if the SMS was sent successfully
     */
    static boolean sendSms(Context context, String text, boolean flagUseBroadcastIntents, Activity callerActivity, int replyActivityRequestCode) {
        SmsManager smsManager;

        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String smsGateway = Preferences.getSmsGateway(context, DeviceInfoCollector.getSimMobileCountryCode(tm));

        if (text != null && !text.isEmpty()) {
            if (smsGateway != null && !smsGateway.isEmpty()) {
                if (flagUseBroadcastIntents) {
                    String SENT = "SMS_SENT";
                    String DELIVERED = "SMS_DELIVERED";

                    PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                            new Intent(SENT), 0);

                    PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                            new Intent(DELIVERED), 0);

                    smsManager = SmsManager.getDefault();

                    smsManager.sendTextMessage(smsGateway, null, text, sentPI, deliveredPI);
                } else {
                    String defaultSmsPackage = android.provider.Telephony.Sms.getDefaultSmsPackage(context);
                    Intent smsIntent = new Intent(
                        Intent.ACTION_SENDTO,
                        Uri.parse("smsto:" + smsGateway)
                    );
                    smsIntent.putExtra("sms_body", text);
                    smsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    if (defaultSmsPackage != null) {
                        smsIntent.setPackage(defaultSmsPackage);
                    }

                    if (callerActivity != null) {
                        callerActivity.startActivityForResult(smsIntent, replyActivityRequestCode);
                    } else {
                        context.startActivity(smsIntent);
                    }
                }

                return true;
            } else {
                Log.e(TAG, "send: Failed to get SMS gateway.");
            }
        } else {
            Log.e(TAG, "send: No text to send.");
        }

        return false;
    }

    /**
     * @hide
     * Creates an SMS-message with phone status and sends it to the SMS gateway.
     *
     * @param context the current Android application context
     * @param flagIncludeLocation indicates if the message should include location and date of last location change
     * @return true if the SMS was sent successfully
     */
    static boolean sendPhoneStatusSms(Context context, boolean flagIncludeLocation, boolean flagUseBroadcastIntents, Activity callerActivity, int replyActivityRequestCode) {
        StringBuffer sb = new StringBuffer("");

        String longitude = "";
        String latitude = "";
        String altitude = "";
        String subregionId = "";
        String countryCode2 = "";

        boolean flagSendGriddedLocation = false;
        boolean flagSendLocation = false;
        boolean flagSendSubregionId = false;
        boolean flagSendCountryCode2 = false;

        long fifteenMinutes = 1000 * 60 * 15;
        Date currentDate = new java.util.Date();

        if (!flagIncludeLocation) {
            switch(Configuration.getTrackingMethod(context)) {
                case COUNTRY:
                    flagSendCountryCode2 = true;
                    break;
                case SUBREGION:
                    flagSendCountryCode2 = true;
                    flagSendSubregionId = true;
                    break;
                case CITY:
                    flagSendCountryCode2 = true;
                    flagSendSubregionId = true;
                    flagSendLocation = true;
                    flagSendGriddedLocation = true;
                    break;
                case PRECISE:
                    flagSendCountryCode2 = true;
                    flagSendSubregionId = true;
                    flagSendLocation = true;
                    break;
                default:
                    break;
            }
        } else {
            flagSendCountryCode2 = true;
            flagSendSubregionId = true;
            flagSendLocation = true;
        }

        if(flagSendCountryCode2) {
            if(DeviceInfoCollector.getCountryCode(context) != null && DeviceInfoCollector.getCountryCode(context).length() > 0) {
                countryCode2 = DeviceInfoCollector.getCountryCode(context);
            }
        }

        if(flagSendSubregionId) {
            if(DeviceInfoCollector.getSubregionCode(context) != null && DeviceInfoCollector.getSubregionCode(context).length() > 0) {
                subregionId = DeviceInfoCollector.getSubregionCode(context);
            }
        }

        //only send location data if last location is not older than 15 minutes
        boolean flagLocationFresh = ((currentDate.getTime() - Preferences.getLocationTimeStamp(context)) < fifteenMinutes) ? true : false;
        if(flagSendLocation && flagLocationFresh) {
            longitude = Preferences.getLongitude(context);
            latitude = Preferences.getLatitude(context);
            altitude = Preferences.getAltitude(context);

            // grid the location to get settlement information
            if(flagSendGriddedLocation) {
                com.sytalin.sdk.Location loc = Location.getGriddedCurrentLocation(context, Preferences.getAnonymizeGridSize(context));
                if (loc != null) {
                    longitude = String.valueOf(loc.getLocation().getLongitude());
                    latitude = String.valueOf(loc.getLocation().getLatitude());
                }
            }
        }

        //SMS HEADER
        sb.append("RP");
        sb.append("1");
        sb.append("S");
        sb.append("6");

        TelephonyManager tman = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        StringBuilder sbplain = new StringBuilder("");
        sbplain.append(escapeHashes(SytalinUtilities.truncate(Preferences.getPassword(context), 5))); //client password
        sbplain.append("#");
        if(flagSendCountryCode2) {
            sbplain.append(SytalinUtilities.truncate(SytalinUtilities.toBase36(DeviceInfoCollector.getMobileCountryCode(tman)), 3));
        }

        sbplain.append("#");
        if(flagSendCountryCode2) {
            sbplain.append(SytalinUtilities.truncate(SytalinUtilities.toBase36(DeviceInfoCollector.getMobileNetworkCode(tman)), 3));
        }
        sbplain.append("#");

        if(!countryCode2.equals("")) sbplain.append(SytalinUtilities.truncate(countryCode2, 2));
        sbplain.append("#");

        if(!longitude.equals("")) sbplain.append(SytalinUtilities.truncate(SytalinUtilities.trimDecimalPlaces(longitude), 10)); //longitude
        sbplain.append("#");

        if(!latitude.equals("")) sbplain.append(SytalinUtilities.truncate(SytalinUtilities.trimDecimalPlaces(latitude), 10)); //latitude
        sbplain.append("#");

        sbplain.append(SytalinUtilities.truncate(SytalinUtilities.toBase36(DeviceInfoCollector.getImsi(context, tman)), 15)); //end user IMSI
        sbplain.append("#");

        sbplain.append(escapeHashes(SytalinUtilities.truncate(DeviceInfoCollector.getSimCountryIso(tman), 2))); //end user country

        sbplain.append("#");
        sbplain.append(escapeHashes(SytalinUtilities.truncate(DeviceInfoCollector.getAppVersion(), 6))); //application version
        sbplain.append("#");

        if(!altitude.equals("")) sbplain.append(SytalinUtilities.truncate(SytalinUtilities.trimDecimalPlaces(altitude), 10)); //altitude
        sbplain.append("#");

        if(!countryCode2.equals("")) sbplain.append(SytalinUtilities.truncate(countryCode2, 2)); //user country
        sbplain.append("#");

        if(!subregionId.equals("")) sbplain.append(SytalinUtilities.truncate(subregionId, 10));

        sbplain.append("#");

        // encode and encrypt the content with the SMS password and receiver key
        String smsPassword = Preferences.getSmsPassword(context);
        String senderKeyString = Preferences.getReceiverKey(context);
        if(senderKeyString.isEmpty()){
            Log.e(TAG, "Insufficient information to send phone status sms.");
            return false;
        }
        int senderKeyInt = Integer.parseInt(senderKeyString);

        String result = encodeMessage(sbplain.toString(), smsPassword, senderKeyInt);
        sb.append(result);
        sb.append(computeChecksumDigit(sb));

        return sendSms(context, sb.toString(), flagUseBroadcastIntents, callerActivity, replyActivityRequestCode);
    }

    /**
     * @hide
     * returns true if none of the required permissions is missing
     * @param context Context
     * @param requiredPermissions Permissions to check
     */
    static boolean hasPermissions(Context context, String[] requiredPermissions) {
        String[] missingPermissions = getMissingPermissions(context);

        if (requiredPermissions.length > 0 && missingPermissions.length > 0) {
            for(int i = 0; i<requiredPermissions.length; i++) {
                if(Arrays.asList(missingPermissions).contains(requiredPermissions[i])) {
                    return false;
                }
            }
        }

        return true;
    }


    private static File sytalinDirectory;

    /**
     * @hide
     * Returns the data folder for Sytalin.
     *
     * @param context the current Android application context
     * @return Sytalin's data directory
     */
    final static File getDataDirectory(Context context)
    {
        if (sytalinDirectory == null) {
            File safeturedir = new File(context.getFilesDir(), "safeturesdk");
            safeturedir.mkdir();

            sytalinDirectory = safeturedir;
        }

        return sytalinDirectory;
    }

    /**
     * @hide
     * Computes the base36 of the input string.
     *
     * @param input the decimal string to be converted
     * @return the base36 representation
     */
    static String toBase36(String input) {
        String inputBase36 = "";
        if (input != null) {
            try {
                inputBase36 = new BigInteger(input).toString(36);
            } catch (java.lang.NumberFormatException e) {
                Log.d(TAG, "getBase36String - NumberFormatException - Use empty string");
            }
        }

        return inputBase36;
    }

    static String encodeMessage(String plainText, String secret, int keyCode) {
        //
        // The text is uppercased, reduced to 6-bit symbols and packed four symbols
        // into three bytes before it is encrypted.
        //

        int ivLength = 16;

        byte[] iv = generateDataOfLength(ivLength, keyCode);

        int saltLength = 10;
        byte[] saltBytes = generateDataOfLength(saltLength, keyCode);

        plainText = plainText.toUpperCase(Locale.ENGLISH);
        byte[] tmpBytes = new byte[32];

        byte[] buffer = new byte[plainText.length()];

        for(int i=0; i<buffer.length; i++) {
            int t = (byte)plainText.charAt(i);
            if(t > 63) {
                t = t-64;
            }
            if(t<0) t=0;
            buffer[i] = (byte)t;
        }

        Log.d(TAG, "input size " + plainText.length());

        try {
            ByteArrayOutputStream byteArrayOutputStream =
                    new ByteArrayOutputStream();

            DataOutputStream out =
                    new DataOutputStream(byteArrayOutputStream);

            for(int i=0; i<buffer.length; i+=4) {
                byte b0 = buffer[i];
                byte b1 = (i+1 < buffer.length) ? buffer[i+1] : 0x00;
                byte b2 = (i+2 < buffer.length) ? buffer[i+2] : 0x00;
                byte b3 = (i+3 < buffer.length) ? buffer[i+3] : 0x00;

                byte oc0 = (byte)((b0 << 2 & 0xFC) | (byte)(b1 >> 4 & 0x03)); // = 11 111100 + 00 000011
                out.writeByte(oc0);

                byte oc1 = (byte)((b1 << 4 & 0xF0) | (byte)(b2 >> 2 & 0x0F)); // = 1111 0000 + 0000 1111
                out.writeByte(oc1);

                byte oc2 = (byte)((b2 << 6 & 0xC0) | (byte)(b3 & 0x3F)); // = 11 000000 + 00 111111
                out.writeByte(oc2);
            }

            out.flush();

            tmpBytes = byteArrayOutputStream.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "packedBuffer size " + tmpBytes.length);

        //
        // AES encryption
        //
        byte[] encrypted = aesEncrypt(secret, tmpBytes, iv, saltBytes);

        //
        // Final data: format byte, key code (4 bytes) and the encrypted content.
        //
        byte[] buffer2 = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream =
                    new ByteArrayOutputStream();
            DataOutputStream out =
                    new DataOutputStream(byteArrayOutputStream);

            out.writeByte(0x02);
            out.writeInt(keyCode);

            out.write(encrypted);

            out.flush();
            buffer2 = byteArrayOutputStream.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return Base64.encodeToString(buffer2, Base64.NO_WRAP);
    }

    /**
     * @hide
     * Returns a set of country names for the given region ids.
     *
     * @param context the current Android application context
     * @param regionIds the set of region ids to get country names for
     * @return the set of names
     */
    static Set<String> getCountryNames(Context context, Set<String> regionIds) {
        Set<String> countries = new HashSet<String>();

        try {
            JSONArray available = loadAvailableRegions(context, null);

            if (available != null && regionIds != null) {
                for (String regionId : regionIds) {
                    JSONObject regionInfo = SytalinUtilities.findCountry(available, null, null, regionId);
                    if (regionInfo != null) countries.add(regionInfo.getString("description"));
                }
            }
        } catch (Exception e) {
            if (Sytalin.loggingEnabled) {
                Log.e(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
            }
        }

        return countries;
    }

    /**
     * @hide
     * Opens the dialer with the emergency number passed.
     *
     * @param context the current context
     * @param emergencyNumber the number you want to call.
     */
    static void dialEmergencyNumber(Context context, String emergencyNumber) {
        Log.w(TAG, "Start calling emergency number");
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + emergencyNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        return;
    }

    /**
     * @hide
     * Decrypts data produced by encryptWithPassword: the first 16 bytes are the IV,
     * the rest is the AES-CBC cipher text.
     */
    public static byte[] decryptWithPassword(byte[] data, String password) throws Exception {
        byte[] iv = new byte[16];
        System.arraycopy(data, 0, iv, 0, iv.length);
        IvParameterSpec ivspec = new IvParameterSpec(iv);

        byte[] cipherText = new byte[data.length - iv.length];
        System.arraycopy(data, iv.length, cipherText, 0, cipherText.length);

        byte[] final_key = new byte[16];
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(password.getBytes());
        System.arraycopy(digest.digest(), 0, final_key, 0, final_key.length);

        SecretKeySpec skeySpec = new SecretKeySpec(final_key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);

        return cipher.doFinal(cipherText);
    }

    /**
     * @hide
     * Encrypts the values with AES-CBC using a key derived from the SHA-256 of the password.
     * The random IV is prepended to the result.
     */
    public static byte[] encryptWithPassword(byte[] values, String password) throws Exception
    {
        byte[] iv = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        byte[] final_key = new byte[16];
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(password.getBytes("UTF-8"));
        System.arraycopy(digest.digest(), 0, final_key, 0, final_key.length);

        SecretKeySpec skeySpec = new SecretKeySpec(final_key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);

        byte[] encrypted = cipher.doFinal(values);
        byte[] encryptedBytes = new byte[encrypted.length + iv.length];
        System.arraycopy(iv, 0, encryptedBytes, 0, iv.length);
        System.arraycopy(encrypted, 0, encryptedBytes, iv.length, encrypted.length);

        return encryptedBytes;
    }

    /**
     * @hide
     * Returns all customer groups in the given json array.
     *
     * @param array the array of customer groups
     * @return the customer groups
     * @throws Exception
     */
    static CustomerGroup[] parseCustomerGroups(JSONArray array) throws Exception {
        CustomerGroup[] groups = null;

        try {
            List<CustomerGroup> list = new ArrayList<CustomerGroup>();

            for (int i=0; i<array.length(); i++) {
                CustomerGroup group = CustomerGroup.parseCustomerGroup(array.getJSONObject(i));
                list.add(group);
            }

            groups = list.toArray(new CustomerGroup[list.size()]);
        } catch (Exception e) {
            if (Sytalin.loggingEnabled) {
                Log.e(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
            }
            groups = new CustomerGroup[] {};
        }

        return groups;
    }

    /**
     * @hide
     * Computes the SHA-1 hash of seed and deviceId.
     * @param context the current Android application context.
     * @return the SHA-1 hash of the deviceId with the seed
     */
    static String computeDeviceHash(Context context) {
        String hash = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            digester.update((Preferences.getPasswordHashSeed(context) + Preferences.getDeviceId(context)).getBytes());
            byte[] bytes = digester.digest();
            hash = SytalinUtilities.toHexString(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * @hide
     * trims the decimal places of the given string to at most 5 digits.
     * @param number the number to trim
     * @return the new String, or an empty string if it contains no dot
     */
    static String trimDecimalPlaces(String number){
        // -1 means there is no dot in the string, so don't proceed further.
        int idx = number.indexOf(".");

        if(idx == -1) {
            return "";
        }
        else if (number.length() < 7) {
            return number;
        }
        else {
            // cut after at most 5 decimal places, but not beyond the available decimals
            String decimals = number.substring(number.lastIndexOf(".")+1);
            int emit=Math.min(idx+6,(idx+decimals.length()+1));
            number = number.substring(0,emit);
        }
        return number;
    }

    /**
     * @hide
     * Gets sim changed information string.
     *
     * @param context the current Android application context.
     * @return a formatted string that includes info about the sim change (sim operator name, iso2, mcc, mnc)
     */
    static String getSimInfo(Context context) {
        TelephonyManager tman = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tman == null) return "";

        String simOperatorName = tman.getSimOperatorName();
        String simISO2 = DeviceInfoCollector.getSimCountryIso(tman);

        String  simMCC = DeviceInfoCollector.getSimMobileCountryCode(tman);
        String simMNC = DeviceInfoCollector.getSimMobileNetworkCode(tman);

        simOperatorName = (simOperatorName == null) ? "" : simOperatorName;
        simISO2 = (simISO2 == null) ? "" : simISO2;
        simMCC = (simMCC == null) ? "" : simMCC;
        simMNC = (simMNC == null) ? "" : simMNC;

        if (simISO2.equals("") && simMCC.equals("") && simMNC.equals("")) {
            Log.d(TAG, "Skipping SIM change since simISO2, simMCC and simMNC all are empty.");

            return "";
        }

        return String.format(Locale.US, "%s#%s#%s#%s", simOperatorName, simISO2, simMCC, simMNC);
    }

    /**
     * @hide
     * Escapes "$" as "$$" and "#" as "$#" in the string, since an unescaped # marks
     * a field boundary in the SMS message.
     *
     * @return the escaped string, or null if the input is null
     */
    static String escapeHashes(String input) {
        String content = input;

        if (content != null) {
            content = content.replace("$", "$$");
            content = content.replace("#", "$#");
        }

        return content;
    }

    /**
     * @hide
     * Returns whether the SIM has changed since the last call to this method.
     * @param context the current Android application context.
     * @return true if the SIM has changed, false otherwise.
     */
    static boolean hasSimChanged(Context context) {
        String savedSim = Preferences.getSim(context);

        String phoneNumb = SytalinUtilities.getPhoneNumber(context, savedSim.equals("SIM-UNKNOWN") || !savedSim.trim().isEmpty());

        String simInfo = getSimInfo(context); //get complete sim information string

        //write new content to preferences
        Preferences.setSim(context, simInfo);

        if((simInfo.length() > 0 && !savedSim.equals("SIM-UNKNOWN") && !savedSim.equals(simInfo) && !savedSim.equals(phoneNumb))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @hide
     * Loads the available regions JSON, falling back to the current language, English
     * and the unlocalized file.
     *
     * @param context the current Android application context.
     * @param language the preferred language, or null
     * @return the available regions, or null if none could be loaded
     */
    static JSONArray loadAvailableRegions(Context context, String language) {
        JSONArray availableRegions = null;

        try {
            if (language != null) availableRegions = SytalinUtilities.readDecryptedArray(context, "availableregions_" + language + ".json");

            if (availableRegions == null) availableRegions = SytalinUtilities.readDecryptedArray(context, "availableregions_" + Configuration.getCurrentLanguage(context) + ".json");
            if (availableRegions == null) availableRegions = SytalinUtilities.readDecryptedArray(context, "availableregions_en.json");
            if (availableRegions == null) availableRegions = SytalinUtilities.readDecryptedArray(context, "availableregions.json");
        } catch (Exception e) {
            if (Sytalin.loggingEnabled) {
                Log.e(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
            }
        }

        return availableRegions;
    }

    static boolean isSimValidated(Context context) {
        String validatedSim = Preferences.getValidatedSim(context);

        boolean hasPhoneNumber = validatedSim.equals("VALIDATED-SIM-UNKNOWN") || !validatedSim.trim().isEmpty();

        return (!validatedSim.equals("VALIDATED-SIM-UNKNOWN") && (validatedSim.equals(SytalinUtilities.getSimInfo(context)) || validatedSim.equals(SytalinUtilities.getPhoneNumber(context, hasPhoneNumber))));
    }

    private static HashMap<String, Bitmap> flagCache;

    static Bitmap getFlagBitmap(Context context, String countryIso2) {
        if(flagCache == null) {
            if(!loadFlagBitmaps(context)) {
                return null;
            }
        }

        return flagCache.get(countryIso2);
    }

    private static boolean loadFlagBitmaps(Context context) {
        HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

        try {
            JSONObject availableFlagObject = SytalinUtilities.readDecryptedObject(context, "allflags.json");

            if (availableFlagObject == null) return false;

            Iterator iterator = availableFlagObject.keys();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();

                if (availableFlagObject.get(key) instanceof String){
                    String encodedImage = availableFlagObject.getString(key);
                    encodedImage = encodedImage.substring(encodedImage.indexOf("base64,") + 7);

                    if (encodedImage != null && encodedImage.length() > 0) {
                        byte[] bitmapData = Base64.decode(encodedImage, Base64.DEFAULT);
                        Bitmap flagBitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);

                        bitmaps.put(key, flagBitmap);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));

            return false;
        }

        SytalinUtilities.flagCache = bitmaps;
        return true;
    }

    static String[] getMissingPermissions(Context context) {
        List<String> missingPermissions = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
            }
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.SEND_SMS);
        }

        return missingPermissions.toArray(new String[0]);
    }

    static boolean isLocationEnabled(Context context) {
        if(Build.VERSION.SDK_INT >= 19) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                Log.e(TAG, e.toString());
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // This is Deprecated in API 19
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            return !locationProviders.isEmpty();
        }
    }

    public static String getDeviceIdentifier(Context context) {
        TelephonyManager tman = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String packageName = context.getPackageName();

        String companyPrefix = "";
        if (packageName.toLowerCase().contains("g4s")) {
            companyPrefix = "partner1-";
        } else if (packageName.toLowerCase().contains("srs")) {
            companyPrefix = "partner2-";
        } else if (packageName.toLowerCase().contains("travelguardian")) {
            companyPrefix = "PARTNER3-";
        } else if (packageName.toLowerCase().contains("totravel")) {
            companyPrefix = "PARTNER4-";
        } else if (packageName.toLowerCase().contains("resia")) {
            companyPrefix = "PARTNER5-";
        } else if (packageName.toLowerCase().contains("gws")) {
            companyPrefix = "PARTNER6-";
        } else if (packageName.toLowerCase().contains("safeguard")) {
            companyPrefix = "PARTNER7-";
        } else if (packageName.toLowerCase().contains("safey")) {
            companyPrefix = "PARTNER8-";
        } else if (packageName.toLowerCase().contains("travelknight")) {
            companyPrefix = "PARTNER9-";
        }

        String identifier = companyPrefix;

        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            try {
                final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                final String deviceId = tm.getDeviceId();

                identifier += deviceId;
            } catch (Exception e) {

            }
        }

        return identifier;
    }
}
