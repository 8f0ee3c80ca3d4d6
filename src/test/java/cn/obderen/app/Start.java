/*
 * The app's start under Robolectric (`mvn -q test -Dtest=Start`): launches MainActivity as the
 * launcher would and prints what it shows.
 */
package cn.obderen.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Runs the full launch lifecycle, so the page load has already been requested.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        System.out.println("label: " + activity.getTitle());
        // The theme printed is the one resolved for the launch intent from the manifest, not the
        // theme the running activity applied.
        System.out.println("theme: " + activity.getResources().getResourceName(
                activity.getPackageManager().resolveActivity(activity.getIntent(), 0)
                        .activityInfo.getThemeResource()));
        // The icon name comes from the application info's icon resource.
        System.out.println("icon: " + activity.getResources().getResourceName(
                activity.getApplicationInfo().icon));
        // The URL comes from the shadow, because nothing is fetched.
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
    }
}
