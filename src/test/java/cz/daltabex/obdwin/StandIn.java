/*
 * Starts the ELM327 stand-in of stubs/elm327 on a socat pseudo-terminal linked at a given path, as
 * its start.sh does, and waits until the link exists. Its output goes to socat.log in the folder.
 */
package cz.daltabex.obdwin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.fail;

public final class StandIn {
    private StandIn() { }

    /** socat with the stand-in behind it; {@code options} start with a space or are empty. */
    public static Process start(Path dir, String port, String options) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process socat = new ProcessBuilder("socat", "pty,link=" + port + ",raw,echo=0",
                "EXEC:" + java + " " + Paths.get("stubs/elm327/Elm327.java").toAbsolutePath() + options)
                .redirectErrorStream(true).redirectOutput(dir.resolve("socat.log").toFile()).start();
        for (long end = System.currentTimeMillis() + 15_000; !Files.exists(Paths.get(port)); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("no pseudo-terminal at " + port);
        }
        return socat;
    }
}
