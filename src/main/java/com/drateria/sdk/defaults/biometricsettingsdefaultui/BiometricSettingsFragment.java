/*
 * An Android fragment shows on/off switches for the "4F" method, its liveness option and
 * "TOUCHID", and lets a host read back which methods the user chose. The constructor takes the
 * authenticator ids from the SDK singleton, and onCreateView then builds the rows, attaches the
 * listeners, hides rows for ids that are not available and opens a key-value store. The host
 * pushes the current state through setBiometricSettingsInUI and reads it back through
 * getSettingsFromUI and getMandatorySettingsFromUI, all of which need the view to exist first.
 * Each listener reverts a change that would leave no method on, and then notifies the host. The
 * liveness choice lives in a static in-memory store that every instance shares.
 */
package com.drateria.sdk.defaults.biometricsettingsdefaultui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.defaults.biometricsettingsdefaultui.interfaces.OnSettingsChangedListener;
import com.drateria.sdk.fingerprint.FingerprintScannerWrapper;
import com.drateria.sdk.fourf.FourFInterface;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.model.data.persistence.impl.InMemoryKVStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BiometricSettingsFragment extends Fragment {

    /**
     * Appended to "4F" to form the store key for the liveness flag, so the full key is
     * "4F_useFourFLiveness".
     */
    private static final String SUFFIX_USE_LIVENESS = "_useFourFLiveness";
    private static final String LOG_TAG = BiometricSettingsFragment.class.toString();

    protected IKVStore persistence;

    private IVeridiumSDK mVeridiumSDK;
    /**
     * These ids decide which rows are shown. They start as the SDK list and
     * overrideAvailableBiometrics can narrow them.
     */
    private String[] biometricsCapabilities;

    /**
     * When this is false, hasBiometricsEnabled always returns true, so the user can switch every
     * method off without any warning.
     */
    private boolean mandatoryBiometricEnabled = true;
    private Switch sw_fourf, sw_fourfLiveness, sw_fingerprint;
    private TextView tv_4FMandatory, tv_4FLivenessMandatory, tv_fingerprintMandatory;
    private RelativeLayout rl_fourf,rl_fourfLiveness, rl_fingerPrint;
    /**
     * These are kept as fields so that setSwitchCheckSilently can reattach the right listener
     * after a change made in code.
     */
    private OnCheckedChangeListener faceOnCheckedChangeListener, fingerprintOnCheckedChangeListener, fourfOnCheckedChangeListener,fourfLivenessOnCheckedChangeListener;
    private OnSettingsChangedListener onSettingsChangedListener;

    public boolean isMandatoryBiometricEnabled() {
        return mandatoryBiometricEnabled;
    }

    public void setMandatoryBiometricEnabled(boolean mandatoryBiometricEnabled) {
        this.mandatoryBiometricEnabled = mandatoryBiometricEnabled;
    }

    /**
     * The liveness row is shown only when this is true, "4F" is available and FourFInterface
     * reports liveness support.
     */
    private boolean isFourFLivenessEnabled = true;

    public void setFourFLivenessEnabled(boolean fourFLivenessEnabled) {
        isFourFLivenessEnabled = fourFLivenessEnabled;
        // Before onCreateView the row is null, so the value is only stored here and applied later
        // by hideInvalidBiometricsInUI.
        if (rl_fourfLiveness != null) {
            rl_fourfLiveness.setVisibility(
                    Arrays.asList(biometricsCapabilities).contains("4F")
                            && FourFInterface.IS_FOURFLIVENESS_SUPPORTED && fourFLivenessEnabled
                            ? View.VISIBLE
                            : View.GONE);
        }
    }

    public void setOnSettingsChangedListener(OnSettingsChangedListener onSettingsChangedListener) {
        this.onSettingsChangedListener = onSettingsChangedListener;
    }

    public BiometricSettingsFragment() {
        try {
            mVeridiumSDK = VeridiumSDK.getSingleton();
        } catch (LicenseException e) {
            e.printStackTrace();
        }
        // true is passed to the SDK here, just as overrideAvailableBiometrics does, so both use
        // the same source list.
        biometricsCapabilities = mVeridiumSDK.getAvailableAuthenticatorIds(true);
    }

    /**
     * This keeps the override ids that the SDK also reports, in the override's order. For example,
     * an override of {"TOUCHID","X"} with SDK ids {"4F","TOUCHID"} gives {"TOUCHID"}. A null or
     * empty override changes nothing. The method must run after onCreateView, because it updates
     * the row views.
     */
    public void overrideAvailableBiometrics(String[] overridenBiometrics) {
        List<String> validOverridenBiometricsList = new ArrayList<>();
        if(overridenBiometrics!=null && overridenBiometrics.length!=0) {
            String[] biometricsCapabilities = mVeridiumSDK.getAvailableAuthenticatorIds(true);
            for (String overridenBiometric : overridenBiometrics) {
                for (String biometricsCapability : biometricsCapabilities) {
                    if (overridenBiometric.equals(biometricsCapability)) {
                        validOverridenBiometricsList.add(overridenBiometric);
                    }
                }
            }
            this.biometricsCapabilities = validOverridenBiometricsList.toArray(new String[validOverridenBiometricsList.size()]);
            hideInvalidBiometricsInUI();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_settings, container, false);
        // initializeUI runs before persistence is assigned, which is fine because the listeners
        // only fire after a later user or host change.
        initializeUI(view);
        persistence = openStorage();
        return view;
    }

    /**
     * Subclasses can override this to supply a different store. The default returns the
     * process-wide static store.
     */
    protected IKVStore openStorage() {
        return sMemoryKVStore;
    }

    /**
     * Because this store is static, a liveness choice made in one fragment instance is seen by any
     * later instance for the rest of the process.
     */
    private static InMemoryKVStore sMemoryKVStore = new InMemoryKVStore();

    /**
     * Both switches are first reset to enabled, unchecked and without a label, and then each key
     * in the map checks its switch. A true value marks the method as mandatory, which disables the
     * switch and shows the label. For example, {"4F":true} gives 4F checked and locked with the
     * label shown, and fingerprint unchecked. The liveness switch is only set when "4F" is
     * present, but the flag is stored either way.
     */
    public void setBiometricSettingsInUI(Map<String, Boolean> biometricMethods, boolean isUsingFourFLiveness) {
        Log.d(LOG_TAG, "setBiometricSettingsInUI: " + biometricMethods.toString());

        setUseFourFLiveness(isUsingFourFLiveness);
        sw_fourf.setEnabled(true);
        sw_fingerprint.setEnabled(true);

        setSwitchCheckSilently(sw_fourf, false, fourfOnCheckedChangeListener);
        setSwitchCheckSilently(sw_fingerprint, false, fingerprintOnCheckedChangeListener);
        tv_4FMandatory.setVisibility(View.INVISIBLE);
        tv_fingerprintMandatory.setVisibility(View.INVISIBLE);

        if (biometricMethods.keySet().contains("4F")) {
            setSwitchCheckSilently(sw_fourfLiveness, isUsingFourFLiveness, fourfLivenessOnCheckedChangeListener);
            setSwitchCheckSilently(sw_fourf, true,fourfOnCheckedChangeListener);
            sw_fourf.setEnabled(!biometricMethods.get("4F"));
            tv_4FMandatory.setVisibility(biometricMethods.get("4F") ? View.VISIBLE : View.INVISIBLE);
        }
        if (biometricMethods.keySet().contains("TOUCHID")) {
            setSwitchCheckSilently(sw_fingerprint, true,fingerprintOnCheckedChangeListener);
            sw_fingerprint.setEnabled(!biometricMethods.get("TOUCHID"));
            tv_fingerprintMandatory.setVisibility(biometricMethods.get("TOUCHID") ? View.VISIBLE : View.INVISIBLE);
        }
        // The result is ignored and the call is made for its side effect: if the map checked
        // neither method while the mandatory flag is on, the user sees the warning.
        hasBiometricsEnabled();
    }

    private Map<String, Boolean> getDefaultBiometricsSettings() {
        Map<String, Boolean> defaultBiometricsSettings = new HashMap<>();
        defaultBiometricsSettings.put("4F", false);
        return defaultBiometricsSettings;
    }



    /**
     * Sets check state of provided switch silently, without notifying about this
     *
     * @param sw        switch to change
     * @param value     value to set
     * @param listenerToRestore listener to restore, can be null
     */
    private void setSwitchCheckSilently(Switch sw, Boolean value, OnCheckedChangeListener listenerToRestore) {
        // The listener is detached so that this change made in code does not run the listener's
        // revert logic, show warnings or notify the host.
        sw.setOnCheckedChangeListener(null);
        sw.setChecked(value);
        sw.setOnCheckedChangeListener(listenerToRestore);
    }

    private void initializeUI(View view) {
        sw_fourf = (Switch) view.findViewById(R.id.sw_4F);
        sw_fourfLiveness = (Switch) view.findViewById(R.id.sw_4FLiveness);
        sw_fingerprint = (Switch) view.findViewById(R.id.sw_fingerprint);

        tv_4FMandatory = (TextView) view.findViewById(R.id.tv_4FMandatory);
        tv_4FLivenessMandatory = (TextView) view.findViewById(R.id.tv_4FLivenessMandatory);
        tv_fingerprintMandatory = (TextView) view.findViewById(R.id.tv_fingerprintMandatory);

        rl_fourf = (RelativeLayout) view.findViewById(R.id.rl_fourf);
        rl_fourfLiveness = (RelativeLayout) view.findViewById(R.id.rl_fourfLiveness);
        rl_fingerPrint = (RelativeLayout) view.findViewById(R.id.rl_fingerprint);

        faceOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // hasBiometricsEnabled runs after the switch has already flipped, so it sees the
                // new state. Turning off the last method fails the check and is checked again.
                if (!isChecked && hasBiometricsEnabled()) {
                    compoundButton.setChecked(false);
                }
                else {
                    compoundButton.setChecked(true);
                }
                callOnSettingsChanged();
            }
        };
        fourfOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked && hasBiometricsEnabled()) {
                    compoundButton.setChecked(false);
                    // Turning 4F off also turns off its liveness option. That change runs the
                    // liveness switch's own listener as well.
                    sw_fourfLiveness.setChecked(false);
                    setUseFourFLiveness(false);
                }
                else {
                    compoundButton.setChecked(true);
                }
                callOnSettingsChanged();
            }
        };

        fourfLivenessOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // If liveness is turned off while no main method is on, the else branch turns
                // liveness back on and also checks 4F, because liveness needs 4F.
                if(!isChecked && hasBiometricsEnabled()) {
                    setUseFourFLiveness(false);
                    compoundButton.setChecked(false);
                }
                else {
                    compoundButton.setChecked(true);
                    setUseFourFLiveness(true);
                    sw_fourf.setChecked(true);
                }
                callOnSettingsChanged();
            }
        };


        fingerprintOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning fingerprint on only sticks if FingerprintScannerWrapper reports a
                // registered fingerprint. Otherwise the switch stays off and the register dialog
                // is shown.
                if (!isChecked && hasBiometricsEnabled()) {
                    compoundButton.setChecked(false);
                    // Samsung fingerprint scanner needs to have at least one fingerprint registered
                }else if(FingerprintScannerWrapper.hasFingerprintRegistered()) {
                    compoundButton.setChecked(true);
                }
                else {
                    compoundButton.setChecked(false);
                    showRegisterSamsungFingerprintDialog();
                }
                callOnSettingsChanged();
            }
        };

        sw_fourf.setOnCheckedChangeListener(fourfOnCheckedChangeListener);
        sw_fourfLiveness.setOnCheckedChangeListener(fourfLivenessOnCheckedChangeListener);
        sw_fingerprint.setOnCheckedChangeListener(fingerprintOnCheckedChangeListener);

        // This runs before any data is set, so rows for unavailable ids are already gone when
        // setBiometricSettingsInUI fills the switches.
        hideInvalidBiometricsInUI();

    }

    /**
     * This is called after every user toggle, including ones that were reverted, so the host
     * should read the current state back rather than assume a change.
     */
    private void callOnSettingsChanged() {
        if (onSettingsChangedListener != null) {
            onSettingsChangedListener.onSettingsChanged();
        }
        else {
            Log.w(LOG_TAG, "OnSettingsChangeListener not set");
        }
    }

    /**
     * GONE rows are also left out of getSettingsFromUI and getMandatorySettingsFromUI, because
     * both check visibility.
     */
    private void hideInvalidBiometricsInUI() {
        List<String> biometricsCapabilitiesList = Arrays.asList(biometricsCapabilities);
        rl_fourf.setVisibility(biometricsCapabilitiesList.contains("4F") ? View.VISIBLE : View.GONE);
        rl_fourfLiveness.setVisibility(
                biometricsCapabilitiesList.contains("4F")
                        && FourFInterface.IS_FOURFLIVENESS_SUPPORTED
                        && isFourFLivenessEnabled
                        ? View.VISIBLE
                        : View.GONE);
        rl_fingerPrint.setVisibility(biometricsCapabilitiesList.contains("TOUCHID") ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the 4F and fingerprint switches count here, not liveness. A false result also shows the
     * warning dialog as a side effect.
     */
    private boolean hasBiometricsEnabled() {
        if (!mandatoryBiometricEnabled) {
            return true;
        }
        if (sw_fingerprint.isChecked()) {
            return true;
        }
        if (sw_fourf.isChecked()) {
            return true;
        }
        showNoBiometricsSelectedWarning();
        return false;
    }

    /**
     * The result lists "4F" before "TOUCHID", and a checked switch in a hidden row is left out.
     */
    public List<String> getSettingsFromUI() {
        List<String> biometricSettings = new ArrayList<>();
        if (rl_fourf.getVisibility() == View.VISIBLE && sw_fourf.isChecked()) {
            biometricSettings.add("4F");
        }
        if (rl_fingerPrint.getVisibility() == View.VISIBLE && sw_fingerprint.isChecked()) {
            biometricSettings.add("TOUCHID");
        }
        Log.d(LOG_TAG, "getSettingsFromUI: " + Arrays.toString(biometricSettings.toArray()));
        return biometricSettings;
    }

    /**
     * Mandatory status is read back from the switch being disabled, as set by
     * setBiometricSettingsInUI. Only true values are ever put in the map.
     */
    public Map<String, Boolean> getMandatorySettingsFromUI() {
        Map<String, Boolean> mandatoryBiometrics = new HashMap<>();
        if (rl_fourf.getVisibility() == View.VISIBLE && sw_fourf.isChecked() && !sw_fourf.isEnabled()) {
            mandatoryBiometrics.put("4F", true);
        }
        if (rl_fingerPrint.getVisibility() == View.VISIBLE && sw_fingerprint.isChecked() && !sw_fingerprint.isEnabled()) {
            mandatoryBiometrics.put("TOUCHID", true);
        }
        Log.d(LOG_TAG, "getMandatorySettingsFromUI: " + mandatoryBiometrics.toString());
        return mandatoryBiometrics;
    }

    /**
     * Yes shows a hint and opens the system security settings. No sets the fingerprint switch to
     * off.
     */
    private void showRegisterSamsungFingerprintDialog() {

        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.fingerprint_not_registered));
        dialog.setMessage(getString(R.string.do_you_want_to_register_your_fingerprint));
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Toast.makeText(getActivity(), "Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint", Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));

            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sw_fingerprint.setChecked(false);
            }
        });

        // The dialog is shown through the activity's UI thread, and the method expects the
        // fragment to be attached, because getActivity() is used directly.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    private void showNoBiometricsSelectedWarning() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("");
        dialog.setMessage(R.string.no_biometrics_warning);
        dialog.setCancelable(false);
        // A null click listener means OK only dismisses the dialog. The switch state has already
        // been handled by the caller.
        dialog.setPositiveButton(R.string.ok, null);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * The stored bytes are parsed as a string, so only "true" (in any letter case) gives true. A
     * missing store, missing key or empty value all give false.
     */
    public boolean isUsingFourFLiveness() {
        if (persistence != null && persistence.contains("4F" + SUFFIX_USE_LIVENESS)) {
            byte[] data = persistence.read("4F" + SUFFIX_USE_LIVENESS);
            if (data != null && data.length > 0) {
                return Boolean.parseBoolean(new String(data));
            }
        }
        return false;
    }

    /**
     * The flag is stored as the bytes of "true" or "false". Before onCreateView the store is null,
     * so the call does nothing.
     */
    private void setUseFourFLiveness(boolean isUsing) {
        if (persistence != null) {
            persistence.update("4F" + SUFFIX_USE_LIVENESS, String.valueOf(isUsing).getBytes());
            persistence.commit(false);
        }
    }

}
