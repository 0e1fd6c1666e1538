package com.drateria.sdk.fourfexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.drateria.example.FourExportActivity;
import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.model.data.DataHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 7: the caller's 4E activity through the engine on a Camera1 device. */
@RunWith(RobolectricTestRunner.class)
public class FourFExportFlowTest {

    private static final String EXPORT = "com.drateria.sdk.EXPORT";

    private IVeridiumSDK sdk;

    @Before
    public void setUp() throws Exception {
        Camera1Device.install(RuntimeEnvironment.getApplication());
        sdk = ExportFlow.sdk();
        DataHolder.getInstance().clearDataList();
    }

    @Test
    public void fourFingerExport() throws Exception {
        FourExportActivity activity = ExportFlow.start(sdk, EXPORT, false).get();
        int result = ExportFlow.run(activity, new Camera1Device("hand.png", "hand.png"), 20000);
        assertEquals(Activity.RESULT_OK, result);
        byte[][] templates = DataHolder.getInstance().getDataList().get("4E");
        assertEquals(1, templates.length);
        assertTrue(templates[0].length > 1);
    }
}
