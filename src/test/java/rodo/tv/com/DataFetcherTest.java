/*
 * Exercises DataFetcher.load against data served by TestSupport. A payload with a category that
 * lacks its name must fail the whole load. A good payload is cached and handed back as the same
 * snapshot until a forced load fetches again. The load helper waits on the looper so that the
 * listener's asynchronous callback becomes a return value.
 */
package rodo.tv.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static rodo.tv.com.TestSupport.idleUntil;
import static rodo.tv.com.TestSupport.requests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataFetcherTest {

    private static final String GOOD = "{\"categories\":[{\"id\":1,\"name\":\"رياضة\"}],"
            + "\"channels\":[{\"id\":11,\"name\":\"ر1\",\"category_id\":1}],"
            + "\"servers\":{\"11\":[{\"id\":1,\"channel_id\":11,\"server_name\":\"س1\",\"server_url\":\"u\"}]}}";

    /** Loads as the screens do, and returns the snapshot or the error. */
    private static Object load(boolean force) throws InterruptedException {
        // A one-slot array lets the anonymous listener store either outcome, so the wait below
        // ends on success and on error alike.
        Object[] result = new Object[1];
        DataFetcher.load(RuntimeEnvironment.getApplication(), force, new DataFetcher.DataLoadListener() {
            @Override
            public void onSuccess(DataFetcher.DataSnapshot data) {
                result[0] = data;
            }

            @Override
            public void onError(Exception e) {
                result[0] = e;
            }
        });
        idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void oneBadCategoryFailsTheLoadAndAGoodLoadIsReusedUntilForced() throws Exception {
        TestSupport.reset();
        // The only category has no name, so the load is expected to fail as malformed.
        TestSupport.serveConfigAndData("{\"categories\":[{\"id\":1}],\"channels\":[]}");
        TestSupport.loadConfig();
        assertEquals("Malformed JSON", ((Exception) load(false)).getMessage());

        TestSupport.serve("data.json", GOOD);
        DataFetcher.DataSnapshot first = (DataFetcher.DataSnapshot) load(false);
        assertEquals("u", first.servers.get(11).get(0).get("server_url"));
        assertSame("the cache is reused", first, load(false));
        // Two fetches so far, the failed one and the first good one; the cached third call made no
        // request, and the forced load below makes the third.
        assertEquals(2, requests("GET /data.json").size());
        load(true);
        assertEquals(3, requests("GET /data.json").size());
    }
}
