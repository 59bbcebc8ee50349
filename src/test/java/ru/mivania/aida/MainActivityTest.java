/*
 * Robolectric tests that launch MainActivity through the package's launcher intent at xxhdpi
 * density, where 1 dp is 3 px. Each test starts from the activity's content frame, with the web
 * view at index 0 and a splash image overlay at index 1. Tests feed in system-bar insets, or
 * advance the main looper, and then check the overlay's padding, its removal and the safe-area
 * script sent to the page.
 */
package ru.mivania.aida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class MainActivityTest {

    private MainActivity activity;
    private ViewGroup content;

    @Before
    public void launch() {
        // The intent is resolved from the manifest, so the next assertion also checks that
        // MainActivity is the launcher entry.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("ru.mivania.aida");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume so the overlay and the
        // inset handling are already installed.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    private ImageView overlay() {
        // The overlay is the second child, drawn above the web view at index 0.
        return (ImageView) content.getChildAt(1);
    }

    /**
     * Only the system-bar inset type is set, and the insets go to the content frame as the system
     * would deliver them.
     */
    private void dispatchBars(int left, int top, int right, int bottom) {
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(left, top, right, bottom))
            .build());
    }

    @Test
    public void launchLaysBrandedOverlayOverWebViewEdgeToEdge() {
        Window window = activity.getWindow();
        assertEquals(R.drawable.splash_brand,
            shadowOf(window.getDecorView().getBackground()).getCreatedFromResId());
        assertTrue(content.getChildAt(0) instanceof WebView);
        ImageView overlay = overlay();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        assertEquals(0xFF221E38, ((ColorDrawable) overlay.getBackground()).getColor());
        assertEquals(ImageView.ScaleType.FIT_CENTER, overlay.getScaleType());
        // A clickable view consumes touches, so taps on the overlay do not reach the web view
        // beneath it.
        assertTrue(overlay.isClickable() && overlay.isFocusable());
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        assertFalse(window.isStatusBarContrastEnforced() || window.isNavigationBarContrastEnforced());
        WindowInsetsControllerCompat controller =
            new WindowInsetsControllerCompat(window, window.getDecorView());
        assertFalse(controller.isAppearanceLightStatusBars() || controller.isAppearanceLightNavigationBars());
        // The splash library has handed over to the post-splash theme, which has no action bar.
        assertEquals(R.style.AppTheme_NoActionBar, activity.getThemeResId());
        assertNull(activity.getActionBar());
    }

    @Test
    public void overlayIsPaddedByBarsPlusEightDp() {
        dispatchBars(5, 60, 7, 30);
        ImageView overlay = overlay();
        assertEquals(5, overlay.getPaddingLeft());
        // At xxhdpi, 8 dp is 24 px, so only the top padding is the bar height plus 24; the other
        // sides equal the bars.
        assertEquals(60 + 24, overlay.getPaddingTop());
        assertEquals(7, overlay.getPaddingRight());
        assertEquals(30, overlay.getPaddingBottom());
    }

    @Test
    public void overlayFadesOutAfterItsTime() {
        ImageView overlay = overlay();
        // At 2199 ms the overlay must still be attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2199));
        assertSame(content, overlay.getParent());
        // One more millisecond reaches the 2200 ms mark, and the further 300 ms lets the fade and
        // the detach finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1 + 280 + 20));
        assertEquals(0xFFF7F8FC, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertNull(overlay.getParent());
        // Only the web view remains once the overlay is detached.
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void safeAreaIsWrittenIntoThePageInCssPixels() {
        dispatchBars(0, 20, 5, 10);
        // Device pixels are divided by 3 and rounded: top 20 gives 7, bottom 10 gives 3, right 5
        // gives 2 and left stays 0.
        assertEquals("document.documentElement.style.setProperty('--aida-safe-top','7px');"
            + "document.documentElement.style.setProperty('--aida-safe-bottom','3px');"
            + "document.documentElement.style.setProperty('--aida-safe-left','0px');"
            + "document.documentElement.style.setProperty('--aida-safe-right','2px');",
            shadowOf((WebView) content.getChildAt(0)).getLastEvaluatedJavascript());
    }
}
