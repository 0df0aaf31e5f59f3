/*
 * Runs the SDK's content calls under Robolectric against an in-process Backend, each test starting
 * from a reset SDK that has registered a receiver and subscribed with a fresh subscription id.
 * Each test calls a public Sytalin or SytalinPro method and passes the returned promise to
 * Sdk.settle, which yields the resolved value that the test then casts. Failures are read as a
 * Code through Sdk.errorOf. What reached the server is checked through the Backend's records
 * (backend.calls and backend.feedback), keyed by the registration's receiverKey. Later tests cover
 * caching, the MD5 check on stored copies and the subscription requirement.
 */
package com.sytalin.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;

import com.sytalin.sdk.Sytalin.Error.Code;
import com.sytalin.sdk.pro.SytalinPro;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.jdeferred.Promise;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import backend.Backend;

/** The SDK's content jobs against the backend stand-in, on a device that registered and subscribed. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BackendContentTest {
    /**
     * The Robolectric application, passed as the context to every SDK call; setUp reassigns it
     * before each test.
     */
    private Context context;
    /**
     * The shared Backend from Backend.get(); tests read its records and push events such as a
     * status SMS arriving.
     */
    private Backend backend;
    /**
     * Its receiverKey is the key for every backend lookup, so it must be the registration the SDK
     * is using.
     */
    private Backend.Registration registration;
    /**
     * The subscription the device subscribed to in setUp; its id and its data map are reused and
     * changed by later tests.
     */
    private Backend.Subscription subscription;

    /**
     * The order matters: registerAsEarlier comes before subscribeWithKey, and settling the
     * subscribe means every test starts subscribed on both sides; without it content calls fail
     * with NOT_SUBSCRIBED, as the last test shows.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Sdk.reset(context);
        backend = Backend.get();
        registration = Sdk.registerAsEarlier(context);
        subscription = Sdk.newSubscription();
        Sdk.settle(Sytalin.subscribeWithKey(context, subscription.id));
    }

    /**
     * Sorts a copy of the keys so assertions hold whatever order the SDK returns; the sort is on
     * strings, so "1002" precedes "1010" but "999" would follow "1001".
     */
    private static List<String> keys(Incident[] incidents) {
        List<String> keys = new ArrayList<>();
        for (Incident incident : incidents) keys.add(incident.getKey());
        Collections.sort(keys);
        return keys;
    }

    /**
     * Settles the account creation before returning, so calls that need an account see it; the
     * other arguments stay fixed for every test.
     */
    private void makeAccount(String email) throws Exception {
        Sdk.settle(SytalinPro.createSubscriptionAccount(context, email, "travel-safe-1", "grp-staff", "en"));
    }

    @Test
    public void regionInformationOfTwoRegions() throws Exception {
        Sdk.settle(Server.fetchAllFlags(context)); // as registering fetched them
        // Each flag is a separate bit, so OR-ing them asks for four sections in one call; sections
        // that are not requested are not expected to be filled in.
        int sections = Sytalin.RegionInformationFlags.BASIC | Sytalin.RegionInformationFlags.THREAT_ASSESSMENTS
                | Sytalin.RegionInformationFlags.ASSISTANCE_INFORMATION | Sytalin.RegionInformationFlags.IMAGES;
        // Results keep the order of the requested names: index 0 is Sweden and index 1 is the
        // United Kingdom, which the assertions below rely on.
        RegionInformation[] info = (RegionInformation[]) Sdk.settle(
                Sytalin.getRegionInformationForRegions(context, new String[] {"Sweden", "United Kingdom"}, sections));
        assertEquals("SE", info[0].getBasicInformation().getIsoCode());
        assertEquals(Sytalin.ThreatLevel.NEGLIGIBLE, info[0].getBasicInformation().getThreatLevel());
        assertNotNull(info[0].getBasicInformation().getFlag());
        assertEquals(2, info[0].getImages().length);
        assertNotNull(info[0].getImages()[1]);
        assertEquals(Sytalin.ThreatType.TERRORISM, info[1].getThreatAssessments()[1].getThreatType());
        assertEquals(3, info[1].getThreatAssessments().length);
        assertEquals("999", info[1].getAssistanceInformation()[0].getPhoneNumber());
        assertEquals(AssistanceInformation.Type.MEDICAL, info[1].getAssistanceInformation()[0].getType());
    }

    @Test
    public void regionContentEmbassiesIncidentsAndPointsOfInterest() throws Exception {
        // Round-trips the current configuration through JSON with only PreferredLanguage replaced
        // by "sv", so the region content that follows comes back in Swedish.
        Sdk.settle(Sytalin.setConfigurationFromJSON(context, ((Configuration) Sdk.settle(Sytalin.getConfiguration(context))).toJson().put("PreferredLanguage", "sv")));
        // ALL with the IMAGES bit cleared asks for every section except images.
        RegionInformation sweden = ((RegionInformation[]) Sdk.settle(Sytalin.getRegionInformationForRegions(context, new String[] {"Sweden"},
                Sytalin.RegionInformationFlags.ALL & ~Sytalin.RegionInformationFlags.IMAGES)))[0];
        assertEquals("Översikt", sweden.getContentNodes()[0].getTitle());
        assertEquals("Transport", sweden.getContentNodes()[1].getChildrenContentNodes()[0].getTitle());
        assertEquals(2, sweden.getStructureNodes().length);
        assertArrayEquals(new String[] {"Storbritannien"}, sweden.getEmbassies()[0].getRegions());
        assertEquals(Arrays.asList("1001", "1002"), keys(sweden.getRecentIncidents()));
        assertEquals(4, sweden.getPointsOfInterest().length);
    }

    @Test
    public void availableRegionsAndLanguages() throws Exception {
        // With a language code the result maps each English region name to its translated name, in
        // insertion order; the overload without a language, tested further down, returns a plain
        // String array instead.
        LinkedHashMap<?, ?> regions = (LinkedHashMap<?, ?>) Sdk.settle(Sytalin.getAvailableRegions(context, "sv"));
        assertEquals(4, regions.size());
        assertEquals("Skottland", regions.get("Scotland"));
        Language[] languages = (Language[]) Sdk.settle(Sytalin.getAvailableLanguages(context));
        assertEquals("sv", languages[1].getCode());
        assertEquals("Svenska", languages[1].getNativeDescription());
    }

    @Test
    public void theIncidentFeedHoldsTheChosenRegionsAndTheWorldFeedAll() throws Exception {
        // The fields are set directly on the fetched object and only take effect once
        // setConfiguration has settled, before the feed is requested.
        Configuration configuration = (Configuration) Sdk.settle(Sytalin.getConfiguration(context));
        configuration.mRegionsOfInterest = new HashSet<>(Arrays.asList("Sweden", "United Kingdom"));
        configuration.mIncidentMethod = Configuration.IncidentMethod.CURRENTCOUNTRY_AND_REGIONS_AND_NEARBY;
        configuration.mNotificationMethod = Configuration.NotificationMethod.REGIONS_AND_NEARBY;
        Sdk.settle(Sytalin.setConfiguration(context, configuration));

        Incident[] feed = (Incident[]) Sdk.settle(Sytalin.getIncidentFeed(context));
        // Scotland's rail strike is in the United Kingdom; Paris and Tokyo are outside the chosen regions.
        assertEquals(Arrays.asList("1001", "1002", "1003", "1004"), keys(feed));
        // keys() sorted a copy, so feed[0] is the first incident in the SDK's own order, which the
        // assertions take to be key 1001.
        Incident theft = feed[0];
        assertEquals("Pickpocketing at Stockholm Central", theft.getHeading());
        assertArrayEquals(new String[] {"Sweden"}, theft.getRegions());
        assertEquals("Crime", theft.getCustomThreatTypes()[0].getDescription());
        assertEquals(Sytalin.ThreatType.CRIME, theft.getThreatTypes()[0]);
        assertEquals("Stand-in analyst desk", theft.getSourceCreator().getName());

        assertEquals(Arrays.asList("1001", "1002", "1003", "1004", "1005", "1006"), keys((Incident[]) Sdk.settle(Sytalin.getIncidentWorldFeed(context))));
    }

    @Test
    public void feedbackAndPermalinkOfAnIncident() throws Exception {
        Incident incident = ((Incident[]) Sdk.settle(Sytalin.getIncidentWorldFeed(context)))[0];
        // Each getFeedback call reaches the same feedback state, since the backend later holds
        // both isRead and rating; nothing is sent until syncFeedback settles.
        incident.getFeedback(context).setIsRead(true);
        incident.getFeedback(context).setRating(4);
        incident.getFeedback(context).setIAmOK(1);
        Sdk.settle(incident.syncFeedback(context));
        // Backend feedback is stored per receiver and per incident key.
        assertTrue(backend.feedback(registration.receiverKey, incident.getKey()).getBoolean("isRead"));
        assertEquals(4, backend.feedback(registration.receiverKey, incident.getKey()).getInt("rating"));

        // Only the end of the path is checked, so the host and any prefix may vary.
        URL permalink = (URL) Sdk.settle(incident.generatePermalink(context));
        assertTrue(permalink.getPath().endsWith("/alert/" + incident.getKey()));
    }

    @Test
    public void localNewsOfARegion() throws Exception {
        LocalNews[] news = (LocalNews[]) Sdk.settle(Sytalin.getLocalNews(context, "Sweden"));
        assertEquals(2, news.length);
        assertEquals("New night trains to Narvik", news[0].getTitle());
        // A known region with no news yields an empty array, while an unknown region name fails
        // with INVALID_PARAMETER instead.
        assertEquals(0, ((LocalNews[]) Sdk.settle(Sytalin.getLocalNews(context, "France"))).length);
        assertEquals(Code.INVALID_PARAMETER, Sdk.errorOf(Sytalin.getLocalNews(context, "Atlantis")));
    }

    @Test
    public void currenciesAndConversion() throws Exception {
        Currency[] currencies = (Currency[]) Sdk.settle(Sytalin.getAvailableCurrencies(context, "sv"));
        assertEquals(4, currencies.length);
        assertEquals("Svensk krona", currencies[1].getDescription());
        // getAvailableCurrencies(Context), which the app never calls, is the English list conversion uses.
        assertEquals("Swedish krona", ((Currency[]) Sdk.settle(Sytalin.getAvailableCurrencies(context)))[1].getDescription());
        // 100 EUR to SEK comes out at 1140.0, i.e. a rate of 11.4 in the backend data; the 0.001
        // delta absorbs double rounding.
        assertEquals(1140.0, (Double) Sdk.settle(Sytalin.convertCurrencyFrom(context, "EUR", "SEK", 100)), 0.001);
        // An unknown target currency fails rather than converting to zero.
        assertEquals(Code.INVALID_PARAMETER, Sdk.errorOf(Sytalin.convertCurrencyFrom(context, "EUR", "XXX", 100)));
    }

    @Test
    public void pointsOfInterestNearALocationLeaveOutFarOnes() throws Exception {
        // Only the coordinates are set; the provider string just labels the Location.
        android.location.Location centralStation = new android.location.Location("gps");
        centralStation.setLatitude(59.3303);
        centralStation.setLongitude(18.0586);
        // The type array filters to hospitals and clinics, and 50000 is the search radius; results
        // are ordered nearest first.
        PointOfInterest[] medical = (PointOfInterest[]) Sdk.settle(Sytalin.getPointsOfInterest(context,
                new PointOfInterest.PointOfInterestType[] {PointOfInterest.PointOfInterestType.HOSPITAL, PointOfInterest.PointOfInterestType.DOCTOR_CLINIC},
                centralStation, 50000));
        // Gothenburg's hospital is 400 km away; the nearest comes first.
        assertEquals(2, medical.length);
        assertEquals("City Clinic Stockholm", medical[0].getName());
        assertEquals(PointOfInterest.PointOfInterestType.HOSPITAL, medical[1].getType());
        assertEquals(PointOfInterest.CertType.PREMIUM, medical[1].getCertificateTypes()[1]);
        // A wider radius with only the hotel type still yields one result, so the type filter, not
        // distance, limits this list.
        PointOfInterest[] hotels = (PointOfInterest[]) Sdk.settle(Sytalin.getPointsOfInterest(context,
                new PointOfInterest.PointOfInterestType[] {PointOfInterest.PointOfInterestType.HOTEL}, centralStation, 250000));
        assertEquals("Central Hotel Stockholm", hotels[0].getName());
        assertEquals(1, hotels.length);
    }

    @Test
    public void medicalConditionsAndMedications() throws Exception {
        // The result is a tree: top-level nodes with children read through
        // getChildrenMedicalConditionNodes.
        MedicalConditionNode[] conditions = (MedicalConditionNode[]) Sdk.settle(Sytalin.getMedicalConditions(context));
        assertEquals(2, conditions[0].getChildrenMedicalConditionNodes().length);
        assertEquals("Malaria", conditions[0].getChildrenMedicalConditionNodes()[0].getTitle());
        MedicationNode[] medications = (MedicationNode[]) Sdk.settle(Sytalin.getMedications(context));
        assertEquals(2, medications[0].getChildrenMedicationNodes().length);
    }

    @Test
    public void welcomePageAndAnalysisFeed() throws Exception {
        assertTrue(((String) Sdk.settle(Sytalin.getWelcomePage(context))).contains("Welcome"));
        assertTrue(((String) Sdk.settle(Sytalin.getAnalysisFeed(context))).contains("Summer travel outlook"));
    }

    @Test
    public void theTravellersBooking() throws Exception {
        makeAccount("traveller@corp.example");
        // The booking belongs to an account, so makeAccount must settle first.
        TravelBooking booking = (TravelBooking) Sdk.settle(Sytalin.getTravelBooking(context));
        TravelSegment[] segments = booking.getTravelSegments();
        assertEquals(TravelSegment.TravelSegmentType.FLIGHT, segments[0].getTravelSegmentType());
        assertEquals("United Kingdom", segments[0].getArrivalRegion());
        assertEquals("Thames Hotel", segments[1].getSupplierName());
        assertTrue(booking.getTraveler().toString().contains("Tess"));
    }

    @Test
    public void chatSessions() throws Exception {
        ChatSession[] sessions = (ChatSession[]) Sdk.settle(Sytalin.getAvailableChatSessions(context));
        assertEquals(2, sessions.length);
        assertEquals("Operations centre", sessions[0].getName());
        assertEquals("g1.service.example", sessions[0].getUrl().getHost());
    }

    @Test
    public void emergencyStatusAfterTheEmergencyButton() throws Exception {
        AssistanceInformation[] assistance = (AssistanceInformation[]) Sdk.settle(Sytalin.getAssistanceInformation(context));
        AssistanceInformation securityDesk = null;
        // The ternary keeps the first CUSTOM entry found and ignores later ones.
        for (AssistanceInformation a : assistance) if (a.getType() == AssistanceInformation.Type.CUSTOM) securityDesk = securityDesk == null ? a : securityDesk;
        assertEquals("Security desk", securityDesk.getDescription());
        // Before the emergency button, the status list is empty rather than null.
        assertEquals(0, ((EmergencyStatus[]) Sdk.settle(Sytalin.getEmergencyStatus(context))).length);

        // After this settles, exactly one status exists, unresolved and active.
        Sdk.settle(securityDesk.setEmergency(context, true, null, 0, true));
        EmergencyStatus[] status = (EmergencyStatus[]) Sdk.settle(Sytalin.getEmergencyStatus(context));
        assertEquals(1, status.length);
        assertFalse(status[0].getResolved());
        assertTrue(status[0].isActive(context));
    }

    @Test
    public void apiTokenAndPortalUrl() throws Exception {
        ApiToken token = (ApiToken) Sdk.settle(Sytalin.getApiToken(context));
        // The token is expected to be exactly 40 characters, with an expiry later than the time of
        // the test.
        assertEquals(40, token.getToken().length());
        assertTrue(token.getExpirationTimestamp().after(new Date()));
        // Each PortalUrlType maps to its own path; ELEARNING gives /portal/elearning.
        URL portal = (URL) Sdk.settle(Sytalin.getPortalUrl(context, Sytalin.PortalUrlType.ELEARNING));
        assertEquals("/portal/elearning", portal.getPath());
    }

    @Test
    public void resourcesDesignAndFeaturesOfTheSubscription() throws Exception {
        // Entries come back with their files fetched, so resources[0] has a non-empty file.
        SubscriptionMetaData[] resources = (SubscriptionMetaData[]) Sdk.settle(Sytalin.getSubscriptionMetaData(context, true));
        assertEquals(SubscriptionMetaData.Category.AGREEMENT, resources[0].getCategory());
        assertTrue(resources[0].getFile().length() > 0);
        SytalinPro.Design[] design = (SytalinPro.Design[]) Sdk.settle(SytalinPro.getDesign(context));
        // Design entries come in a fixed order: the top logo first with an image, then an entry
        // whose data string is "standard".
        assertEquals(SytalinPro.DesignType.TOPLOGO, design[0].getType());
        assertNotNull(design[0].getImages()[0]);
        assertEquals("standard", design[1].getDataString());
    }

    @Test
    public void nationalitiesAndCustomerGroups() throws Exception {
        // Translated descriptions follow the language code; phone prefixes are returned without a
        // plus sign.
        Nationality[] nationalities = (Nationality[]) Sdk.settle(Sytalin.getAllNationalities(context, "sv"));
        assertEquals(3, nationalities.length);
        assertEquals("Sverige", nationalities[0].getTranslatedDescription());
        assertArrayEquals(new String[] {"44"}, nationalities[1].getPhonePrefixes());
        CustomerGroup[] groups = (CustomerGroup[]) Sdk.settle(Sytalin.getAvailableCustomerGroups(context));
        assertEquals(2, groups.length);
        assertTrue(groups[0].getIsDefault());
    }

    // The public calls the app itself never makes.

    @Test
    public void agreementsComeWithTheirFiles() throws Exception {
        Agreement[] agreements = (Agreement[]) Sdk.settle(Sytalin.getAgreements(context));
        assertEquals("Privacy policy", agreements[1].getTitle());
        assertTrue(agreements[1].getFile().length() > 0);
    }

    @Test
    public void availableSourceCreators() throws Exception {
        SourceCreator[] creators = (SourceCreator[]) Sdk.settle(Sytalin.getAvailableSourceCreators(context));
        assertEquals(2, creators.length);
        assertNotNull(creators[0].getIcon());
        assertTrue(creators[1].getBrandable());
    }

    @Test
    public void availableCustomThreatTypesByPriority() throws Exception {
        CustomThreatType[] types = (CustomThreatType[]) Sdk.settle(Sytalin.getAvailableCustomThreatTypes(context));
        assertEquals(5, types.length);
        assertEquals("Terrorism", types[0].getDescription());
        assertNotNull(types[0].getIcon());
    }

    @Test
    public void availableRegionsInEnglish() throws Exception {
        // Without a language the regions come back as English names in the backend's order, not
        // sorted.
        assertEquals(Arrays.asList("Sweden", "United Kingdom", "Scotland", "France"), Arrays.asList((String[]) Sdk.settle(Sytalin.getAvailableRegions(context))));
    }

    @Test
    public void forcedSimChangeDetectionSeesTheStatusSms() throws Exception {
        // Before the backend has seen a status SMS, a forced check ends in TIMEOUT; once
        // statusSmsArrived records one for this receiver, the same call settles and the device
        // counts as validated.
        assertEquals(Code.TIMEOUT, Sdk.errorOf(Sytalin.forceDetectSimChange(context)));
        backend.statusSmsArrived(registration.receiverKey, "+46701234567");
        Sdk.settle(Sytalin.forceDetectSimChange(context));
        assertTrue(Sytalin.isValidated(context));
    }

    @Test
    public void validForAccountCreation() throws Exception {
        // A real subscription id passes, an unknown one fails with INVALID_SUBSCRITION, and an
        // email that already has an account fails with EMAIL_ALREADY_IN_USE; the taken address is
        // built the same way both times so the strings match.
        Sdk.settle(SytalinPro.validForAccountCreation(context, "new@corp.example", "travel-safe-1", subscription.id));
        assertEquals(Code.INVALID_SUBSCRITION, Sdk.errorOf(SytalinPro.validForAccountCreation(context, "new@corp.example", "travel-safe-1", "SUB-NOBODY-BOUGHT")));
        makeAccount("taken." + subscription.id.toLowerCase() + "@corp.example");
        assertEquals(Code.EMAIL_ALREADY_IN_USE, Sdk.errorOf(SytalinPro.validForAccountCreation(context, "taken." + subscription.id.toLowerCase() + "@corp.example", "travel-safe-1", subscription.id)));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void theDeprecatedSmsCallsReachTheGateway() throws Exception {
        // Without the SEND_SMS grant the SMS calls could not send through SmsManager.
        shadowOf((Application) context).grantPermissions(Manifest.permission.SEND_SMS);
        Sdk.settle(Sytalin.sendPositionBySMS(context, false));
        // The position SMS goes to the gateway number without a leading plus.
        assertEquals("46700000101", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        // Clearing the last message makes the loop below wait for the validation SMS instead of
        // finding the position SMS.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Promise<Void, Sytalin.Error, Void> validation = Sytalin.setPhoneNumberBySMS(context);
        // The validation SMS is sent asynchronously, so the loop idles the main looper and sleeps
        // until a message appears, for at most 2000 rounds of about 10 ms each.
        for (int wait = 0; shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() == null && wait < 2000; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith("RP1S6"));
        // The validation promise can only settle once the backend has recorded a status SMS for
        // this receiver.
        backend.statusSmsArrived(registration.receiverKey, "+46701234567");
        // The SDK polls the receiver status every 5 s until the gateway has seen the SMS.
        for (int wait = 0; validation.isPending() && wait < 400; wait++) {
            // idleFor advances the Robolectric clock by 5 s each round so each poll fires; the
            // loop stops after 400 rounds even if still pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(50);
        }
        // Rethrows through settle if validation failed, before the validated number is read.
        Sdk.settle(validation);
        assertEquals("+46701234567", Sdk.settle(Sytalin.getValidatedPhoneNumber(context)));
    }

    // The rules the SDK rests on.

    @Test
    public void cachesAnswerWithinTheirTimeWithoutARequest() throws Exception {
        String[] sweden = {"Sweden"};
        // Two identical requests within the cache time reach the backend only once.
        Sdk.settle(Sytalin.getRegionInformationForRegions(context, sweden, Sytalin.RegionInformationFlags.BASIC));
        Sdk.settle(Sytalin.getRegionInformationForRegions(context, sweden, Sytalin.RegionInformationFlags.BASIC));
        assertEquals(1, backend.calls(registration.receiverKey, "apiSDKGetRegions"));
        Sdk.settle(Sytalin.getAvailableLanguages(context));
        // A single request gives a count of 1, so nothing earlier in the test reached this
        // endpoint.
        assertEquals(1, backend.calls(registration.receiverKey, "apiSDKGetAvailableLanguages"));
        Sdk.settle(Sytalin.getWelcomePage(context));
        Sdk.settle(Sytalin.getWelcomePage(context));
        assertEquals(1, backend.calls(registration.receiverKey, "getWelcomePage"));
    }

    @Test
    public void anUnchangedMd5KeepsTheStoredCopyAndAChangedOneFetchesAgain() throws Exception {
        // First fetch stores the page along with its fetch time.
        assertTrue(((String) Sdk.settle(Sytalin.getWelcomePage(context))).contains("Have a safe trip"));
        // A fetch time of 0 makes the stored copy stale, so the next call asks the backend; the
        // MD5 matches, so the stored copy is returned unchanged.
        Preferences.setWelcomePageTime(context, 0);
        assertTrue(((String) Sdk.settle(Sytalin.getWelcomePage(context))).contains("Have a safe trip"));

        // Changing the subscription's page changes its MD5, so after the time is reset again the
        // SDK fetches and returns the new page.
        subscription.data.put("welcomePage", "<h1>Welcome back</h1>");
        Preferences.setWelcomePageTime(context, 0);
        assertEquals("<h1>Welcome back</h1>", Sdk.settle(Sytalin.getWelcomePage(context)));
        // Three calls: the first fetch and one after each reset of the fetch time.
        assertEquals(3, backend.calls(registration.receiverKey, "getWelcomePage"));
    }

    @Test
    public void contentNeedsASubscriptionOnBothSides() throws Exception {
        // Clearing preferences and registering again leaves a new receiver that never subscribed,
        // so calls fail locally with NOT_SUBSCRIBED.
        Preferences.clearPreferences(context);
        Sdk.registerAsEarlier(context);
        assertEquals(Code.NOT_SUBSCRIBED, Sdk.errorOf(Sytalin.getIncidentFeed(context)));
        assertEquals(Code.NOT_SUBSCRIBED, Sdk.errorOf(Sytalin.getAvailableLanguages(context)));
        // A device that only believes it is subscribed is refused by the backend.
        Preferences.setSubscribed(context, true);
        // The backend refusal surfaces as NO_CONNECTION, not NOT_SUBSCRIBED.
        assertEquals(Code.NO_CONNECTION, Sdk.errorOf(Sytalin.getWelcomePage(context)));
    }
}
