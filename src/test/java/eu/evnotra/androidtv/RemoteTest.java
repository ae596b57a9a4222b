package eu.evnotra.androidtv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 10 and 11: remote keys reach the page, and deep links.
 */
public class RemoteTest extends AppTest {

    /** A test named "launched..." starts the app from a link. */
    @Rule
    public final TestName name = new TestName();

    @Override
    protected String launchUri() {
        // Read when start builds the host, after the rule has set the name.
        return name.getMethodName().startsWith("launched") ? "evnotra://movie/m1" : "";
    }

    @Test
    public void mediaAndColourKeysReachThePageMapped() {
        host.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        host.key(KeyEvent.KEYCODE_MEDIA_STOP);
        host.key(KeyEvent.KEYCODE_PROG_RED);
        // Each key, pressed once, reaches the page once under its mapped code: play/pause 1000,
        // stop 1003, red 183.
        assertEquals(1, sent("event.keyCode='1000'"));
        assertEquals(1, sent("event.keyCode='1003'"));
        assertEquals(1, sent("event.keyCode='183'"));
    }

    @Test
    public void anUnlistedKeyGivesNothing() {
        host.key(KeyEvent.KEYCODE_HOME);
        // HOME is not mapped, so no keydown script of any kind is sent.
        assertEquals(0, sent("keydown"));
    }

    @Test
    public void launchedFromALinkAnswersItsPath() throws Exception {
        assertEquals("movie/m1", call("getDeeplinkData", "[]"));
    }

    @Test
    public void aLaunchWithNoLinkAnswersNothing() throws Exception {
        assertEquals("", call("getDeeplinkData", "[]"));
    }

    @Test
    public void aNewIntentSendsItsPath() {
        host.intent("evnotra://series/s2/e5");
        // The path is sent as a JSON string, its slashes escaped.
        assertEquals(1, sent("new CustomEvent('onDeeplink', {detail: \"series\\/s2\\/e5\"})"));
    }

    @Test
    public void deeplinkToAppLaunchesAnInstalledApp() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).installPackage(other);
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf(packageManager).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter("android.intent.action.MAIN");
        launcher.addCategory("android.intent.category.LAUNCHER");
        shadowOf(packageManager).addIntentFilterForActivity(main, launcher);
        call("deeplinkToApp", "[\"com.example.other\"]");
        // The installed package's launcher activity is started, recorded as an activity line
        // naming the component in short form.
        assertEquals(1, page.stream().filter(line -> line.startsWith("activity ")
                && line.contains("component=com.example.other/.Main")).count());
    }

    @Test
    public void deeplinkToAppOpensTheStoreForAnAppNotInstalled() throws Exception {
        call("deeplinkToApp", "[\"com.example.missing\"]");
        // For a package not installed, the store's details URL is started with the package
        // com.android.vending.
        assertEquals(1, page.stream().filter(line -> line.equals("activity http://play.google.com/store/apps/"
                + "details?id=com.example.missing#Intent;package=com.android.vending;end")).count());
    }
}
