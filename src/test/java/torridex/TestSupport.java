/*
 * Shared test helpers: prepare writes the settings the program reads into the working directory
 * and copies everything sent to System.out into the static output buffer, and the await methods
 * poll that buffer or any condition every 50 ms for up to 30 seconds before failing the test.
 * output only grows for the life of the JVM, so await also matches lines printed by earlier tests,
 * and tests rely on unique ids or numbers to tell their lines apart.
 */
package torridex;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/** Settings in the test's working directory, and what the program and stand-ins print. */
class TestSupport {

    /**
     * A StringBuffer, since printing threads append while test threads read.
     */
    static final StringBuffer output = new StringBuffer();

    /** Copies the project's settings here and keeps everything printed from now on. */
    static void prepare() throws Exception {
        Files.deleteIfExists(Paths.get("SynapseAPIConnectionLogs.xml"));
        // The basedir system property, or ../.. when it is unset, locates the project's settings
        // files.
        Path root = Paths.get(System.getProperty("basedir", "../.."));
        Files.copy(root.resolve("Enjaylog4j.xml"), Paths.get("Enjaylog4j.xml"), StandardCopyOption.REPLACE_EXISTING);
        // a second server, 127.0.0.2, where no PBX listens, with its own CRM
        String settings = new String(Files.readAllBytes(root.resolve("SynapseProperties.xml")), "UTF-8");
        // Adding 18, the length of the closing tag, makes the substring hold the first
        // SynapseProperty element whole.
        int from = settings.indexOf("<SynapseProperty>"), to = settings.indexOf("</SynapseProperty>") + 18;
        String second = settings.substring(from, to).replace("<Synapse>127.0.0.1<", "<Synapse>127.0.0.2<")
                .replace("<url>http://127.0.0.1:8088/<", "<url>http://127.0.0.1:8088/second/<");
        // The copy goes in before the closing root tag, so the written file lists the original
        // server and then the second one.
        Files.write(Paths.get("SynapseProperties.xml"), settings.replace("</SynapseProperties>", second + "</SynapseProperties>").getBytes("UTF-8"));
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Every byte still reaches the real console as well as the buffer.
                console.write(b);
                output.append((char) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                output.append(new String(b, off, len));
            }
        }, true));
    }

    /** Waits for a printed line that holds every part, and returns it. */
    static String await(String... parts) {
        // A one-element array lets the lambda hand the matched line back.
        String[] found = new String[1];
        await("nothing printed with " + String.join(" and ", parts), () -> (found[0] = line(parts)) != null);
        return found[0];
    }

    private static String line(String... parts) {
        for (String line : output.toString().split("\n")) {
            boolean all = true;
            for (String part : parts) {
                // A line matches only if it contains every part; with no parts at all the first
                // line matches.
                all &= line.contains(part);
            }
            if (all) {
                return line;
            }
        }
        return null;
    }

    /** Waits until no call log and no missed-call fetch of the program is running any more. */
    static void awaitCallLogs() {
        // getAllStackTraces lists only live threads, so a finished post or query no longer counts.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread instanceof TorriDex.HTTPExecuteNResponse || thread instanceof MySQLQueryManager));
    }

    static void await(BooleanSupplier condition) {
        await("condition not met in time", condition);
    }

    private static void await(String failure, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before the deadline, so one already true returns at once; fail
        // throws and ends the loop.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(failure);
            }
            pause();
        }
    }

    static String file(String name) {
        try {
            return new String(Files.readAllBytes(Paths.get(name)), "UTF-8");
        } catch (Exception ex) {
            // A missing or unreadable file reads as no text, so contains checks on it fail instead
            // of throwing.
            return "";
        }
    }

    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            // Keeps the interrupt flag set; the caller's loop goes on polling.
            Thread.currentThread().interrupt();
        }
    }
}
