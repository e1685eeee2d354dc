/*
 * Tests ProxyEngine through a stub subclass that runs echo and turns each output line into a row
 * ending in '|'. The stub is run normally, with heavy stderr output, and with a program that does
 * not exist.
 */
package jx.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import jx.utils.json.JSONObject;

import org.junit.jupiter.api.Test;

class ProxyEngineTest {

    /** Runs echo and formats each output line as a matrix row. */
    static class Echo extends ProxyEngine {
        String text;
        public boolean isInstalled() { return true; }
        public boolean hasProgram() { return true; }
        public void init(JSONObject config) { text = config.getString("text"); }
        public void init(String config) { text = config; }
        /**
         * -e makes echo expand the backslash-n in text into a real newline, so the output has two
         * lines.
         */
        public void run() { run(new String[] {getBinary(), "-e", text}); }
        protected String getBinary() { return "echo"; }
        public Object format(String content) {
            StringBuilder rows = new StringBuilder();
            // split drops trailing empty strings, so output ending in a newline yields one row per
            // line.
            for (String line : content.split("\n")) {
                rows.append(parseMatrixCells(line)).append('|');
            }
            return rows.toString();
        }
    }

    @Test
    void runsTheCommandAndFormatsItsOutput() {
        Echo echo = new Echo();
        echo.init(new JSONObject().put("text", "[1,2]   a    b\\n[3]  c"));
        echo.run();
        assertEquals("[1,2]   a    b\n[3]  c\n", echo.getOutputString());
        assertEquals("a b|c|", echo.get());

        Echo noisy = new Echo() {
            public void run() { run(new String[] {"sh", "-c", "head -c 200000 /dev/zero >&2; echo done"}); }
        };
        // The child writes 200000 bytes to stderr before printing, and run must still return
        // within 20 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> noisy.run());
        assertEquals("done|", noisy.get());

        Echo missing = new Echo() {
            protected String getBinary() { return "/no/such/program"; }
        };
        missing.init("x");
        missing.run();
        // A program that cannot start leaves both the raw output and the formatted result null.
        assertNull(missing.getOutputString());
        assertNull(missing.get());
    }
}
