/*
 * Checks that Linx serves a folder's files over HTTP on the given port while started and refuses
 * connections once stopped, and that it reports not ready, with port 9000, when given a file and
 * port 80.
 */
package jx.utils.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinxTest {

    @TempDir
    Path dir;

    @Test
    void servesAFolderUntilStopped() throws Exception {
        Files.write(dir.resolve("index.txt"), "hello".getBytes());
        Linx linx = new Linx();
        linx.init(dir.toString(), 18931);
        assertTrue(linx.isready());
        linx.start();
        try {
            assertEquals("hello", new RPCHandler().get("http://127.0.0.1:18931/index.txt"));
        } finally {
            linx.stop();
        }
        // One-second timeouts keep the probe from hanging, and any IOException, such as a refused
        // connection, counts as stopped.
        HttpURLConnection stopped = (HttpURLConnection) new URL("http://127.0.0.1:18931/index.txt").openConnection();
        stopped.setConnectTimeout(1000);
        stopped.setReadTimeout(1000);
        assertThrows(IOException.class, stopped::getResponseCode);

        Linx none = new Linx();
        none.init(dir.resolve("index.txt").toString(), 80);
        assertFalse(none.isready());
        assertEquals(9000, none.getPort());
    }
}
