package com.misadex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The base of the player screens. It sets the screen's layout through the setContentView() hook,
 * installs the toolbar, hands the toolbar colour to the screen once its views exist, and asks the
 * screen to load its ad a second after start.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean swatchDispatched;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screens look up their views right after super.onCreate, so the content is set here.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        } else {
            View toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Not from onCreate: the screens inflate their controls in their own onCreate, after this one.
        if (!swatchDispatched) {
            swatchDispatched = true;

            int color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
            onToolbarSwatchReady(color != 0 ? color : -1, -1);

            if (getHandleCustomWindowColor() && color != 0) {
                getWindow().setStatusBarColor(color);
            }

            handler.postDelayed(delayedAdLoad, 1000L);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes to the first declared parent screen that exists, else just closes this one.
            for (String name : getParentClassNamesArray()) {
                if (ParentChecker.isParent(this, name)) {
                    startActivity(new Intent().setClassName(this, name)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    break;
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * A toolbarColor of -1 leaves the controls' background as it is; a textColor of -1 takes the
     * colour from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /** Finishes the options menu. This app has no menu items of its own to add. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Tells whether a screen has a parent screen in this app to go up to. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (isParent(activity, name)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private static boolean isParent(Activity activity, String name) {
            if (name == null || name.isEmpty() || name.equals(activity.getClass().getName())) {
                return false;
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity.getPackageName(), name), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
