/*
 * Shows the app's branded splash over the Capacitor web view and passes system-bar insets to the
 * page as CSS variables. onCreate dismisses the system splash at once and lays a full-screen image
 * overlay on top of the content. A timer that starts on the overlay's first draw later fades it
 * out. Separately, an insets listener on the content root converts each insets pass into CSS
 * pixels and writes them into the page through the bridge.
 */
package ru.mivania.aida;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Counted from the overlay's first draw, not from onCreate.
     */
    private static final long SPLASH_MS = 2200L;
    private static final long FADE_MS = 280L;

    /**
     * Non-null only while the overlay is still pending; dismissBrandSplash clears it, so the
     * dismissal runs once.
     */
    private ImageView brandSplash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, as the splash library requires. The false
        // keep-condition and the exit listener that removes the splash make the system splash
        // leave at once, handing over to the overlay.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        splashScreen.setKeepOnScreenCondition(() -> false);
        splashScreen.setOnExitAnimationListener((SplashScreenViewProvider splash) -> splash.remove());

        super.onCreate(savedInstanceState);
        applyEdgeToEdge();
        setLightSystemBars(false);
        watchSafeArea();
        // The window background uses the same drawable, so nothing else shows before the overlay
        // draws.
        getWindow().setBackgroundDrawableResource(R.drawable.splash_brand);
        brandSplash = new ImageView(this);
        brandSplash.setImageResource(R.drawable.splash_brand);
        brandSplash.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brandSplash.setBackgroundColor(0xFF221E38);
        // Clickable and focusable, so the overlay takes touches that would otherwise reach the web
        // view beneath.
        brandSplash.setClickable(true);
        brandSplash.setFocusable(true);
        addContentView(brandSplash, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        ViewCompat.setOnApplyWindowInsetsListener(brandSplash, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            float topGap = 8f * view.getResources().getDisplayMetrics().density;
            // Top padding is the bar inset plus 8dp; at density 2.75 that adds Math.round(22.0) =
            // 22px.
            view.setPadding(bars.left, bars.top + Math.round(topGap), bars.right, bars.bottom);
            return insets;
        });
        brandSplash.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener keeps the timer to a single post; returning true lets this
                // frame draw.
                brandSplash.getViewTreeObserver().removeOnPreDrawListener(this);
                new Handler(Looper.getMainLooper()).postDelayed(() -> dismissBrandSplash(), SPLASH_MS);
                return true;
            }
        });
    }

    private void applyEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // The contrast-enforcement setters exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
    }

    private void setLightSystemBars(boolean light) {
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(
            getWindow(),
            getWindow().getDecorView()
        );
        controller.setAppearanceLightStatusBars(light);
        controller.setAppearanceLightNavigationBars(light);
    }

    private void watchSafeArea() {
        View root = findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        // Returns the insets unchanged, so child views, the overlay included, still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            publishSafeArea(insets.getInsets(WindowInsetsCompat.Type.systemBars()));
            return insets;
        });
        // Passes before the bridge and web view exist publish nothing, so the delayed requests at
        // 600 and 1800 ms give later passes a chance.
        ViewCompat.requestApplyInsets(root);
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(() -> ViewCompat.requestApplyInsets(root), 600);
        h.postDelayed(() -> ViewCompat.requestApplyInsets(root), 1800);
    }

    private void publishSafeArea(Insets safe) {
        Bridge bridge = getBridge();
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // Guards the division below; for example, a top inset of 72px at density 3 becomes 24px in
        // CSS.
        if (density <= 0f) {
            density = 1f;
        }
        String js = "document.documentElement.style.setProperty('--aida-safe-top','"
            + Math.round(safe.top / density) + "px');"
            + "document.documentElement.style.setProperty('--aida-safe-bottom','"
            + Math.round(safe.bottom / density) + "px');"
            + "document.documentElement.style.setProperty('--aida-safe-left','"
            + Math.round(safe.left / density) + "px');"
            + "document.documentElement.style.setProperty('--aida-safe-right','"
            + Math.round(safe.right / density) + "px');";
        // Errors from the eval are ignored, so an insets pass never stops the listener.
        try {
            bridge.eval(js, null);
        } catch (RuntimeException ignored) {
        }
    }

    private void dismissBrandSplash() {
        if (brandSplash == null) {
            return;
        }
        // The branded window background is replaced before the fade, so it does not show through
        // as the overlay turns transparent.
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFFF7F8FC));
        ImageView splash = brandSplash;
        // The field is cleared before the animation, so a repeat call returns early.
        brandSplash = null;
        splash
            .animate()
            .alpha(0f)
            .setDuration(FADE_MS)
            .setInterpolator(new AccelerateInterpolator())
            .withEndAction(() -> {
                // After the fade, the overlay is hidden and detached from its parent.
                splash.setVisibility(View.GONE);
                if (splash.getParent() instanceof ViewGroup) {
                    ((ViewGroup) splash.getParent()).removeView(splash);
                }
            })
            .start();
    }
}
