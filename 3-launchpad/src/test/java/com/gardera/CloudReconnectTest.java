/*
 * Checks that start reconnects each cloud source from tokens kept in the data store. A token got
 * through the sign-in flow loads that source's three songs, while a token that was never issued
 * leaves its source out of the library.
 */
package com.gardera;

import static com.gardera.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gardera.ui.render.Library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jx.utils.net.RPCHandler;

import org.junit.jupiter.api.Test;

/**
 * Needs the stand-in server (stubs/server.py) running.
 */
class CloudReconnectTest {

    @Test
    void storedTokensReconnectAndARefusedOneLoadsNothing() throws Exception {
        RPCHandler rpc = new RPCHandler();
        String signin = rpc.post("http://localhost:8765/iroute/api/google-drive/get?platform=test").toString();
        // The reply to the sign-in address carries the code, which is then exchanged for a token.
        Matcher code = Pattern.compile("code=(\\w+)").matcher(rpc.get(signin).toString());
        assertTrue(code.find());
        String token = rpc.post("http://localhost:8765/iroute/api/google-drive/set?platform=test&code=" + code.group(1)).toString();

        // A fresh home folder is set before initializing so the store and its tokens live in a
        // temporary place.
        home();
        DataStore.Initialize();
        // This token was never given out, so reconnecting this source must load nothing.
        DataStore.setInObject("tokens", "dropbox", ":protocol://:host/iroute/api/dropbox/login?token=never-given");
        DataStore.setInObject("tokens", "google-drive", token);
        DataStore.save();

        start();
        waitFor("the reconnected songs", () -> Library.has("google-drive") && Library.getListItems("google-drive").size() == 3);
        assertFalse(Library.has("dropbox"));
        assertEquals(3, Library.files.size());
    }
}
