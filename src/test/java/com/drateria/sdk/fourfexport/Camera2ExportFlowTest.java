/*
 * Runs the caller's 4E export activity on a simulated camera2 back camera and checks which sampler
 * class carries the capture. Each test gets a fresh camera, an SDK set up behind its licence step
 * and an empty DataHolder. exportsWith starts the activity and lets a Camera2Device answer preview
 * and still requests until the activity finishes. It then checks for RESULT_OK, the sampler's
 * class and exactly one stored 4E template.
 */
package com.drateria.sdk.fourfexport;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.drateria.example.FourExportActivity;
import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.imaging2.SimpleCamera2ImagingSampler;
import com.drateria.sdk.imaging2.SimpleCamera2ImagingSampler_torchThenFlash;
import com.drateria.sdk.model.data.DataHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** On a camera2 device: the caller's 4E activity through the factory's camera2 samplers. */
@RunWith(RobolectricTestRunner.class)
public class Camera2ExportFlowTest {

    private IVeridiumSDK sdk;

    @Before
    public void setUp() throws Exception {
        Camera2Device.install(RuntimeEnvironment.getApplication());
        sdk = ExportFlow.sdk();
        // Emptied here so the single-template count in exportsWith sees only this test's export.
        DataHolder.getInstance().clearDataList();
    }

    /** A four-finger export to its template, on the sampler the factory picks. */
    private void exportsWith(Class<?> samplerType) throws Exception {
        FourExportActivity activity = ExportFlow.start(sdk, "com.drateria.sdk.EXPORT", false).get();
        Camera2Device device = new Camera2Device("hand.png", "hand.png");
        assertEquals(Activity.RESULT_OK, ExportFlow.run(activity, device, 20000));
        // device.sampler holds the first sampler view the device found in the window.
        assertEquals(samplerType, device.sampler.getClass());
        assertEquals(1, DataHolder.getInstance().getDataList().get("4E").length);
    }

    @Test
    public void exportOnCamera2() throws Exception {
        exportsWith(SimpleCamera2ImagingSampler.class);
    }

    @Test
    public void exportOnSonyTorchThenFlash() throws Exception {
        // Set before exportsWith starts the activity, so the sampler is made on a "sony" build.
        ShadowBuild.setManufacturer("sony");
        exportsWith(SimpleCamera2ImagingSampler_torchThenFlash.class);
    }
}
