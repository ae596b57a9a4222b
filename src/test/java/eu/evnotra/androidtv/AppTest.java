package eu.evnotra.androidtv;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app started as the start command starts it; what the page receives is kept in page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class, qualifiers = "w960dp-h540dp-land-mdpi")
public abstract class AppTest {

    protected final List<String> page = new ArrayList<>();
    protected Host host;

    /** The app's activity. */
    protected Class<? extends MainActivity> activity() {
        return MainActivity.class;
    }

    /** The launch URI; none by default. */
    protected String launchUri() {
        return "";
    }

    @Before
    public void start() throws Exception {
        host = new Host(activity(), launchUri(), page::add);
    }

    @After
    public void stop() {
        host.close();
    }

    /** The page's call; returns the value of its one result. */
    protected String call(String action, String args) throws Exception {
        return host.call(action, args).replaceFirst("^\\d+ ", "");
    }

    /** How many of the page's scripts name this text. */
    protected long sent(String text) {
        return page.stream().filter(line -> line.startsWith("js ") && line.contains(text)).count();
    }
}
