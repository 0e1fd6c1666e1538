package com.drateria.sdk.fourf.camera;

import android.content.Context;
import android.view.TextureView;

/**
 * TextureView version for Camera2 API (NEW WAY)
 */

public class Camera2PreviewView extends TextureView {

    /**
     * This view only supplies a TextureView surface and holds no camera state.
     */
    public Camera2PreviewView(Context context) {
        super(context);
    }
}
