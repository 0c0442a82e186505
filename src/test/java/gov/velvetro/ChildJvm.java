package gov.velvetro;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program of the project in a JVM of its own, on the test classpath, as a user starts it.
 */
public class ChildJvm {

    /** Starts mainClass; settings are -D options, then come the program's arguments. */
    public static Process start(List<String> settings, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(settings);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    /** Runs mainClass to its end and returns what it printed on stdout. */
    public static String run(List<String> settings, String mainClass, String... args) throws Exception {
        Process p = start(settings, mainClass, args);
        p.getOutputStream().close();
        String out = Stdout.read(p.getInputStream());
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException(mainClass + " did not end");
        }
        return out;
    }
}
