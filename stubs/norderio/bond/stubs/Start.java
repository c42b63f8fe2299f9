/*
 * Checks every line of the steps file and exits with 2 on bad usage or any bad line, before
 * Session runs; then runs Session through JUnit and exits with 0 on success, 1 on failure.
 */
package norderio.bond.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: launches MainActivity under Robolectric (the device host) with every stand-in
 * installed and the backend stand-in running, then plays the web page and the OS from a steps
 * file, one JSON object a line, printing one line of result for each. Usage: Start STEPS_FILE
 * (run it with `mvn -q test-compile exec:exec -Dsteps=STEPS_FILE`).
 */
public final class Start {
    static final String STEPS_PROPERTY = "jaga.steps";
    private static final List<String> HOST_STEPS = List.of("pageLoaded", "back", "work", "offline", "online", "gallery");

    private Start() {}

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: Start STEPS_FILE");
            System.exit(2);
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(Path.of(args[0]));
        } catch (IOException e) {
            System.err.println("Cannot read steps file " + args[0] + ": " + e);
            System.exit(2);
            return;
        }
        for (int n = 1; n <= lines.size(); n++) {
            String problem = problem(lines.get(n - 1));
            if (problem != null) {
                System.err.println("Steps file " + args[0] + ", line " + n + ": " + problem);
                System.exit(2);
            }
        }
        // Session reads the steps path from this property, as JUnit passes it no arguments.
        System.setProperty(STEPS_PROPERTY, args[0]);
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println("The app stopped: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** What is wrong with a step line, or null when it is a step (blank lines are skipped). */
    static String problem(String line) {
        if (line.isBlank()) return null;
        JSONObject step;
        try {
            step = new JSONObject(line);
        } catch (Exception e) {
            return "not a JSON object: " + e.getMessage();
        }
        if (step.has("call")) {
            return step.opt("call") instanceof String && (!step.has("options") || step.optJSONObject("options") != null)
                    ? null : "\"call\" needs a method name and, if given, an \"options\" object";
        }
        return HOST_STEPS.contains(step.optString("host")) ? null
                : "a step is {\"call\":METHOD,\"options\":{...}} or {\"host\":one of " + HOST_STEPS + "}";
    }
}
