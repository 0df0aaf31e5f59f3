/*
 * Builds a JSON snapshot of the device for the SDK: hardware and OS identity, the stored device
 * id, telephony details from TelephonyManager, network and battery state, and location data whose
 * extent depends on the tracking method. buildDeviceInfo calls every other helper here. The
 * helpers that read protected or optional values fall back to an empty string, null or zero when a
 * permission is missing, the source is absent or the platform call throws. Stored values come from
 * Preferences and Configuration, and building the payload also clears the stored phone-status
 * error text after copying it in.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and no fields, so each call rereads the system services and
 * preferences.
 */
class DeviceInfoCollector {
  /**
   * The version string is fixed in code and reported as appVersion.
   */
  static String getAppVersion() {
    return "1.9.30";
  }

  /**
   * The operator string starts with the three-digit country code, so "310260" returns "310". Null,
   * blank or shorter-than-three strings give null rather than a partial code.
   */
  static String getMobileCountryCode(TelephonyManager telephonyManager) {
    String networkOperator = telephonyManager.getNetworkOperator();
    if (networkOperator != null && !networkOperator.trim().equals("") && networkOperator.length() >= 3) {
      return networkOperator.substring(0, 3);
    } else {
      return null;
    }
  }

  /**
   * Returns the GSM location area code as decimal text. It returns an empty string when
   * READ_PHONE_STATE is not granted, no cell location is known, the cell is not GSM, or the lookup
   * throws.
   */
  static String getLocationAreaCode(Context mContext, TelephonyManager telephonyManager) {
    String networkOperator = "";
    if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
      try {
        CellLocation cellLocation = telephonyManager.getCellLocation();
        if (cellLocation != null) {
          // Only GsmCellLocation carries a LAC here; other CellLocation subclasses leave the
          // result empty.
          if (cellLocation instanceof GsmCellLocation) {
            networkOperator = Integer.toString(((GsmCellLocation) cellLocation).getLac());
          }
        }
      } catch (Exception e) {
        networkOperator = "";
      }
    }

    return networkOperator;
  }

  /**
   * Follows the same permission and fallback rules as getLocationAreaCode, but reports the GSM
   * cell id.
   */
  static String getCellId(Context mContext, TelephonyManager telephonyManager) {
    String networkOperator = "";
    if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
      try {
        CellLocation cellLocation = telephonyManager.getCellLocation();
        if (cellLocation != null) {
          if (cellLocation instanceof GsmCellLocation) {
            networkOperator = Integer.toString(((GsmCellLocation) cellLocation).getCid());
          }
        }
      } catch (Exception e) {
        networkOperator = "";
      }
    }

    return networkOperator;
  }

  /**
   * Everything after the first three characters is taken as the network code, so "310260" yields
   * "260" and a bare "310" yields an empty string. Unusable input gives null, matching
   * getMobileCountryCode.
   */
  static String getMobileNetworkCode(TelephonyManager telephonyManager) {
    String networkOperator = telephonyManager.getNetworkOperator();
    if (networkOperator != null && !networkOperator.trim().equals("") && networkOperator.length() >= 3) {
      return networkOperator.substring(3);
    } else {
      return null;
    }
  }

  /**
   * Maps the tracking method to the numeric string sent as trackingMethod, "0" to "4" in the order
   * listed. Any value not matched falls through to an empty string.
   */
  static String getTrackingMethodCode(Configuration.TrackingMethod trackingMethod) {
    if (trackingMethod == Configuration.TrackingMethod.DISABLED) {
      return "0";
    } else if (trackingMethod == Configuration.TrackingMethod.COUNTRY) {
      return "1";
    } else if (trackingMethod == Configuration.TrackingMethod.PRECISE) {
      return "2";
    } else if (trackingMethod == Configuration.TrackingMethod.SUBREGION) {
      return "3";
    } else if (trackingMethod == Configuration.TrackingMethod.CITY) {
      return "4";
    }
    return "";
  }

  /**
   * Both arguments are unboxed, so they must be non-null. From Android Q, the background
   * permission gives "3", foreground-only gives "4" and neither gives "2". Earlier versions look
   * only at the foreground permission, giving "3" or "2", so "3" stands for different grants on
   * different versions.
   */
  static String getLocationAuthorizationCode(Boolean authorizedAlways, Boolean authorizedWhenInUse) {
    String locationAuthorized = "2";
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      if (authorizedAlways) {
        locationAuthorized = "3";
      } else if (authorizedWhenInUse) {
        locationAuthorized = "4";
      }
    } else {
      locationAuthorized = authorizedWhenInUse ? "3" : "2";
    }

    return locationAuthorized;
  }

  static String getSimCountryIso(TelephonyManager telephonyManager) {
    return telephonyManager.getSimCountryIso();
  }

  /**
   * Applies the same split as getMobileCountryCode to the SIM's home operator, which can differ
   * from the serving network.
   */
  static String getSimMobileCountryCode(TelephonyManager telephonyManager) {
    String networkOperator = telephonyManager.getSimOperator();
    if (networkOperator != null && !networkOperator.trim().equals("") && networkOperator.length() >= 3) {
      return networkOperator.substring(0, 3);
    } else {
      return null;
    }
  }

  /**
   * SIM counterpart of getMobileNetworkCode, with the same slicing and null rules.
   */
  static String getSimMobileNetworkCode(TelephonyManager telephonyManager) {
    String networkOperator = telephonyManager.getSimOperator();
    if (networkOperator != null && !networkOperator.trim().equals("") && networkOperator.length() >= 3) {
      return networkOperator.substring(3);
    } else {
      return null;
    }
  }

  /**
   * Returns an empty string without READ_PHONE_STATE or if getSubscriberId throws. Otherwise it
   * returns whatever the platform gives, which may be null.
   */
  static String getImsi(Context context, TelephonyManager telephonyManager) {
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
      String imsi = "";
      try {
        imsi = telephonyManager.getSubscriberId();
      } catch (Exception e) {
        imsi = "";
      }

      return imsi;
    }

    return "";
  }

  /**
   * Uses the same permission and exception fallback as getImsi, for the SIM serial number.
   */
  static String getSimSerialNumber(Context context, TelephonyManager telephonyManager) {
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
      String simSerialNumber = "";
      try {
        simSerialNumber = telephonyManager.getSimSerialNumber();
      } catch (Exception e) {
        simSerialNumber = "";
      }

      return simSerialNumber;
    }

    return "";
  }

  /**
   * When trackingAuthorized is true, all location fields are enabled except anonymization.
   * Otherwise location fields are sent only while trackingPending holds and either an emergency
   * has been counted or the stored service-enabled flag equals its default; the tracking method
   * then chooses how much is sent. JSONException from put propagates to the caller.
   */
  static JSONObject buildDeviceInfo(Context context, boolean trackingPending, boolean trackingAuthorized) throws JSONException {
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    JSONObject payload = new JSONObject();

    // decide which location-related fields are reported
    boolean sendNetOperator = false;
    boolean sendSubregionIso = false;
    boolean sendLatLong = false;
    boolean sendLacCid = false;
    boolean anonymizeLocation = false;
    if (!trackingAuthorized) {
      if (trackingPending && (Preferences.getEmergencyStatusCount(context, 0) > 0
          || Configuration.isServiceEnabled(context) == Configuration.defaultServiceEnabled)) {
        // Each method enables a superset of the one before. COUNTRY adds operator codes and
        // country, SUBREGION adds the region, and PRECISE adds coordinates and cell data. CITY is
        // PRECISE with coordinates snapped to a grid, and DISABLED leaves every flag false.
        switch(Configuration.getTrackingMethod(context)) {
          case DISABLED:
            break;

          case COUNTRY:
            sendNetOperator = true;
            break;

          case SUBREGION:
            sendNetOperator = true;
            sendSubregionIso = true;
            break;

          case CITY:
            sendNetOperator = true;
            sendSubregionIso = true;
            sendLatLong = true;
            anonymizeLocation = true;
            sendLacCid = true;
            break;

          case PRECISE:
            sendNetOperator = true;
            sendSubregionIso = true;
            sendLatLong = true;
            sendLacCid = true;
            break;
        }
      }
    } else {
      // Authorized tracking sends raw coordinates, because anonymizeLocation stays false.
      sendNetOperator = true;
      sendSubregionIso = true;
      sendLatLong = true;
      sendLacCid = true;
    }

    // device data
    payload.put("phoneManufacturer", Build.MANUFACTURER);
    payload.put("phoneModel", Build.MODEL);
    payload.put("phoneOs", DeviceInfoCollector.getOsName());
    payload.put("phoneOsVersion", DeviceInfoCollector.getOsVersion());
    payload.put("appVersion", DeviceInfoCollector.getAppVersion());
    payload.put("deviceId", Preferences.getDeviceId(context));
    // phoneNumber is not gated by the tracking flags; without READ_PHONE_STATE it is an empty
    // string.
    payload.put("phoneNumber", DeviceInfoCollector.getPhoneNumber(context, telephonyManager));

    if (sendNetOperator) {
      payload.put("netMnc", DeviceInfoCollector.getMobileNetworkCode(telephonyManager));
      payload.put("netMcc", DeviceInfoCollector.getMobileCountryCode(telephonyManager));

      // The country code is read from preferences and sent under two keys; an empty or missing
      // stored value omits both.
      if (DeviceInfoCollector.getCountryCode(context) != null && DeviceInfoCollector.getCountryCode(context).length() > 0) {
        payload.put("netIsoCode2", DeviceInfoCollector.getCountryCode(context));
        payload.put("iso3166_1", DeviceInfoCollector.getCountryCode(context));
      }
    }
    // The region is sent only when the flag is set and the stored value is non-empty.
    if (sendSubregionIso && DeviceInfoCollector.getSubregionCode(context) != null && DeviceInfoCollector.getSubregionCode(context).length() > 0) {
      payload.put("iso3166_2", DeviceInfoCollector.getSubregionCode(context));
    }

    // cached coordinates, if they were recorded in the last 15 minutes
    Date cachedLocationExpiryTime = new java.util.Date(new Date().getTime() - 900000);
    boolean cachedLocationRecent = cachedLocationExpiryTime.getTime() < Preferences.getLocationTimeStamp(context);
    if (sendLatLong && cachedLocationRecent) { // ignore old coordinates
      String latitude = Preferences.getLatitude(context);
      String longitude = Preferences.getLongitude(context);
      // For CITY the gridded location replaces the cached coordinates. If
      // getGriddedCurrentLocation returns null, the raw cached coordinates are sent instead.
      if (anonymizeLocation) {
        Location location = Location.getGriddedCurrentLocation(context, Preferences.getAnonymizeGridSize(context));
        if (location != null) {
          latitude = String.valueOf(location.getLocation().getLatitude());
          longitude = String.valueOf(location.getLocation().getLongitude());
        }
      }
      payload.put("longitude", longitude);
      payload.put("latitude", latitude);
      payload.put("altitude", Preferences.getAltitude(context));
      payload.put("longitudeLatitudeAccuracy", Preferences.getAccuracy(context));
      Date recorded = new Date(Preferences.getLocationTimeStamp(context));
      // Formats in the default time zone with an RFC 822 offset such as +0100 after the seconds.
      // Locale.US keeps the digits ASCII.
      payload.put("locationTimestamp", new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ssZZZ", Locale.US).format(recorded));
    }

    // LAC and cell id are empty strings unless READ_PHONE_STATE is granted and the cell is GSM.
    if (sendLacCid) {
      payload.put("cellId", DeviceInfoCollector.getCellId(context, telephonyManager));
      payload.put("lac", DeviceInfoCollector.getLocationAreaCode(context, telephonyManager));
    }

    payload.put("locationServices", SytalinUtilities.isLocationEnabled(context) ? "1" : "0");

    // Background and fine location permissions are checked separately, then reduced to one code by
    // getLocationAuthorizationCode.
    boolean locationAuthorizedAlways = SytalinUtilities.hasPermissions(context, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION});
    boolean locationAuthorizedWhenInUse = SytalinUtilities.hasPermissions(context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION});
    payload.put("locationAuthorized", DeviceInfoCollector.getLocationAuthorizationCode(locationAuthorizedAlways, locationAuthorizedWhenInUse));
    // The method is reported even when it enabled no location fields, e.g. when tracking is
    // neither authorized nor pending.
    payload.put("trackingMethod", DeviceInfoCollector.getTrackingMethodCode(Configuration.getTrackingMethod(context)));
    payload.put("netOperatorName", telephonyManager.getNetworkOperatorName());
    // IMSI and SIM serial are sent regardless of the tracking flags; without READ_PHONE_STATE they
    // are empty strings.
    payload.put("imsi", DeviceInfoCollector.getImsi(context, telephonyManager));
    payload.put("simIsoCode2", DeviceInfoCollector.getSimCountryIso(telephonyManager));
    payload.put("simSerialNumber", DeviceInfoCollector.getSimSerialNumber(context, telephonyManager));
    payload.put("simMcc", DeviceInfoCollector.getSimMobileCountryCode(telephonyManager));
    payload.put("simMnc", DeviceInfoCollector.getSimMobileNetworkCode(telephonyManager));
    payload.put("simOperatorName", telephonyManager.getSimOperatorName());
    payload.put("isRoaming", telephonyManager.isNetworkRoaming());
    payload.put("hasDataConnection", DeviceInfoCollector.isNetworkConnected(context));
    payload.put("networkType", DeviceInfoCollector.getNetworkType(context));

    // readBatteryState fills slot 0 with the state code and slot 1 with the percentage.
    int[] battery = new int[2];
    DeviceInfoCollector.readBatteryState(context, battery);
    payload.put("batteryState", battery[0]);
    payload.put("batteryLevel", battery[1]);

    payload.put("wakeupReason", Preferences.getWakeupReason(context));
    // The error text is copied into the payload and then cleared, so each stored error goes into
    // at most one built payload. Swapping these two lines would send it empty.
    payload.put("errors", Preferences.getPhoneStatusError(context));
    Preferences.setPhoneStatusError(context, "");

    // Analytics are attached only when Analytics.get returns an array; a null omits the key.
    JSONArray analytics = Analytics.get(context);
    if (analytics != null) {
      payload.put("analytics", analytics);
    }

    payload.put("anonymizeGridSize", Preferences.getAnonymizeGridSize(context));
    payload.put("accuracyAuthorization", 0);

    return payload;
  }

  /**
   * Registering a null receiver for the sticky battery broadcast returns the last battery intent
   * without subscribing to updates. data must have at least two slots.
   */
  static void readBatteryState(Context context, int[] data) {
    Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    // If any of the three extras is missing, the state and the level are both 0.
    if (status == -1 || level == -1 || scale == -1) {
      data[0] = 0;
      data[1] = Math.round(0.0f);
    } else {
      // The state codes are 2 for charging, 3 for full, and 1 for any other reported status such
      // as discharging.
      if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
        data[0] = 2;
      } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
        data[0] = 3;
      } else {
        data[0] = 1;
      }
      // The level is scaled to a rounded percentage: level 3 with scale 4 gives 75, and level 45
      // with scale 100 gives 45.
      data[1] = Math.round(level / (float)scale * 100);
    }
  }

  static String getOsName() {
    return "Android";
  }

  static String getOsVersion() {
    return Build.VERSION.RELEASE;
  }

  static String getCountryCode(Context context) { return Preferences.getIso3166Country(context); }

  static String getSubregionCode(Context context) { return Preferences.getIso3166Region(context); }

  /**
   * Returns an empty string without READ_PHONE_STATE, and a null from getLine1Number stays null.
   * Otherwise every plus sign is removed, so international numbers lose their leading +.
   */
  static String getPhoneNumber(Context context, TelephonyManager telephonyManager) {
    String phoneNumber = "";
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
      try {
        phoneNumber = telephonyManager.getLine1Number();
      } catch (Exception e) {
        phoneNumber = "";
      }

      if (phoneNumber != null) {
        phoneNumber = phoneNumber.replace("+", "");
      }
    }

    return phoneNumber;
  }

  /**
   * Returns null with no active network. Mobile variants report the radio subtype name such as
   * "LTE", Wi-Fi and WiMAX get fixed labels, and any other type gets the platform's type name.
   */
  static String getNetworkType(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    if (networkInfo == null) {
      return null;
    }
    switch (networkInfo.getType()) {
      case ConnectivityManager.TYPE_MOBILE:
      case ConnectivityManager.TYPE_MOBILE_MMS:
      case ConnectivityManager.TYPE_MOBILE_SUPL:
      case ConnectivityManager.TYPE_MOBILE_DUN:
      case ConnectivityManager.TYPE_MOBILE_HIPRI:
        return networkInfo.getSubtypeName();
      case ConnectivityManager.TYPE_WIFI:
        return "WiFi";
      case ConnectivityManager.TYPE_WIMAX:
        return "WiMAX";
    }
    return networkInfo.getTypeName();
  }

  /**
   * Returns true only when an active network exists and reports itself connected.
   */
  static boolean isNetworkConnected(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    return (networkInfo != null && networkInfo.isConnected());
  }
}
