/*
 * Checks the plain rules the check's scores rest on: frequency to channel and band, channel
 * neighbours, security type from scan capabilities, the same-AP test, and the interference score
 * per channel. Each case pins an input to its expected value, so a changed rule shows up as a
 * failing pair.
 */
package cn.com.prirarix.mohoosdklite.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import cn.com.prirarix.mohoosdklite.device.ChannelUtil;
import cn.com.prirarix.mohoosdklite.device.WifiCheckUtils;

/** The channel, security and interference rules that the check's scores rest on. */
@RunWith(RobolectricTestRunner.class)
public class WifiCheckRulesTest {

    @Test
    public void frequenciesGiveChannelsBandsAndNeighbours() {
        // 2.4 GHz channels step 5 MHz from 2412 (channel 1), and 2484 is channel 14. On 5 GHz,
        // 5180 gives 36 and 5825 gives 165, so (MHz - 5000) / 5. 2400 gives 0.
        int[][] cases = {{2412, 1}, {2437, 6}, {2472, 13}, {2484, 14}, {5180, 36}, {5825, 165}, {2400, 0}};
        for (int[] c : cases) {
            assertEquals("frequency " + c[0], c[1], ChannelUtil.channelFromFrequency(c[0]));
        }
        // Band numbers: 2437 is 1, 5180 is 2, 5500 and 5720 are 3, and 5745 is 4.
        assertArrayEquals(new int[]{1, 2, 3, 3, 4}, new int[]{WifiCheckUtils.classifyBand(2437), WifiCheckUtils.classifyBand(5180),
                WifiCheckUtils.classifyBand(5500), WifiCheckUtils.classifyBand(5720), WifiCheckUtils.classifyBand(5745)});
        assertEquals(Arrays.asList(36, 40, 44, 48, 52, 56, 60, 64), ChannelUtil.getChannelsForBand(2));
        // Neighbours are channels one apart. The same channel, and channels two apart, are not.
        assertTrue(ChannelUtil.isAdjacentChannel(6, 5) && ChannelUtil.isAdjacentChannel(6, 7));
        assertFalse(ChannelUtil.isAdjacentChannel(6, 6) || ChannelUtil.isAdjacentChannel(6, 8));
    }

    @Test
    public void capabilitiesGiveTheEncryption() {
        // Type 0 is open, 1 WEP, 2 PSK and 3 EAP.
        assertArrayEquals(new int[]{0, 1, 2, 3}, new int[]{ChannelUtil.getSecurityType("[ESS]"), ChannelUtil.getSecurityType("[WEP][ESS]"),
                ChannelUtil.getSecurityType("[WPA2-PSK-CCMP][ESS]"), ChannelUtil.getSecurityType("[WPA2-EAP-CCMP][ESS]")});
        assertEquals("WPA", ChannelUtil.securityName("[WPA-PSK-TKIP][ESS]", 2));
        // When both WPA and WPA2 are listed the name is WPA2. Null capabilities with type 2 give
        // "PSK".
        assertEquals("WPA2", ChannelUtil.securityName("[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]", 2));
        assertEquals("PSK", ChannelUtil.securityName(null, 2));
        assertEquals("OPEN", ChannelUtil.securityName("[ESS]", 0));
    }

    @Test
    public void sameApIsTheSameMacBodyWithinFiveOfTheOtherValue() {
        Context context = RuntimeEnvironment.getApplication();
        // The same MAC matches even 40 dB apart. MACs differing in the first and last byte match
        // at -50 and -55 but not at -50 and -56. Empty MACs do not match.
        assertTrue(WifiCheckUtils.isSameAp(context, "a4:50:46:12:34:56", "a4:50:46:12:34:56", -40, -80));
        assertTrue(WifiCheckUtils.isSameAp(context, "a4:50:46:12:34:56", "a6:50:46:12:34:57", -50, -55));
        assertFalse(WifiCheckUtils.isSameAp(context, "a4:50:46:12:34:56", "a6:50:46:12:34:57", -50, -56));
        assertFalse(WifiCheckUtils.isSameAp(context, "", "", -50, -50));
    }

    @Test
    public void interferenceScoresSpreadEachApOverItsNeighbourChannelsByWidth() {
        // 2.4 GHz: own AP left out; 20 MHz reaches two channels each side, 40 MHz four
        float[] scores = ChannelInterferenceScorer.computeChannelScores(Arrays.asList(
                ap("own", 2437, -30, 0), ap("b", 2412, -60, 0), ap("c", 2462, -80, 1)), 1, "own");
        // One score per 2.4 GHz channel, indexed by channel number up to 13. AP b on channel 1 at
        // -60 gives 40 there, 30 on channel 2 and 10 on channel 3: 100 plus the RSSI, times 1,
        // 0.75 and 0.25 here.
        assertEquals(14, scores.length);
        assertEquals(40f, scores[1], 0.01f);
        assertEquals(30f, scores[2], 0.01f);
        assertEquals(10f, scores[3], 0.01f);
        // AP c on channel 11 at -80 gives 20 there and 20 × 0.875 on channel 10, through its 40
        // MHz width.
        assertEquals(20 * 0.875f, scores[10], 0.01f);
        assertEquals(20f, scores[11], 0.01f);
        // The own AP on channel 6 adds nothing, and b and c reach only as far as channels 3 and 7.
        assertEquals(0f, scores[6], 0.01f);
        // 5 GHz 36-64: channel 44 is the third place, 40 MHz reaches one place each side at half;
        // 20 MHz on channel 60 stays on its place; an AP of another band adds nothing
        scores = ChannelInterferenceScorer.computeChannelScores(Arrays.asList(
                ap("d", 5220, -50, 1), ap("f", 5300, -70, 0), ap("e", 5745, -40, 0)), 2, null);
        // Places 1 to 8 are channels 36 to 64. d on 44 at -50 gives 50 there and 25 on 40 and 48.
        // f on 60 at -70 gives 30. e on 149 adds nothing.
        assertArrayEquals(new float[]{0, 0, 25, 50, 25, 0, 0, 30, 0}, scores, 0.01f);
        // channel 14 (2484 MHz) and a 5 GHz AP have no place among the 2.4 GHz channels
        assertArrayEquals(ChannelInterferenceScorer.computeChannelScores(Arrays.asList(ap("b", 2412, -60, 0)), 1, null),
                ChannelInterferenceScorer.computeChannelScores(Arrays.asList(
                        ap("b", 2412, -60, 0), ap("j", 2484, -70, 0), ap("x", 5180, -50, 0)), 1, null), 0.01f);
    }

    /**
     * setChannel is given the frequency in MHz. The bssid lets the own AP be matched by the name
     * passed to the scorer.
     */
    private static ScanResultInfo ap(String bssid, int frequency, int rssi, int width) {
        ScanResultInfo info = new ScanResultInfo();
        info.bssid = bssid;
        info.setChannel(frequency);
        info.setRssi(rssi);
        info.setWidth(width);
        return info;
    }
}
