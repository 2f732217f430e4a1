/*
 * Tests PBAppConfig against a remote-config answer written to a temporary JSON file, whose path
 * goes in FirebaseRemoteConfig's system property; with no answer set, the fetch is expected to
 * fail. Each test starts the app, runs the main looper until the config is active or a callback
 * has run, and then reads typed values and their defaults.
 */
package com.quatafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private static void answerWith(String json) throws Exception {
        File answer = File.createTempFile("remote-config", ".json");
        // The file lasts until the JVM ends, so its path stays readable for the whole test.
        // dropAnswer clears the property after each test.
        answer.deleteOnExit();
        Files.write(answer.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.ANSWER_FILE_PROPERTY, answer.getPath());
    }

    @After
    public void dropAnswer() {
        System.clearProperty(FirebaseRemoteConfig.ANSWER_FILE_PROPERTY);
    }

    @Test
    public void startFetchesAndGettersAnswerFromTheConfigServer() throws Exception {
        answerWith("{\"title\":\"Hello\",\"json\":{\"a\":1},\"adsOn\":\"yes\",\"lives\":3,\"big\":4294967301,"
                + "\"speed\":1.5,\"broken\":\"abc\"}");
        AppStart.start();
        PBAppConfig config = PBAppConfig.getInstance();
        // Fetch results are posted from background threads, so the test polls with
        // AppStart.idleUntil instead of a single idle.
        AppStart.idleUntil(config::getIsActive);

        assertTrue(config.getIsActive());
        assertEquals("Hello", config.stringValueForKey("title", "x"));
        assertEquals("{\"a\":1}", config.jsonStringForKey("json", "{}"));
        assertTrue(config.boolValueForKey("adsOn", false));
        assertEquals(3, config.intValueForKey("lives", 0));
        assertEquals(4294967301L, config.longValueForKey("big", 0));
        // Read as an int, 4294967301 gives 5: it is 2^32 + 5, and narrowing keeps only the low 32
        // bits.
        assertEquals(5, config.intValueForKey("big", 0));
        assertEquals(1.5, config.floatValueForKey("speed", 0), 0);
        // A value that does not parse as a number must give 0, not the default 9; the absent keys
        // below do return their defaults.
        assertEquals(0L, config.longValueForKey("broken", 9));
        assertTrue(config.keyExist("lives"));
        assertFalse(config.keyExist("absent"));
        assertEquals("def", config.stringValueForKey("absent", "def"));
        assertTrue(config.boolValueForKey("absent", true));
        assertEquals(8, config.intValueForKey("absent", 8));
        assertEquals(2.5, config.floatValueForKey("absent", 2.5), 0);
        // A successful fetch must also tell the engine, through a message logged under the Unity
        // tag.
        assertTrue(AppStart.log("Unity").contains("GameManager.OnRemoteConfigUpdate(RemoteConfigUpdated)"));
    }

    @Test
    public void failedFetchStillCallsBackButStaysInactiveAndTellsNoEngine() throws Exception {
        AppStart.start();
        PBAppConfig config = PBAppConfig.getInstance();
        AtomicInteger fetched = new AtomicInteger();
        config.updateFromServerWithTimeout(fetched::incrementAndGet);
        AppStart.idleUntil(() -> fetched.get() > 0);

        assertEquals(1, fetched.get());
        // The callback runs exactly once even though the fetch failed, and the getters keep
        // returning their defaults.
        assertFalse(config.getIsActive());
        assertEquals("def", config.stringValueForKey("title", "def"));
        assertFalse(AppStart.log("Unity").contains("OnRemoteConfigUpdate"));
    }

    @Test
    public void forceUpdateFetchesAgainAfterAFailure() throws Exception {
        AppStart.start();
        PBAppConfig config = PBAppConfig.getInstance();
        answerWith("{\"title\":\"Later\"}");
        config.forceUpdate();
        AppStart.idleUntil(config::getIsActive);

        assertTrue(config.getIsActive());
        assertEquals("Later", config.stringValueForKey("title", "x"));
    }
}
