/*
 * Plays each non-blank line of the steps file named by the system property, sending call steps to
 * the launched activity and host steps to the device or backend, printing one line per step.
 */
package norderio.bond.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import norderio.bond.app.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start's run inside Robolectric: one app process playing the steps file (see Start). */
@RunWith(RobolectricTestRunner.class)
public class Session {
    @Test
    public void play() throws Exception {
        Device.install(RuntimeEnvironment.getApplication());
        GoogleSignInStandIn.deviceAccount = "farmer@example.com";
        Device device = Device.launch(MainActivity.class);
        List<String> lines = Files.readAllLines(Path.of(System.getProperty(Start.STEPS_PROPERTY)));
        for (String line : lines) {
            if (line.isBlank()) continue;
            JSONObject step = new JSONObject(line);
            if (step.has("call")) {
                String method = step.getString("call");
                System.out.println(method + " -> " + device.call(method, step.optJSONObject("options")));
                continue;
            }
            String host = step.getString("host");
            switch (host) {
                case "pageLoaded" -> { device.pageLoaded(); System.out.println("pageLoaded -> page reports progress 100"); }
                case "back" -> System.out.println("back -> " + device.back());
                case "work" -> {
                    List<String> runs = device.work();
                    System.out.println("work -> " + (runs.isEmpty() ? "no work due" : String.join("; ", runs)));
                }
                case "offline", "online" -> {
                    BackendStandIn.setOffline(host.equals("offline"));
                    System.out.println(host + " -> backend " + (host.equals("offline") ? "unreachable" : "reachable"));
                }
                // Any other host is treated as gallery, since Start has already rejected unknown
                // hosts.
                default -> {
                    List<String> items = device.gallery();
                    System.out.println("gallery -> " + (items.isEmpty() ? "empty" : String.join("; ", items)));
                }
            }
        }
    }
}
