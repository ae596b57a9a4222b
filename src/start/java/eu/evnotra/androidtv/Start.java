package eu.evnotra.androidtv;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: launches MainActivity under Robolectric, the Android host here (see Host), then takes
 * one line at a time from the calls file:
 * <pre>
 *   &lt;action&gt; &lt;json-args&gt;        a plugin call, as the page makes it
 *   key &lt;keycode&gt;               a remote key
 *   intent &lt;uri&gt;                a new intent
 *   pause | resume              the app leaves, and comes back (with arguments: the plugin's actions)
 *   wait &lt;ms&gt;                   time passes
 *   media &lt;url&gt; &lt;track&gt;...      a media file's tracks, for MediaExtractor (see Host.media)
 *   home                        what the TV home screen has of the app (see Host.home)
 * </pre>
 * and prints, in order, every javascript that the page receives and every callback result.
 * Usage: Start CALLS_FILE [LAUNCH_URI]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.calls", args[0]);
        System.setProperty("start.uri", args.length > 1 ? args[1] : "");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host(MainActivity.class, System.getProperty("start.uri"), System.out::println);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")))) {
            String[] words = line.trim().split("\\s+", 2);
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line.trim());
            // A bare pause or resume is the app's; with arguments, it is the plugin's action.
            switch (words.length == 1 ? words[0] : words[0] + " ...") {
                case "key ...":
                    host.key(Integer.parseInt(words[1]));
                    break;
                case "intent ...":
                    host.intent(words[1]);
                    break;
                case "pause":
                    host.pause();
                    break;
                case "resume":
                    host.resume();
                    break;
                case "wait ...":
                    host.waitFor(Long.parseLong(words[1]));
                    break;
                case "home":
                    Host.home().forEach(System.out::println);
                    break;
                case "media ...":
                    String[] media = words[1].split("\\s+");
                    Host.media(media[0], Arrays.copyOfRange(media, 1, media.length));
                    break;
                default:
                    host.call(words[0], words.length > 1 ? words[1] : "[]");
            }
        }
        host.close();
    }
}
