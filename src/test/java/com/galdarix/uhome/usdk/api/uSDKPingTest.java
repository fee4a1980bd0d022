/*
 * Tests uSDKPing, which pings a list of URLs and reports one result for each non-empty URL. The
 * Ping helper records onSuccess or onFail into volatile fields; success also sets error to OK, so
 * one non-null check signals completion for both outcomes. The test shows that a ping is refused
 * before the SDK starts and while another run is in progress. Each URL gets three 64-byte probes
 * with no loss. A run can be stopped midway without ending the run started right after it.
 */
package com.galdarix.uhome.usdk.api;

import static com.galdarix.uhome.usdk.api.uSDKManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdarix.uhome.usdk.api.interfaces.IuSDKResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class uSDKPingTest {

    /** The results or the error of one ping, as its callback gives them. */
    private static class Ping implements IuSDKResultCallback<List<uSDKPingResult>> {
        /**
         * Volatile so that values written by the callback are visible to the thread polling in
         * await.
         */
        volatile List<uSDKPingResult> results;
        volatile uSDKErrorConst error;

        public void onSuccess(List<uSDKPingResult> results) {
            this.results = results;
            // error doubles as the done flag, so success must set it too. results is written
            // first, so it is already in place when await sees the flag.
            error = uSDKErrorConst.RET_USDK_OK;
        }

        public void onFail(uSDKErrorConst error) {
            this.error = error;
        }

        Ping start(String... urls) {
            uSDKPing.getInstance().pingWithURLs(Arrays.asList(urls), this);
            return this;
        }

        uSDKErrorConst await() {
            Phone.waitFor(() -> error != null);
            return error;
        }
    }

    @Test
    public void pingsEachUrlOnlyWhileStartedAndOneRunAtATime() {
        // Before startSDK every ping fails with UNSTARTED.
        assertEquals(uSDKErrorConst.ERR_USDK_UNSTARTED, new Ping().start("localhost").await());
        Phone.connectWifi("Home-WiFi");
        uSDKManager sdk = uSDKManager.getSingleInstance();
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(sdk::startSDK));
        try {
            // Started without waiting, so the next ping arrives while this run is still going and
            // is refused with PING_IS_IN_WORKING.
            Ping ping = new Ping().start("localhost", "", "127.0.0.1");
            assertEquals(uSDKErrorConst.ERR_USDK_PING_IS_IN_WORKING, new Ping().start("localhost").await());
            assertEquals(uSDKErrorConst.RET_USDK_OK, ping.await());
            // The empty URL yields no result, so three URLs give two results, and the third URL's
            // result sits at index 1.
            assertEquals(2, ping.results.size());
            for (uSDKPingResult result : ping.results) {
                assertEquals(3, result.getSendCount());
                assertEquals(3, result.getReceiveCount());
                // Three replies to three sends make a loss rate of 0, compared here with a delta
                // of 0.
                assertEquals(0, result.getPacketLossRate(), 0);
                assertEquals(64, result.getPacketLength());
                Map<Integer, SinglePingResult> replies = result.getSequenceNumber2Result();
                // Replies are keyed by sequence numbers 1 to 3, and the third never ends before
                // the first.
                assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), replies.keySet());
                assertTrue(replies.get(3).getEndTime() >= replies.get(1).getEndTime());
                assertTrue(result.getFastestTimeCost() > 0);
                assertTrue(result.getFastestTimeCost() <= result.getAverageTimeCost());
                assertTrue(result.getAverageTimeCost() <= result.getSlowestTimeCost());
            }
            assertEquals("127.0.0.1", ping.results.get(1).getUrl());

            // A list holding only an empty string and null is refused with INVALID_PARAM rather
            // than giving an empty result.
            assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, new Ping().start("", null).await());
            Ping stopped = new Ping().start("localhost");
            // the stop comes between ping's replies, which are a second apart
            Phone.sleep(500);
            assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKPing.getInstance()::stopPing));
            assertEquals(uSDKErrorConst.ERR_USDK_PING_IS_STOPED, stopped.await());
            // A stopped run ends through onFail with PING_IS_STOPED, so its results stay null.
            assertNull(stopped.results);
            // a new run right after the stop is not ended by the stopped one
            assertEquals(uSDKErrorConst.RET_USDK_OK, new Ping().start("localhost").await());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the shared SDK started for
            // later tests.
            assertEquals(uSDKErrorConst.RET_USDK_OK, await(sdk::stopSDK));
        }
    }
}
