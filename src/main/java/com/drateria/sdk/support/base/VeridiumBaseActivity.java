package com.drateria.sdk.support.base;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.drateria.sdk.support.R;

/**
 * Common activity base that creates a handler for UI-thread posting and adjusts window flags
 * before the framework onCreate runs, plus a helper to swap the fragment in a fixed container.
 */
public abstract class VeridiumBaseActivity extends AppCompatActivity {

    private final String LOG_TAG = ((Object) this).getClass().getSimpleName();

    protected Handler mUiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-argument Handler binds to the calling thread's looper, here the main thread, and
        // it is created first so subclasses can post from their own onCreate.
        mUiHandler = new Handler();
        // Window flags are changed before super.onCreate, ahead of any content being set.
        initWindow(getWindow());
        super.onCreate(savedInstanceState);
    }

    protected void showFragment(Fragment fragment) {
        // Needs a layout with R.id.fragment_container; replace removes whatever fragment is there
        // now.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @UiThread
    protected void initWindow(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Clearing translucent status while enabling system bar backgrounds lets the window
            // draw the status bar colour itself instead of a translucent overlay.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }
}
