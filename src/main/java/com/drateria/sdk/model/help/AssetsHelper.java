package com.drateria.sdk.model.help;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the application's assets into the file system.
 */
public class AssetsHelper {

    private static final String LOG_TAG = AssetsHelper.class.getSimpleName();

    /**
     * Copies the asset file or folder src (recursively) to dstPath. A failed copy, such as a
     * missing asset, is logged and not thrown.
     */
    public static void copyAssetFileOrDir(AssetManager assetManager, String src, String dstPath) {
        try {
            String[] children = assetManager.list(src);
            if (children == null || children.length == 0) {
                copyAssetFile(assetManager, src, dstPath);
                return;
            }
            new File(dstPath).mkdirs();
            for (String child : children) {
                copyAssetFileOrDir(assetManager, src + "/" + child, dstPath + File.separator + child);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not copy asset " + src, e);
        }
    }

    private static void copyAssetFile(AssetManager assetManager, String src, String dstPath) throws IOException {
        try (InputStream in = assetManager.open(src); OutputStream out = new FileOutputStream(dstPath)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
