/*
 * Represents one emergency contact (a number, a description, a type and an optional key) and runs
 * the emergency escalation for it. The static factories build contacts from JSON objects.
 * setEmergency chooses a path from connectivity and flags: online, it starts a data-mode emergency
 * through startCustomEmergencyMode and, unless data is forced, races it against timeOut; a
 * rejection falls back to SMS mode or to dialing. Offline, it goes straight to SMS or to dialing.
 * The static retryCountdown is shared by every instance and is reset by each timeOut call.
 */
package com.sytalin.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.sytalin.sdk.Sytalin.Error;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistanceInformation
{

	/**
	 * setEmergency calls these just before it changes path, and only when a listener has been set
	 * with setAssistanceInformationInterface: FallbackToSMS after the online data attempt fails or
	 * times out, OfflineSMS when there is no network, and NetWorkFailed when data was forced but
	 * failed or the device is offline.
	 */
	public interface AssistanceInformationInterface
	{
		public void FallbackToSMSDialogCallback();
		public void OfflineSMSDialogCallback();
		public void NetWorkFailedDialogCallback();
	}

	private Type type;
	private SubType subType;
	private String description;
	private String phoneNumber;
	/**
	 * Passed to startEmergencyMode as the emergency button key; contacts made by the JSON
	 * factories leave it null, so startCustomEmergencyMode rejects them with INVALID_PARAMETER.
	 */
	private Integer key;
	private boolean includeCallOnly;
	/**
	 * Poll budget for waitForTimeout: 25 checks with 200 ms between them, about 4.8 s in total;
	 * static, so overlapping timeOut calls decrement the same counter.
	 */
	private static int retryCountdown = 25;

	private AssistanceInformationInterface listener = null;

	public enum Type
	{
		FIRE, MEDICAL, POLICE, CUSTOM, EMBASSY;
	}

	public enum SubType
	{
		NONE, GENERAL, MEDICAL, SECURITY;
	}

	AssistanceInformation(
								String phoneNumber,
								String description,
								Type type,
								SubType subType,
								Integer key,
								boolean includeCallOnly
													)
	{
		this.type = type;
		this.subType = subType;
		this.description = description;
		this.phoneNumber = phoneNumber;
		this.key = key;
		this.includeCallOnly = includeCallOnly;
	}

	static AssistanceInformation fromEmbassyJson( String countryName, JSONObject countryInfo )
		throws Exception
	{
		try
		{
			String phoneNumber = countryInfo.getString( "phonenumber" );
			// A phonenumber equal to the text "null" becomes empty, so call() later skips dialing
			// for this embassy.
			phoneNumber = phoneNumber.equals("null") ? "" : phoneNumber;
			AssistanceInformation result = new AssistanceInformation( phoneNumber, countryName, Type.EMBASSY, SubType.NONE, null, false );
			return result;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			Log.e( "AssistanceInformation", e.getMessage() + "\n" + Log.getStackTraceString(e) );
			// Rethrown as a plain Exception carrying the original message and the original
			// exception's cause.
			throw new Exception( e.getMessage(), e.getCause() );
		}
	}

	/**
	 * emergencyType is a bit mask: 0x01 sends the SMS and 0x02 posts the event to the server, so 3
	 * does both in that order, while 0 or any other value with neither bit set rejects with
	 * INVALID_PARAMETER. The returned promise settles synchronously for SMS-only and from the
	 * server callbacks when data is involved.
	 */
	private static Promise<Void, Sytalin.Error, Void> startEmergencyMode( final Context context, int emergencyButtonKey, String emergencyButtonEventLogId, final boolean forceEmergencyData, int emergencyType, final Activity activity, final int resultCode  )
	{
		final Deferred<Void, Sytalin.Error, Void> result = new DeferredObject<>();
		Log.w("AssistanceInformation", "startEmergencyMode: Emergency startup initiated");

		Boolean emergencyTypeSMS = false, emergencyTypeData = false;

		if ( (emergencyType & 0x01) == 0x01 )
			emergencyTypeSMS = true;

		if ( (emergencyType & 0x02) == 0x02 )
			emergencyTypeData = true;

		if ( emergencyTypeSMS || emergencyTypeData )
		{
			// Get our data
			String latitude = Preferences.getLatitude( context );
			String longitude = Preferences.getLongitude( context );
			String longitudeLatitudeAccuracy = Preferences.getAccuracy( context );
			String deviceId = Preferences.getPassword( context );
			String phoneId = Preferences.getSmsPassword( context );
			// The network country ISO code is sent in both the SMS (cut to 2 characters) and the
			// JSON event.
			final String netIsoCode2 = ( ( TelephonyManager ) context.getSystemService( Context.TELEPHONY_SERVICE ) ).getNetworkCountryIso();

			// We'll add a status check alarm
			Preferences.setEmergencyModeTime( context, new Date().getTime() );
			// Starts the status check: 60 is stored as the status count and an exact wakeup alarm
			// fires at AlarmReceiver 60 s from now; setting the alarm again with an equal
			// PendingIntent (request code 0) replaces the earlier one.
			Preferences.setEmergencyStatusCount( context, 60 );
			int interval = 60 * 1000;
			AlarmManager alarmManager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
			alarmManager.setExact( AlarmManager.ELAPSED_REALTIME_WAKEUP, android.os.SystemClock.elapsedRealtime() + interval, PendingIntent.getBroadcast( context, 0, new Intent(context, AlarmReceiver.class), 0 ));

			if ( emergencyTypeSMS )
			{
				String sms;
				// Integer.parseInt needs the stored receiver key to be a decimal integer; it is
				// parsed outside the try block below.
				int sandboxNumber = Integer.parseInt( Preferences.getReceiverKey( context ) );
				// The payload follows the message-type prefix as '#'-terminated fields: device id
				// (5 chars), country (2), longitude and latitude (10 each, after
				// trimDecimalPlaces), accuracy (7 chars, then base 36), button key in base 36, and
				// event id (8). escapeHashes keeps '#' usable as the separator.
				sms = "RP1E2#"; // set message type
				sms += SytalinUtilities.encodeMessage(
					SytalinUtilities.escapeHashes( SytalinUtilities.truncate( deviceId, 5 ) ) + '#' +
					SytalinUtilities.escapeHashes( SytalinUtilities.truncate( netIsoCode2, 2 ) ) + '#' +
					SytalinUtilities.escapeHashes( SytalinUtilities.truncate( SytalinUtilities.trimDecimalPlaces( longitude ), 10 ) ) + '#' +
					SytalinUtilities.escapeHashes( SytalinUtilities.truncate( SytalinUtilities.trimDecimalPlaces( latitude ), 10 ) ) + '#' +
					SytalinUtilities.escapeHashes( SytalinUtilities.toBase36( SytalinUtilities.truncate( longitudeLatitudeAccuracy, 7 ) ) ) + '#' +
					SytalinUtilities.escapeHashes( SytalinUtilities.toBase36( Long.toString( emergencyButtonKey ) ) ) + '#' +
					SytalinUtilities.escapeHashes( SytalinUtilities.truncate( emergencyButtonEventLogId, 8 ) ) + '#' ,
					phoneId,
					sandboxNumber
				);

				Log.d( "AssistanceInformation", "startEmergencyMode: Emergency startup using SMS." );

				// Send the SMS with its checksum digit appended
				SytalinUtilities.sendSms( context, sms + SytalinUtilities.computeChecksumDigit( new StringBuffer(sms) ), forceEmergencyData, activity, resultCode );

				// If we only want to go sms we're done
				if ( !emergencyTypeData )
				{
					// With the SMS bit alone, the promise resolves once sendSms returns; no
					// delivery result is awaited here.
					result.resolve( null );
					return result.promise();
				}
			}

			if ( emergencyTypeSMS );

			if ( emergencyTypeData )
			{
				try
				{

					// Carries the same location, key, event id and country values as the SMS, but
					// untruncated.
					final JSONObject emergencyEvent = new JSONObject();
					emergencyEvent.put( "emergencyButtonKey", emergencyButtonKey );
					emergencyEvent.put( "emergencyButtonEventLogId", emergencyButtonEventLogId );
					emergencyEvent.put( "latitude", latitude );
					emergencyEvent.put( "longitude", longitude );
					emergencyEvent.put( "longitudeLatitudeAccuracy", longitudeLatitudeAccuracy );
					emergencyEvent.put( "netIsoCode2", netIsoCode2 );
					Server.setEmergencyEventLog( context, emergencyEvent.toString() )
						.done(new DoneCallback<Void>()
						{
							@Override
							public void onDone( Void aVoid )
							{
								Log.d("AssistanceInformation", "startEmergencyMode: Emergency startup using network data." );
								// Once the server accepts the event, the background worker is
								// queued with forceSendAllInfo and hardRefresh set, and the
								// promise resolves only after that.
								Preferences.setWakeupReason( context, "EMERGENCY" );
								Preferences.setBackgroundIntentTime( context, 0 );
								Intent bi = new Intent( context, BackgroundIntent.class );
								bi.putExtra( "forceSendAllInfo", 1 );
								bi.putExtra( "hardRefresh", 1 );
								BackgroundIntent.enqueueWork( context, bi );

								result.resolve( null );
							}
						})
						.fail(new FailCallback<Server.NetworkException>()
						{
							@Override
							public void onFail( Server.NetworkException e )
							{
								Log.e("AssistanceInformation", "startEmergencyMode: Failed to startup emergency using network data." );
								// Any network failure from the server call maps to NO_CONNECTION,
								// which makes setEmergency take its fallback path.
								result.reject( new Sytalin.Error( Error.Code.NO_CONNECTION ) );
							}
						});
				}
				catch ( Exception e )
				{
					Log.e("AssistanceInformation", e.getMessage() );
					// Exceptions thrown while building or sending the event reject with UNKNOWN
					// instead of propagating.
					result.reject( new Sytalin.Error( Error.Code.UNKNOWN ) );
				}
			}
		}
		else
		{
			Log.e("AssistanceInformation", "startEmergencyMode: Failed to initiate due to incorrect options." );
			result.reject( new Sytalin.Error( Error.Code.INVALID_PARAMETER ) );
		}
		return result.promise();
	}

	/**
	 * The subscription check comes first, so an unsubscribed app gets NOT_SUBSCRIBED even for a
	 * non-custom contact. Only CUSTOM contacts with a key and a number proceed; the key is unboxed
	 * into startEmergencyMode with forceEmergencyData false, and the outcome is passed through
	 * unchanged.
	 */
	private Promise<Void, Sytalin.Error, Void> startCustomEmergencyMode( final Context context, final String emergencyButtonEventLogId, int emergencyType, final Activity activity, final int resultCode )
	{
		final Deferred<Void, Sytalin.Error, Void> deferred = new DeferredObject<>();

		if ( !Sytalin.isSubscribed(context) )
			deferred.reject(new Sytalin.Error( Error.Code.NOT_SUBSCRIBED ));
		else if ( type != Type.CUSTOM || (key==null) || ( phoneNumber==null ) )
			deferred.reject(new Sytalin.Error( Error.Code.INVALID_PARAMETER ));
		else
		{
			startEmergencyMode( context, key, emergencyButtonEventLogId, false, emergencyType, activity, resultCode )
				.done(new DoneCallback<Void>()
				{
					@Override
					public void onDone( Void result )
					{
						Log.d("AssistanceInformation", "startEmergencyMode: success." );
						deferred.resolve( null );
					}
				})
				.fail(new FailCallback<Error>()
				{
					@Override
					public void onFail( Error result )
					{
						Log.e("AssistanceInformation", "startEmergencyMode: failed." );
						deferred.reject( result );
					}
				});
		}
		return deferred.promise();
	}

	/**
	 * Produces up to three contacts in the fixed order medical, police, fire. A key that is
	 * absent, empty or the text "null" is skipped, so the array may be empty. For example,
	 * {"police":"112","fire":""} yields one POLICE contact.
	 */
	static AssistanceInformation[] fromJsonArray( JSONObject form )
		throws Exception
	{
		try
		{
			List<AssistanceInformation> ais = new ArrayList<>();

			if ( form.has("medical") )
			{
				String phone = form.getString( "medical" );
				if ( phone!=null && !phone.equals("null") && phone.length() > 0 )
					ais.add( new AssistanceInformation( phone, "Medical", Type.MEDICAL, SubType.NONE, null, false ) );
			}
			if ( form.has("police") )
			{
				String phone = form.getString( "police" );
				if ( phone!=null && !phone.equals("null") && phone.length() > 0 )
					ais.add( new AssistanceInformation( phone, "Police", Type.POLICE, SubType.NONE, null, false ) );
			}
			if ( form.has("fire") )
			{
				String phone = form.getString( "fire" );
				if ( phone!=null && !phone.equals("null") && phone.length() > 0 )
					ais.add( new AssistanceInformation( phone, "Fire", Type.FIRE, SubType.NONE, null, false ) );
			}

			return ais.toArray(new AssistanceInformation[ais.size()]);
		}
		catch (JSONException | IllegalArgumentException e)
		{
			Log.e( "AssistanceInformation", e.getMessage() + "\n" + Log.getStackTraceString(e) );
			throw new Exception( e.getMessage(), e.getCause() );
		}
	}

	/**
	 * Dials only when a non-empty number is present and resolves immediately either way, so the
	 * returned promise never rejects.
	 */
	public Promise<Void, Sytalin.Error, Void> call( Context context )
	{
		Deferred<Void, Sytalin.Error, Void> deferred = new DeferredObject<Void, Sytalin.Error, Void>();
		if ( phoneNumber != null && phoneNumber.length() > 0 ) SytalinUtilities.dialEmergencyNumber( context, phoneNumber );
		deferred.resolve( null );
		return deferred.promise();
	}

	public String getDescription()
	{
		return description;
	}

	public Boolean getIncludeCallOnly()
	{
		return includeCallOnly;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public SubType getSubType()
	{
		return subType;
	}

	public Type getType()
	{
		return type;
	}

	public void setAssistanceInformationInterface( AssistanceInformationInterface callback )
	{
		listener = callback;
	}

	/**
	 * forceEmergencyData is unboxed, so it must not be null. When it is true, the online path
	 * waits on the server with no timeout, and any failure ends in a call (or a plain resolve when
	 * disableCall is set) instead of SMS.
	 */
	public Promise<Void, Error, Void> setEmergency( final Context context,final Boolean forceEmergencyData, final Activity activity, final int resultCode,final boolean disableCall )
	{
		final Deferred<Void, Error, Void> deferred = new DeferredObject<>();

		// Clear the status
		Preferences.setEmergencyStatusTime( context, 0 );

		Boolean networkConnected = DeviceInfoCollector.isNetworkConnected( context );
		// Serves as the event log id shared by the data and SMS attempts; for example, the 3rd at
		// 14:05:09 gives "03140509", which is exactly the 8 characters the SMS keeps.
		final String eventId = DateFormat.format("ddHHmmss", new Date()).toString();

		if ( networkConnected )
		{
			DeferredManager dm = new DefaultDeferredManager();
			Promise p0;
			Promise[] promises =
					{
						p0 = startCustomEmergencyMode( context, eventId, 2, activity, resultCode )
							.done(new DoneCallback<Void>()
							{
								@Override
								public void onDone( Void aVoid )
								{
								}
							})
					};
			if ( !forceEmergencyData )
			{
				// Without forced data, the data attempt is paired with a watchdog on p0, and
				// when() rejects as soon as either one rejects, so a slow server leads to the SMS
				// fallback after about 4.8 s.
				promises = new Promise[]
					{
						p0,
						timeOut( context, p0 )
							.done(new DoneCallback<Void>()
							{
								@Override
								public void onDone( Void aVoid )
								{
								}
							})
					};
			}
			dm.when(promises)
					.then(new DoneCallback<MultipleResults>()
					{
						@Override
						public void onDone( MultipleResults result )
						{
							Log.d("AssistanceInformation", "setEmergency: ALL OK" );
							// Dialing happens only after every grouped promise has resolved, and
							// only when disableCall is false.
							if (!disableCall)
							{
								call(context)
										.done(new DoneCallback<Void>() {
											@Override
											public void onDone(Void aVoid) {
												deferred.resolve(null);
											}
										})
										.fail(new FailCallback<Error>() {
											@Override
											public void onFail(Error error) {
												deferred.reject(error);
											}
										});
							}
							else
								deferred.resolve(null);
						}
					})
					.fail(new FailCallback<OneReject>()
					{
						@Override
						public void onFail( OneReject reason )
						{
							if ( forceEmergencyData )
							{
								Log.e("AssistanceInformation", "setEmergency: networkDataOnly failed lets initiate a call" );
								if (listener != null)
									listener.NetWorkFailedDialogCallback();
								if (disableCall)
									deferred.resolve(null);
								else
								{
									call(context)
										.done( new DoneCallback<Void>()
										{
											@Override
											public void onDone( Void aVoid )
											{
												deferred.resolve( null );
											}
										})
										.fail(new FailCallback<Error>()
										{
											@Override
											public void onFail( Error error )
											{
												deferred.reject( error );
											}
										});
								}
							}
							else
							{
								Log.e("AssistanceInformation", "setEmergency: One set emergency promise failed lets fallback to SMS" );
								if (listener != null)
									listener.FallbackToSMSDialogCallback();
								// The SMS fallback reuses the same eventId, so both attempts
								// report one event id.
								startCustomEmergencyMode( context, eventId, 1, activity, resultCode )
									.done(new DoneCallback<Void>()
									{
										@Override
										public void onDone( Void aVoid )
										{
											deferred.resolve( null );
										}
									})
									.fail(new FailCallback<Error>()
									{
										@Override
										public void onFail( Error error )
										{
											Log.e("AssistanceInformation", "setEmergency: startEmergencyMode failed: " + error.getMessage( context ) );
											deferred.reject( error );
										}
									});
							}
						}
					});
		}
		else
		{
			if ( forceEmergencyData )
			{
				Log.e("AssistanceInformation", "setEmergency: networkDataOnly Offline" );
				if (listener != null)
					listener.NetWorkFailedDialogCallback();
				if (disableCall)
					deferred.resolve(null);
				else
				{
					call(context)
							.done(new DoneCallback<Void>()
							{
								@Override
								public void onDone( Void aVoid )
								{
									deferred.resolve(null);
								}
							})
							.fail(new FailCallback<Error>()
							{
								@Override
								public void onFail(Error error)
								{
									deferred.reject( error );
								}
							});
				}
			}
			else
			{
				Log.d("AssistanceInformation", "setEmergency: Offline trying SMS" );
				if (listener != null)
					listener.OfflineSMSDialogCallback();
				// Offline and not forced to data, type 1 sends the SMS directly without first
				// trying the server.
				startCustomEmergencyMode( context, eventId, 1, activity, resultCode )
						.done(new DoneCallback<Void>()
						{
							@Override
							public void onDone( Void aVoid )
							{
								Log.d("AssistanceInformation", "setEmergency: successful startEmergencyMode with SMS" );
								deferred.resolve(null);
							}
						})
						.fail(new FailCallback<Error>()
						{
							@Override
							public void onFail( Error error )
							{
								Log.e("AssistanceInformation", "setEmergency: startEmergencyMode failed: " + error.getMessage( context ) );
								deferred.reject( error );
							}
						});
			}
		}
		return deferred.promise();
	}

	/**
	 * Polls every 200 ms through a Handler bound to the calling thread's Looper. It resolves as
	 * soon as p is resolved and rejects with TIMEOUT when the shared countdown reaches 0. A
	 * rejected p is not resolved, so polling continues until the timeout.
	 */
	private static void waitForTimeout(final Context context, final Promise p, final Deferred<Void, Error, Void> deferred)
	{
		// The first check runs synchronously inside timeOut, so a promise that is already resolved
		// finishes the watchdog at once.
		if ( p.isResolved() )
		{
			Log.d("AssistanceInformation", "setEmergency: timeout did not have to finish" );
			deferred.resolve( null );
		}
		else
		{
			retryCountdown--;
			if ( retryCountdown > 0 )
			{
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						waitForTimeout(context, p, deferred);
					}
				}, 200);
			}
			else
			{
				Log.d("AssistanceInformation", "setEmergency: timeout reached" );
				deferred.reject( new Sytalin.Error( Error.Code.TIMEOUT ) );
			}
		}
	}

	public Promise<Void, Error, Void> timeOut( final Context context, final Promise p )
	{
		final Deferred<Void, Error, Void> deferred = new DeferredObject<>();

		// Resetting to 25 gives 24 delayed rechecks after the immediate one: the 25th call brings
		// the counter to 0 and rejects.
		retryCountdown = 25;
		waitForTimeout( context, p, deferred );

		return deferred.promise();
	}

	@Override
	public String toString()
	{
		return "AssistanceInformation [Type=" + type + ", SubType="
				+ subType + ", Description=" + description
				+ ", PhoneNumber=" + phoneNumber + ", Key=" + key + ", IncludeCallOnly=" + includeCallOnly + "]";
	}

}
