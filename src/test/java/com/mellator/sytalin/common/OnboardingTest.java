/*
 * Boots the app fresh before each test with App.boot, then checks the first screens. A fresh
 * install opens the EULA, whose registration is refused. Replacing the package starts
 * UpgradeService ahead of the launcher. The EULA switches between its two documents.
 */
package com.mellator.sytalin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.mellator.sytalin.common.activities.EulaActivity;
import com.mellator.sytalin.common.services.UpgradeService;
import com.sytalin.sdk.Sytalin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start and onboarding, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class OnboardingTest {

    @Before
    public void setUp() throws Exception {
        App.boot();
    }

    @Test
    public void aFreshInstallOpensTheEulaWhoseRegistrationNeedsTheLicenceKey() throws Exception {
        Activity eula = App.launch();
        assertTrue(eula instanceof EulaActivity);

        eula.findViewById(R.id.reg_button).performClick();
        App.idle(300);
        // The build carries no SDK key, so the SDK refuses and the user stays on the EULA.
        assertTrue(App.dialogText().contains(eula.getString(R.string.invalid_input_parameter)));
        // After the refusal the register button stays enabled so the user can retry, and the SDK
        // reports no registration.
        assertTrue(eula.findViewById(R.id.reg_button).isEnabled());
        assertTrue(!Sytalin.isRegistered(eula));
    }

    @Test
    public void anAppUpdateRunsTheUpgradeBeforeTheLauncherGoesOn() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MY_PACKAGE_REPLACED));
        App.idle(100);
        // Robolectric records a started service without running it. So the test builds
        // UpgradeService from the recorded intent, calls startCommand by hand and reads the title
        // of its foreground notification.
        android.content.Intent upgrade = shadowOf(app).getNextStartedService();
        assertEquals(UpgradeService.class.getName(), upgrade.getComponent().getClassName());
        UpgradeService service = org.robolectric.Robolectric.buildService(UpgradeService.class, upgrade).create().startCommand(0, 1).get();
        assertEquals(app.getString(R.string.app_upgrade), shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));

        // Launching afterwards still opens the EULA, and no upgrade promise is left pending.
        assertTrue(App.launch() instanceof EulaActivity);
        assertEquals(null, UpgradeService.getOngoingPromise());
    }

    @Test
    public void theEulaSwitchesBetweenPrivacyPolicyAndTerms() throws Exception {
        Activity eula = App.launch();
        WebView text = eula.findViewById(R.id.eula_webview_text);
        // The WebView is checked through the shadow's last loadDataWithBaseURL call, since
        // Robolectric renders no HTML. The first document shown is the privacy policy.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Privacy policy"));
        assertEquals(eula.getString(R.string.privacy_policy), ((TextView) eula.findViewById(R.id.terms_title)).getText().toString());

        // The terms button swaps both the title and the HTML loaded into the same WebView.
        eula.findViewById(R.id.termsofservice_button).performClick();
        assertEquals(eula.getString(R.string.terms_of_service), ((TextView) eula.findViewById(R.id.terms_title)).getText().toString());
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("<h2>Terms of service</h2>"));
    }
}
