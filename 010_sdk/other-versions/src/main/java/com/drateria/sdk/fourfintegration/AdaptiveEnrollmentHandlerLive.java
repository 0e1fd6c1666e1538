/*
 * Handles a biometric result by merging the enrollment templates from the provider with those held
 * in a separate store of new templates. The merged gallery is written to the main storage when it
 * fits within the cap. The result argument itself is never read, so only the template sources
 * decide the outcome. A read failure from either source returns false before anything is stored,
 * and a write failure also returns false.
 */
package com.drateria.sdk.fourfintegration;

import android.util.Log;

import com.drateria.sdk.core.biometrics.engine.domain.BiometricsResult;
import com.drateria.sdk.core.biometrics.engine.handling.IBiometricResultHandler;
import com.drateria.sdk.core.biometrics.persistence.ITemplatesProvider;
import com.drateria.sdk.core.biometrics.persistence.ITemplatesStorage;

import java.io.IOException;

public class AdaptiveEnrollmentHandlerLive<InputType> implements IBiometricResultHandler<InputType> {

    private static final String LOG_TAG = AdaptiveEnrollmentHandlerLive.class.getName();
    private final ITemplatesProvider provider;
    private final ITemplatesStorage storage;
    private final ITemplatesStorage newTemplateStore;
    /**
     * Upper bound on the merged gallery's entry count; a gallery over it is not written, yet
     * handleResult still returns true.
     */
    private final int cap;

    public AdaptiveEnrollmentHandlerLive(ITemplatesProvider enrollmentDataProvider,
                                         ITemplatesStorage storage,
                                         ITemplatesStorage newTemplateStore,
                                         int cap) {
        this.provider = enrollmentDataProvider;
        this.storage = storage;
        this.newTemplateStore = newTemplateStore;
        this.cap = cap;

    }

    @Override
    public boolean handleResult(BiometricsResult<InputType> biometricDigestResult) {
        Log.d(LOG_TAG, "adaptive liveness handleResult");
        byte[][] galleryData = null;
        byte[][] newGalleryData = null;
        try {
            galleryData = provider.provideTemplates();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        try {
            newGalleryData = newTemplateStore.restore();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        byte[][] dstMergedGallery;
        boolean retValue = true;
        // With no existing gallery, the new templates are stored as they are.
        if(galleryData == null) {
            dstMergedGallery = newGalleryData;
        } else {
            // Existing templates come first, then the new ones: 3 existing and 2 new give 5
            // entries, with the new ones at indexes 3 and 4. Only the row references are copied,
            // not the template bytes.
            dstMergedGallery = new byte[galleryData.length + newGalleryData.length][];
            System.arraycopy(galleryData, 0, dstMergedGallery, 0, galleryData.length);
            System.arraycopy(newGalleryData, 0, dstMergedGallery, galleryData.length, newGalleryData.length);
        }

        // With a cap of 5, a 5-entry gallery is stored and a 6-entry one is skipped.
        if (dstMergedGallery.length <= cap) {
            try {
                storage.store(dstMergedGallery);
            } catch (IOException e) {
                retValue = false;
                e.printStackTrace();
            }
        }
        return retValue;
    }
}
