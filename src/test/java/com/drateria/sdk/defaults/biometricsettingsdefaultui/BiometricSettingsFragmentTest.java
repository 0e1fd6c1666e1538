/*
 * Runs BiometricSettingsFragment inside an AppCompat activity, with the SDK set up as after a
 * passing licence check for two declared components, 4F and TOUCHID. setUp declares the
 * components, builds the SDK, attaches the fragment synchronously and empties its store, so each
 * test starts from the same rows with nothing saved. The tests then load settings into the
 * switches and click them. They read back the enabled list, the mandatory map, dialogs shown
 * through the main looper and the listener count kept in changes. The last test reads the liveness
 * choice through a 4F capture activity that shares the fragment's store.
 */
package com.drateria.sdk.defaults.biometricsettingsdefaultui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.drateria.sdk.BehindLicence;
import com.drateria.sdk.fourf.ExportConfig;
import com.drateria.sdk.fourf.FourFBiometricsActivity;
import com.drateria.sdk.fourf.FourFUIInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The settings screen in a host activity, the SDK as after a passing licence check. */
@RunWith(RobolectricTestRunner.class)
public class BiometricSettingsFragmentTest {

    /**
     * Activity class declared as the 4F component; only the class itself is passed here.
     */
    public static class FourFHost extends Activity {
    }

    public static class TouchHost extends Activity {
    }

    /**
     * AppCompat requires a Theme.AppCompat theme, and it must be set before super.onCreate to take
     * effect.
     */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    /** A 4F capture screen; only its liveness reading is used. */
    public static class Capture extends FourFBiometricsActivity {
        /**
         * Shows no fragment; the test never starts this activity and only reads its liveness
         * through reflection.
         */
        @Override
        protected <F extends Fragment & FourFUIInterface> F fragmentToShow() {
            return null;
        }
    }

    private Host host;
    private BiometricSettingsFragment fragment;
    /**
     * Counts the calls to the settings-changed listener; it is a field because the lambda cannot
     * change a local.
     */
    private int changes;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Clears earlier declarations and then declares both components before sdk builds the SDK,
        // so the fragment sees 4F and TOUCHID as available.
        BehindLicence.reset();
        BehindLicence.declareComponent(ctx, FourFHost.class, "uid=4F, validator=com.drateria.sdk.fourf.FourFValidator");
        BehindLicence.declareComponent(ctx, TouchHost.class, "uid=TOUCHID");
        BehindLicence.sdk(ctx, null);
        host = Robolectric.buildActivity(Host.class).setup().get();
        fragment = new BiometricSettingsFragment();
        fragment.setOnSettingsChangedListener(() -> changes++);
        // commitNow brings the fragment to a created view at once, so view() works as soon as
        // setUp returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Empties the store so each test starts with no saved settings.
        fragment.persistence.purge();
    }

    private <V extends View> V view(int id) {
        // The view is null until the fragment has created it, so call this only after setUp.
        return fragment.getView().findViewById(id);
    }

    private static String message(Dialog dialog) {
        // Reads the dialog body from the platform message view that an AlertDialog fills.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void rowsFollowTheAvailableComponents() {
        // The two components give three rows: 4F brings both its own row and the liveness row.
        assertEquals(View.VISIBLE, view(R.id.rl_fourf).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rl_fourfLiveness).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rl_fingerprint).getVisibility());
        // no "Mandatory" label shows before the settings are in
        assertEquals(View.INVISIBLE, view(R.id.tv_4FLivenessMandatory).getVisibility());
        // Disabling the liveness feature removes its whole row, not just the switch.
        fragment.setFourFLivenessEnabled(false);
        assertEquals(View.GONE, view(R.id.rl_fourfLiveness).getVisibility());

        // Map keys are the switches turned on and values say whether each is mandatory; the flag
        // sets liveness, as the next test's assertions show.
        fragment.setBiometricSettingsInUI(Collections.singletonMap("4F", false), false);
        // Limiting the available set to TOUCHID and an unknown name hides the 4F row.
        fragment.overrideAvailableBiometrics(new String[]{"TOUCHID", "X"});
        assertEquals(View.GONE, view(R.id.rl_fourf).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rl_fingerprint).getVisibility());
        // the 4F switch is still on, but its row is hidden
        assertEquals(Collections.emptyList(), fragment.getSettingsFromUI());
    }

    @Test
    public void settingsReadBackLocksAndWarning() {
        Map<String, Boolean> settings = new HashMap<>();
        settings.put("4F", true);
        settings.put("TOUCHID", false);
        // 4F is on and mandatory, TOUCHID is on and optional, and liveness is on.
        fragment.setBiometricSettingsInUI(settings, true);
        Switch fourF = view(R.id.sw_4F);
        Switch fingerprint = view(R.id.sw_fingerprint);
        // A mandatory switch is locked and shows its Mandatory label.
        assertFalse(fourF.isEnabled());
        assertEquals(View.VISIBLE, view(R.id.tv_4FMandatory).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.tv_fingerprintMandatory).getVisibility());
        // The enabled list comes back with 4F before TOUCHID.
        assertEquals(Arrays.asList("4F", "TOUCHID"), fragment.getSettingsFromUI());
        assertEquals(Collections.singletonMap("4F", true), fragment.getMandatorySettingsFromUI());
        assertTrue(fragment.isUsingFourFLiveness());
        // Loading settings does not count as a change.
        assertEquals(0, changes);

        // the user turns fingerprint off: 4F is still on, so it stands
        fingerprint.performClick();
        assertEquals(Collections.singletonList("4F"), fragment.getSettingsFromUI());
        assertEquals(1, changes);
        assertNull(ShadowDialog.getLatestDialog());

        // with fingerprint alone on, turning it off is refused with the warning
        fragment.setBiometricSettingsInUI(Collections.singletonMap("TOUCHID", false), false);
        fingerprint.performClick();
        // Idling runs the work posted to the main looper so the warning dialog can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // The click is refused, so the switch stays on.
        assertTrue(fingerprint.isChecked());
        assertEquals(host.getString(R.string.no_biometrics_warning), message(ShadowDialog.getLatestDialog()));

        // without the mandatory rule nothing needs to stay on
        fragment.setMandatoryBiometricEnabled(false);
        fingerprint.performClick();
        assertEquals(Collections.emptyList(), fragment.getSettingsFromUI());
        assertEquals(3, changes);
    }

    @Test
    public void fingerprintWithoutEnrolmentOffersSecuritySettings() {
        fragment.setBiometricSettingsInUI(Collections.singletonMap("4F", false), false);
        Switch fingerprint = view(R.id.sw_fingerprint);
        ShadowBiometricManager biometrics = Shadow.extract(host.getSystemService(BiometricManager.class));
        // The shadow BiometricManager reports no usable biometric, so turning fingerprint on is
        // refused and the register prompt appears.
        biometrics.setCanAuthenticate(false);
        fingerprint.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fingerprint.isChecked());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.do_you_want_to_register_your_fingerprint), message(dialog));
        // Accepting the prompt must open the system security settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());

        // Once the device can authenticate, the same click turns fingerprint on.
        biometrics.setCanAuthenticate(true);
        fingerprint.performClick();
        assertTrue(fingerprint.isChecked());
        assertEquals(Arrays.asList("4F", "TOUCHID"), fragment.getSettingsFromUI());
    }

    @Test
    public void livenessChoiceReachesTheCaptureConfig() throws Exception {
        fragment.setBiometricSettingsInUI(Collections.singletonMap("TOUCHID", false), false);
        // Clears the global liveness setting, so the false reading below cannot come from it.
        ExportConfig.setUseLiveness(false);
        // the capture screen reading the fragment's store, as its openStorage would give it
        Capture capture = (Capture) BehindLicence.allocate(Capture.class);
        BehindLicence.set(FourFBiometricsActivity.class, capture, "mPersistence", fragment.persistence);
        assertFalse(usesLiveness(capture));

        // turning liveness on also turns 4F on
        ((Switch) view(R.id.sw_4FLiveness)).performClick();
        assertTrue(((Switch) view(R.id.sw_4F)).isChecked());
        assertTrue(usesLiveness(capture));
        assertEquals(2, changes);

        // turning 4F off takes liveness with it
        ((Switch) view(R.id.sw_4F)).performClick();
        assertFalse(((Switch) view(R.id.sw_4FLiveness)).isChecked());
        assertFalse(usesLiveness(capture));
    }

    private static boolean usesLiveness(FourFBiometricsActivity capture) throws Exception {
        // The method is looked up on FourFBiometricsActivity and opened through reflection,
        // because the test cannot call it directly.
        java.lang.reflect.Method m = FourFBiometricsActivity.class.getDeclaredMethod("isUsingFourFLiveness");
        m.setAccessible(true);
        return (Boolean) m.invoke(capture);
    }
}
