/*
 * Drives the Settings, Currency and Support pages of the More menu for a newly signed-in user per
 * test, then checks what the SDK configuration holds. open signs in on first use, opens a menu
 * item and waits for a given text on the page. page takes the page's view from the first child of
 * the main content fragment. Saving is checked both normally and with the network held, in which
 * case leaveWhileSaving goes home before releasing the answers. The support test reads the mail
 * intent that the confirm button starts.
 */
package com.mellator.sytalin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sytalin.sdk.Configuration;
import com.sytalin.sdk.Sdk;
import com.sytalin.sdk.Sytalin;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App settings and the support request (More › Settings, Support, in the fixed menu). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class SettingsTest {

    /**
     * The first open signs in and later calls reuse it; JUnit makes a new instance for each test,
     * so each test has its own user.
     */
    private Activity app;

    /** The page the item opened, once it has loaded what it shows. */
    private View open(String item, String shows) throws Exception {
        // nanoTime makes each address new, and an empty appfeatures array is put into the sign-in
        // data.
        if (app == null) app = App.signedInAs("s" + System.nanoTime() + "@corp.example", data -> data.put("appfeatures", new JSONArray()));
        App.more(app, item);
        // Both must hold: the page exists and shows the expected text, for example English for
        // Settings.
        App.until(() -> page(app) != null && App.find(page(app), shows) != null);
        return page(app);
    }

    private static View page(Activity app) {
        Fragment shown = App.fragmentIn(app, R.id.content_mainactivty);
        // page is null until the content fragment has a view and at least one child fragment; the
        // page is the first child's view.
        if (shown == null || shown.getView() == null || shown.getChildFragmentManager().getFragments().isEmpty()) return null;
        return shown.getChildFragmentManager().getFragments().get(0).getView();
    }

    private static View dialog() {
        // Throws NullPointerException when no dialog is up, so callers open one first.
        return App.dialog().getWindow().getDecorView();
    }

    /** Answers the confirmation the tap on this language raised. */
    private static void language(String name, int answer) throws Exception {
        App.idle(1000); // the list ignores taps within a second of the last one
        App.tap(dialog(), name);
        // The tap raises a framework AlertDialog, which is awaited before its button is pressed.
        App.until(() -> App.dialog() instanceof android.app.AlertDialog);
        ((android.app.AlertDialog) App.dialog()).getButton(answer).performClick();
    }

    private Configuration configuration() throws Exception {
        // settle waits for the SDK's result, so assertions read the configuration as the SDK
        // returns it.
        return (Configuration) Sdk.settle(Sytalin.getConfiguration(app));
    }

    @Test
    public void aNewContentLanguageIsConfirmedSavedAndTheAppReopensInSettings() throws Exception {
        View settings = open("Settings", "English");
        settings.findViewById(R.id.my_language).performClick();
        App.idle(300);
        language("Français", android.content.DialogInterface.BUTTON_NEGATIVE); // nothing changes
        App.idle(300);
        // After declining, the title still reads English.
        assertEquals("English", ((TextView) settings.findViewById(R.id.my_language_title)).getText().toString());

        settings.findViewById(R.id.my_language).performClick();
        App.idle(300);
        language("Français", android.content.DialogInterface.BUTTON_POSITIVE);
        // Confirming restarts the app; follow returns the new activity, which must open on
        // Settings showing Français.
        Activity reopened = App.follow(app);
        App.until(() -> page(reopened) != null && App.find(page(reopened), "Français") != null);
        // The saved preferred language is the code fr.
        assertEquals("fr", configuration().mPreferredLanguage);
    }

    @Test
    public void machineTranslationIsSwitchedOnInTheConfiguration() throws Exception {
        View settings = open("Settings", "English");
        Switch machine = settings.findViewById(R.id.my_translation_method);
        // The switch is off for a new user.
        assertTrue(!machine.isChecked());
        machine.setChecked(true);
        // The configuration is read only after the switch is shown and enabled again.
        App.until(() -> machine.isShown() && machine.isEnabled());
        assertEquals(Configuration.TranslationMethod.ALLOW_MACHINE, configuration().mTranslationMethod);
    }

    @Test
    public void theDefaultCurrencyAndDistanceUnitAreKeptAndUsed() throws Exception {
        // A new user's currency shows as US dollar (USD).
        View settings = open("Settings", "US dollar (USD)");
        settings.findViewById(R.id.my_currency).performClick();
        App.idle(300);
        App.tap(dialog(), "Euro (EUR)");
        assertEquals("Euro (EUR)", ((TextView) settings.findViewById(R.id.my_currency_title)).getText().toString());
        settings.findViewById(R.id.my_distance_unit).performClick();
        App.idle(300);
        App.tap(dialog(), "Miles");
        assertEquals("Miles", ((TextView) settings.findViewById(R.id.my_distance_unit_title)).getText().toString());

        // Currency shows the new default as EUR, and reopening Settings shows that both choices
        // were kept.
        View converter = open("Currency", "Euro");
        assertEquals("EUR", ((TextView) converter.findViewById(R.id.my_currency_title)).getText().toString());
        settings = open("Settings", "Euro (EUR)");
        assertEquals("Miles", ((TextView) settings.findViewById(R.id.my_distance_unit_title)).getText().toString());
    }

    @Test
    public void chosenRegionsOfInterestWidenTheAlertScope() throws Exception {
        View settings = open("Settings", "English");
        settings.findViewById(R.id.my_roi).performClick();
        App.until(() -> App.find(dialog(), "France") != null);
        // France is selected and the list is closed; the summary then reads 1 region selected.
        App.tap(dialog(), "France");
        dialog().findViewById(R.id.close_section).performClick();
        App.until(() -> page(app) != null && App.find(page(app), "1 region selected") != null);
        Configuration saved = configuration();
        assertEquals("[France]", saved.mRegionsOfInterest.toString());
        // Choosing a region also sets the incident method that includes regions as well as the
        // current country and nearby.
        assertEquals(Configuration.IncidentMethod.CURRENTCOUNTRY_AND_REGIONS_AND_NEARBY, saved.mIncidentMethod);
    }

    @Test
    public void aChoiceStillBeingSavedWhenTheUserLeavesIsSavedAndShownNextTime() throws Exception {
        View settings = open("Settings", "English");
        settings.findViewById(R.id.my_roi).performClick();
        App.until(() -> App.find(dialog(), "France") != null);
        App.tap(dialog(), "France");
        // Requests made after this are held, and the close below saves through them.
        java.util.List<Runnable> held = App.slowNetwork();
        dialog().findViewById(R.id.close_section).performClick();
        leaveWhileSaving(held);
        // Once the answers are released, the region is in the configuration, and Settings shows it
        // the next time it opens.
        assertEquals("[France]", configuration().mRegionsOfInterest.toString());
        settings = open("Settings", "1 region selected");

        settings.findViewById(R.id.my_language).performClick();
        App.idle(300);
        held = App.slowNetwork();
        // The language change is confirmed while requests are held, in the same way.
        language("Français", android.content.DialogInterface.BUTTON_POSITIVE);
        leaveWhileSaving(held);
        assertEquals("fr", configuration().mPreferredLanguage);
        open("Settings", "Français");
    }

    /** Goes home before the save's requests are answered, then lets them through. */
    private void leaveWhileSaving(java.util.List<Runnable> held) throws Exception {
        App.idle(1000); // the bottom bar ignores taps within a second of the last one
        app.findViewById(R.id.action_home).performClick();
        App.idle(300);
        // The answers are released only after going home, so the save completes with its page
        // gone.
        App.answer(held);
    }

    @Test
    public void aSupportRequestNeedsItsFieldsAndGoesToTheSupportAddress() throws Exception {
        View form = open("Support", "Send");
        ((EditText) form.findViewById(R.id.support_childfeed_name)).setText("Ann Lee");
        ((EditText) form.findViewById(R.id.support_childfeed_phonenumber)).setText("46701234567");
        ((Spinner) form.findViewById(R.id.spinner_support_subject)).setSelection(2);
        // The description is still empty, so the tap shows a prompt dialog and starts no mail
        // intent.
        form.findViewById(R.id.btn_support_confirm).performClick();
        assertTrue(App.texts(dialog()).contains(app.getString(R.string.prompt_emptysupportmessage)));
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        // The prompt is dismissed before the second attempt.
        App.dialog().dismiss();

        ((EditText) form.findViewById(R.id.support_childfeed_description)).setText("The map does not load.");
        form.findViewById(R.id.btn_support_confirm).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // SENDTO uses bare mailto: data, and the address goes in EXTRA_EMAIL.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // With the spinner set to index 2, the subject is Problem report.
        assertEquals("Problem report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must contain the typed name, the description and the device's registration id.
        assertTrue(body, body.contains("Name: Ann Lee") && body.contains("The map does not load.")
                && body.contains(Sytalin.getRegistrationId(app)));
    }
}
