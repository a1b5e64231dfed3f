/*
 * Base activity that applies user-chosen colors to the action bar and status bar, picks a theme,
 * shows transient message banners in a separate window above the content, and requests a
 * background sync on resume at most once per minute. Messages go through one Handler: showMessage
 * clears pending posts and hides any current banner, then posts the work that adds the new overlay
 * and schedules its hide after the given delay. messageOverlay holds the banner, and hideMessage
 * and onDestroy remove it from the window manager only while it is attached.
 */
package ui.themed;

import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.melletor.karttaselaincore.map_feedback.MapFeedbackUploadIntentService;
import com.melletor.karttaselaincore.search.SearchActivity;
import com.melletor.karttaselaincore.sync.SyncHelper;

import app.core.SettingsStore;
import app.resources.ids.AppColors;
import app.resources.ids.AttrIds;
import app.resources.ids.DefaultValues;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StyleRes;

public abstract class ThemedActivity extends AppCompatActivity {

    /**
     * Static cache shared by all instances; 0 means not yet measured, so the next call measures
     * again.
     */
    private static int statusBarHeight;

    FrameLayout messageOverlay;
    Handler handler = new Handler();
    /**
     * Follows onPause and onResume and is carried across recreation under the key
     * isActivityPaused.
     */
    protected boolean paused;

    private void hideMessage() {
        // A null window token means the overlay is not attached, so there is nothing to animate or
        // remove. messageOverlay is cleared when the exit animation ends, unless it was replaced.
        if (messageOverlay != null && messageOverlay.getWindowToken() != null) {
            // Captured locally because messageOverlay may refer to a newer banner by the time the
            // exit animation ends.
            final FrameLayout overlay = messageOverlay;
            Animation animation = AnimationUtils.loadAnimation(this, AttrIds.attrIdSecond);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (overlay.getWindowToken() != null) {
                        getWindowManager().removeViewImmediate(overlay);
                    }
                    if (messageOverlay == overlay) {
                        messageOverlay = null;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            // Only the text view animates; the overlay window itself is removed when that
            // animation ends.
            messageOverlay.findViewById(IdResources.messageText).startAnimation(animation);
        }
    }

    /**
     * Tries window insets first (system bars on API 30 and up, stable top inset on API 23 and up),
     * then the platform status_bar_height dimension. Insets are null before the view is attached,
     * and a result of 0 is measured again on the next call.
     */
    public int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            View window = this.getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets insets = window.getRootWindowInsets();
                if (insets != null) {
                    statusBarHeight = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()).top;
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                WindowInsets insets = window.getRootWindowInsets();
                if (insets != null) {
                    statusBarHeight = insets.getStableInsetTop();
                }
            }

            if (statusBarHeight == 0) {
                int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resId);
                }
            }
        }
        return statusBarHeight;
    }

    protected void scheduleSync() {
        // Proceeds only when no sync time is stored (-1) or the last one is more than 60000 ms
        // old; resuming 30 seconds after a sync does nothing.
        if (!(SettingsStore.getLastPeriodicSyncTime(this) == -1L || System.currentTimeMillis() - SettingsStore.getLastPeriodicSyncTime(this) > 60000)) {
            return;
        }

        // Stored before the request, so repeated resumes within the minute skip.
        SettingsStore.setLastPeriodicSyncTime(this, System.currentTimeMillis());

        if (SettingsStore.isFullSyncEnabled(this)) {
            SyncHelper.requestFullSync(this);
        } else {
            SyncHelper.requestSettingsSync(this);
        }

        // Pending map feedback uploads are queued with either kind of sync.
        MapFeedbackUploadIntentService.enqueue(this);
    }

    /**
     * time is how many milliseconds the banner stays before hideMessage runs; a null message only
     * hides the current banner.
     */
    protected void showMessage(final String message, final int time) {
        // Drops a pending add or auto-hide from an earlier call so it cannot act on the new
        // banner.
        handler.removeCallbacksAndMessages(null);
        hideMessage();
        if (message != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams params;

                    Rect rect = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                    int top = rect.top;
                    TypedArray styledAttributes = obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
                    int actionBarSize = styledAttributes.getDimensionPixelSize(0, 0);
                    styledAttributes.recycle();
                    // Full-width banner one action bar tall; FLAG_NOT_FOCUSABLE leaves key input
                    // with the activity.
                    params = new WindowManager.LayoutParams(-1, actionBarSize, 1000,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                    params.gravity = Gravity.TOP;
                    params.x = 0;
                    // Offset down by the top of the visible frame, so the banner starts below the
                    // status bar area.
                    params.y = top;

                    TextView tv = null;
                    // An overlay still showing or animating out is removed before a new one is added.
                    if (messageOverlay != null) {
                        if (messageOverlay.getWindowToken() != null) {
                            getWindowManager().removeViewImmediate(messageOverlay);
                        }
                        messageOverlay = null;
                    }
                    // Always true after the block above, so a fresh view is inflated each time and
                    // tv is set before use below.
                    if (messageOverlay == null) {
                        LayoutInflater inflater = getLayoutInflater();

                        messageOverlay = (FrameLayout) inflater.inflate(LayoutResources.messageOverlay, null);
                        tv = (TextView) messageOverlay.findViewById(IdResources.messageText);
                        // Banner color follows the custom primary color, falling back to the app's
                        // primary color.
                        tv.setBackgroundColor(SettingsStore.getCustomColor(ThemedActivity.this, SettingsStore.ThemeColorKey.Primary, ContextCompat.getColor(ThemedActivity.this, AppColors.primary)));
                        tv.setText(message);
                    }
                    getWindowManager().addView(messageOverlay, params);
                    // Entry animation; the delayed runnable posted next hides the banner after
                    // time milliseconds.
                    tv.startAnimation(AnimationUtils.loadAnimation(ThemedActivity.this, AttrIds.attrIdFirst));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideMessage();
                        }
                    }, time);
                }
            });
        }
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the flag saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            paused = savedInstanceState.getBoolean("isActivityPaused");
        }
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(SettingsStore.getCustomColor(this, SettingsStore.ThemeColorKey.Primary, ContextCompat.getColor(this, AppColors.primary))));

            // The up indicator is tinted with the action bar tint color.
            Drawable drawable = getResources().getDrawable(DefaultValues.actionBarIndicator);
            drawable.setColorFilter(getResources().getColor(AppColors.actionBarTint), PorterDuff.Mode.SRC_ATOP);
            this.getSupportActionBar().setHomeAsUpIndicator(drawable);
        }

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The status bar uses the custom dark primary color, with the resource color as fallback.
        window.setStatusBarColor(SettingsStore.getCustomColor(this, SettingsStore.ThemeColorKey.PrimaryDark, ContextCompat.getColor(this, AppColors.primaryDark)));

        // Search screens get their own theme; each theme has a variant used when a custom name is
        // set.
        if (this instanceof SearchActivity) {
            this.setTheme(SettingsStore.hasCustomName(this) ? StyleRes.searchThemeCustom : StyleRes.searchTheme);
        } else {
            this.setTheme(SettingsStore.hasCustomName(this) ? StyleRes.appThemeCustom : StyleRes.appTheme);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Sync is deferred 500 ms on the main looper; the one-minute guard in scheduleSync limits
        // how often it actually runs.
        new Handler(Looper.getMainLooper()).postDelayed(this::scheduleSync, 500L);
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        outState.putBoolean("isActivityPaused", paused);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Cancels pending banner work and removes an attached overlay so the banner window does
        // not outlive the activity.
        handler.removeCallbacksAndMessages(null);
        if (messageOverlay != null && messageOverlay.getWindowToken() != null) {
            getWindowManager().removeViewImmediate(messageOverlay);
        }
        messageOverlay = null;
        super.onDestroy();
    }
}
