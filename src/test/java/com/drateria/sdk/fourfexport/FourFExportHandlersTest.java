/*
 * Checks the 4E module start on a licence it cannot decode, then the result handlers, adaptive
 * enrolment and matcher on templates the native engine builds from input pictures. capture runs
 * the engine with the STORE liveness state, so the engine keeps the processed picture. The
 * handlers given a null result read that kept picture back, so the order of captures decides which
 * template they return. The last test shows that adaptive enrolment leaves an existing enrolment
 * as it is when the enrolled templates cannot be read.
 */
package com.drateria.sdk.fourfexport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drateria.sdk.BehindLicence;
import com.drateria.sdk.core.biometrics.persistence.ITemplatesProvider;
import com.drateria.sdk.fourfintegrationexport.AdaptiveEnrollmentHandlerLive;
import com.drateria.sdk.fourfintegrationexport.ExportConfig;
import com.drateria.sdk.fourfintegrationexport.FourFLoader;
import com.drateria.sdk.fourfintegrationexport.LocalFourFBiometricMatcher;
import com.drateria.sdk.fourfintegrationexport.LocalFourFGetLivenessTemplateRH;
import com.drateria.sdk.fourfintegrationexport.LocalFourFGetSecondLivenessTemplateRH;
import com.drateria.sdk.fourfintegrationexport.LocalFourFGetTemplateInternalRH;
import com.drateria.sdk.fourfnative.FourFIntegrationWrapper;
import com.drateria.sdk.fourfnative.IFourFNativeProcessingListener;
import com.drateria.sdk.imagingcore.model.ImageHolder;
import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.biometrics.engine.processing.handling.impl.AdaptiveEnrollmentHandler;
import com.drateria.sdk.model.biometrics.persistence.impl.PredefinedTemplateProvider;
import com.drateria.sdk.model.biometrics.persistence.impl.TemplateStorageInMemory;
import com.drateria.sdk.model.domain.BiometricsResult;
import com.drateria.sdk.model.exception.SDKInitializationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;

/** The 4E module start, and the result handlers and matcher on enrolled templates. */
@RunWith(RobolectricTestRunner.class)
public class FourFExportHandlersTest {

    /**
     * Both callbacks do nothing: capture only needs the template the engine returns.
     */
    private static final IFourFNativeProcessingListener LISTENER = new IFourFNativeProcessingListener() {
        public void onSampleAccepted() {
        }

        public void onSampleRejected() {
        }
    };

    @Test
    public void moduleStartRefusesTheLicence() throws Exception {
        // Clears the loader singleton so the null check after the failed start shows that none was
        // left behind.
        BehindLicence.set(FourFLoader.class, null, "sInstance", null);
        try {
            new VeridiumSDKFourExportFInitializer("a 4E licence").initializeModule(RuntimeEnvironment.getApplication());
            fail();
        } catch (SDKInitializationException e) {
            // The message carries FAIL_LICENCE_DECODE's code, since the given string is not a
            // licence the module can decode.
            assertEquals("4FID Failed to init. Code:" + FourFExportInterface.InitResult.FAIL_LICENCE_DECODE.getCode(), e.getMessage());
        }
        assertNull(FourFLoader.getInstance());
    }

    /** The template of a hand picture that the engine kept (capture storing its image internally). */
    private static byte[] capture(String picture) throws Exception {
        // STORE has the engine keep this sample's image; the handlers in the next test read it
        // back instead of their input.
        return FourFIntegrationWrapper.processRawSample004(ExportFlow.input(picture), true, ImageHolder.HIGHLUX, LISTENER,
                FourFExportInterface.LivenessState.STORE.getCode(), ExportConfig.getFormat().getCode(),
                ExportConfig.getConfig(), 11.5f, 60f, FourFIntegrationWrapper.FingerTarget.MIDDLE_RING.ordinal(), 0);
    }

    @Test
    public void handlersAndMatcherOnEnrolledTemplates() throws Exception {
        // Sets the 4E loader up as after a passing licence check, before any native capture runs.
        BehindLicence.fourFExportLoader();
        byte[] other = capture("other_hand.png");
        // Captured last, so hand's image is the one kept; every handler below must therefore give
        // hand, not other.
        byte[] hand = capture("hand.png");

        // the stored, liveness and second liveness images each give the kept picture's template
        TemplateStorageInMemory stored = new TemplateStorageInMemory();
        for (IBiometricResultHandler<ImageHolder> handler : Arrays.<IBiometricResultHandler<ImageHolder>>asList(
                new LocalFourFGetTemplateInternalRH<ImageHolder>(stored, 0, ExportConfig.getConfig()),
                new LocalFourFGetLivenessTemplateRH<ImageHolder>(stored, 0, ExportConfig.getConfig()),
                new LocalFourFGetSecondLivenessTemplateRH<ImageHolder>(stored, 0, ExportConfig.getConfig()))) {
            // Cleared on each pass so restore holds only the current handler's output.
            stored.clear();
            // A null result still succeeds, because the handler works from the engine's kept image
            // rather than from its argument.
            assertEquals(BiometricOutcome.SUCCESS, handler.handleResult(null).getCode());
            assertArrayEquals(new byte[][]{hand}, stored.restore());
        }

        // the adaptive capture goes after the enrolment, up to the cap
        TemplateStorageInMemory enrolment = new TemplateStorageInMemory();
        PredefinedTemplateProvider enrolled = new PredefinedTemplateProvider(new byte[][]{other});
        // With a cap of 2, the one enrolled template plus the kept capture fit, giving {other,
        // hand} in that order.
        assertTrue(new AdaptiveEnrollmentHandlerLive<ImageHolder>(enrolled, enrolment, stored, 2).handleResult(null).getSuccess());
        assertArrayEquals(new byte[][]{other, hand}, enrolment.restore());
        enrolment.clear();
        // With a cap of 1 and one template already enrolled, nothing is stored in the cleared
        // enrolment, so it stays unenrolled.
        new AdaptiveEnrollmentHandlerLive<ImageHolder>(enrolled, enrolment, stored, 1).handleResult(null);
        assertFalse(enrolment.isEnrolled());

        // the matcher: the last output against all enrolled templates
        BiometricsResult<ImageHolder> result = new BiometricsResult<>("4E");
        // The matcher compares this last output with each enrolled template.
        result.addResult(new ImageHolder(), hand);
        LocalFourFBiometricMatcher matcher = new LocalFourFBiometricMatcher();
        assertTrue(matcher.matchBiometrics(new byte[][]{other, hand}, result));
        assertFalse(matcher.matchBiometrics(new byte[][]{other}, result));
        // A null enrolment gives no match rather than an exception.
        assertFalse(matcher.matchBiometrics((byte[][]) null, result));
    }

    @Test
    public void adaptiveEnrolmentKeepsTheEnrolmentItCannotRead() throws Exception {
        TemplateStorageInMemory enrolment = new TemplateStorageInMemory();
        // A single one-byte template; the restore check at the end expects exactly this back.
        enrolment.store(new byte[][]{{1}});
        BiometricsResult<ImageHolder> result = new BiometricsResult<>("4E");
        result.addResult(new ImageHolder(), new byte[]{2});
        ITemplatesProvider unreadable = new ITemplatesProvider() {
            public byte[][] provideTemplates() throws IOException {
                throw new IOException("unreadable");
            }
        };
        // The provider throws IOException, so the handler reports failure and leaves the stored
        // {1} as it was.
        assertFalse(new AdaptiveEnrollmentHandler<ImageHolder>(unreadable, enrolment, 5).handleResult(result).getSuccess());
        assertArrayEquals(new byte[][]{{1}}, enrolment.restore());
    }
}
