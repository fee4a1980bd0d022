/*
 * Builds an interference score for each channel of one band from a list of scan results, so
 * channels can be compared by how much signal from access points lands on them.
 * computeChannelScores sizes the result array from the band code. For each result whose BSSID is
 * not the excluded one, it passes the result's channel field through
 * ChannelUtil.channelFromFrequency and adds rssi + 100 to that channel. On band 1 the channel
 * numbers 1 to 13 index the array directly; on the other bands, channels four numbers apart map to
 * consecutive positions. From API 23 the result's width code picks one of the static weight tables
 * to spread shares onto nearby channels or positions; below API 23 band 1 always uses the
 * narrowest spread and the other bands get no spread.
 */
package cn.com.prirarix.mohoosdklite.common;

import android.os.Build;

import cn.com.prirarix.mohoosdklite.device.ChannelUtil;
import cn.com.prirarix.mohoosdklite.device.DebugLog;

import java.util.List;

/**
 * Holds no per-call state: the weight tables are static and only read here, and each call
 * allocates its own result array.
 */
public class ChannelInterferenceScorer {
    // Share of an AP's signal counted on the channel at each offset from its own, per channel width
    private static float[] weights2 = new float[]{0.0F, 0.5F};
    private static float[] weights3 = new float[]{0.0F, 0.75F, 0.25F};
    /**
     * A table with reach n gives offset k the weight (2n − 2k + 1) / 2n; for example reach 4 at
     * offset 2 gives 5/8 = 0.625, and reach 1 at offset 1 gives 1/2.
     */
    private static float[] weights5 = new float[]{0.0F, 0.875F, 0.625F, 0.375F, 0.125F};
    private static float[] weights9 = new float[]{0.0F, 0.9375F, 0.8125F, 0.6875F, 0.5625F, 0.4375F, 0.3125F, 0.1875F, 0.0625F};
    private static float[] weights17 = new float[]{0.0F, 0.96875F, 0.90625F, 0.84375F, 0.78125F, 0.71875F, 0.65625F, 0.59375F, 0.53125F, 0.46875F, 0.40625F, 0.34375F, 0.28125F, 0.21875F, 0.15625F, 0.09375F, 0.03125F};

    // Sums the interference on each channel of the band; index 0 is unused
    public static float[] computeChannelScores(List<ScanResultInfo> infoList,int band, String filterBssid) {
        int freqChannelCount = 0;
        switch (band) {
            case 1:
                freqChannelCount = 13;
                break;
            case 2:
                freqChannelCount = 8;
                break;
            case 3:
                freqChannelCount = 11;
                break;
            case 4:
                freqChannelCount = 5;
                break;
        }
        // The extra slot lets numbering that starts at 1 index the array directly; for example
        // band 1 gives length 14 and channel 13 lands in index 13.
        freqChannelCount++;
        float[] channelScore = new float[freqChannelCount];
        for (int i = 0; i < channelScore.length; i++) {
            channelScore[i] = 0.0F;
        }
        int pos;
        // Below API 23 the width field is never read.
        if (Build.VERSION.SDK_INT < 23) {
            if (band == 1) {
                if (infoList != null) {
                    for (ScanResultInfo sr : infoList) {
                        // A null filter keeps every result; otherwise the result with the matching
                        // BSSID is left out of the scores.
                        if (filterBssid == null || !sr.bssid.equals(filterBssid)) {
                            int channel = ChannelUtil.channelFromFrequency(sr.channel);
                            // Channel numbers above 13 are skipped, so they cannot index past the
                            // 14-slot band 1 array.
                            if (channel > 13) continue;
                            // Adding 100 turns usual signal readings into non-negative weights:
                            // rssi -100 adds 0 and rssi -60 adds 40.
                            channelScore[channel] += (float) (sr.rssi + 100);
                            // Example: channel 6 at rssi -60 adds 40 to channel 6, 30 to channels
                            // 5 and 7, and 10 to channels 4 and 8; the offset-0 pass adds nothing.
                            for (pos = channel - 2; pos <= channel + 2; pos = pos + 1) {
                                // Neighbours outside 1 to 13 are dropped, so channel 1 spreads
                                // only upward.
                                if (pos >= 1 && pos <= 13) {
                                    channelScore[pos] = channelScore[pos] + (weights3[Math.abs(pos - channel)] * ((float) (sr.rssi + 100)));
                                }
                            }
                        }
                    }
                }
            } else if (infoList != null) {
                for (ScanResultInfo sr : infoList) {
                    if (filterBssid == null || !sr.bssid.equals(filterBssid)) {
                        int channel = ChannelUtil.channelFromFrequency(sr.channel);
                        DebugLog.log("QQ","5G channel="+channel);
                        // The 36 to 64 range is scored only when the array was sized for band 2
                        // (length 9).
                        if (channel >= 36 && channel <= 64 && channelScore.length == 9) {
                            // Integer division by 4 maps 36 to 1, 40 to 2 and 64 to 8.
                            pos = ((channel - 36) / 4) + 1;
                            channelScore[pos] = channelScore[pos] + ((float) (sr.rssi + 100));
                        } else if (channel >= 149 && channel <= 165) {
                            // Maps 149 to 1, 153 to 2 and 165 to 5.
                            pos = ((channel - 149) / 4) + 1;
                            channelScore[pos] = channelScore[pos] + ((float) (sr.rssi + 100));
                        } else if (channel >= 100 && channel <= 140 && channelScore.length == 12) {
                            // Maps 100 to 1 and 140 to 11, which fits only the length-12 array of
                            // band 3.
                            pos = ((channel - 100) / 4) + 1;
                            channelScore[pos] = channelScore[pos] + ((float) (sr.rssi + 100));
                        }
                    }
                }
            }
        } else if (band == 1) {
            if (infoList != null) {
                for (ScanResultInfo sr : infoList) {
                    if (filterBssid == null || !sr.bssid.equals(filterBssid)) {
                        int channel = ChannelUtil.channelFromFrequency(sr.channel);
                        if (channel > 13) continue;
                        channelScore[channel] += (float) (sr.rssi + 100);
                        int neighbourChannel;
                        if (sr.width == 0) {
                            for (neighbourChannel = channel - 2; neighbourChannel <= channel + 2; neighbourChannel++) {
                                if (neighbourChannel >= 1 && neighbourChannel <= 13) {
                                    channelScore[neighbourChannel] = channelScore[neighbourChannel] + (weights3[Math.abs(neighbourChannel - channel)] * ((float) (sr.rssi + 100)));
                                }
                            }
                        } else if (sr.width == 1) {
                            for (neighbourChannel = channel - 4; neighbourChannel <= channel + 4; neighbourChannel++) {
                                if (neighbourChannel >= 1 && neighbourChannel <= 13) {
                                    channelScore[neighbourChannel] = channelScore[neighbourChannel] + (weights5[Math.abs(neighbourChannel - channel)] * ((float) (sr.rssi + 100)));
                                }
                            }
                        } else if (sr.width == 2) {
                            // Example: width 2 on channel 1 at rssi -70 (value 30) adds 28.125 to
                            // channel 2 and 1.875 to channel 9, and nothing beyond channel 9.
                            for (neighbourChannel = channel - 8; neighbourChannel <= channel + 8; neighbourChannel++) {
                                if (neighbourChannel >= 1 && neighbourChannel <= 13) {
                                    channelScore[neighbourChannel] = channelScore[neighbourChannel] + (weights9[Math.abs(neighbourChannel - channel)] * ((float) (sr.rssi + 100)));
                                }
                            }
                        } else {
                            // A reach of 16 is wider than the 13-channel array, so every channel
                            // gets a share; from channel 1, channel 13 (offset 12) receives
                            // 0.28125 of the value.
                            for (neighbourChannel = channel - 16; neighbourChannel <= channel + 16; neighbourChannel++) {
                                if (neighbourChannel >= 1 && neighbourChannel <= 13) {
                                    channelScore[neighbourChannel] = channelScore[neighbourChannel] + (weights17[Math.abs(neighbourChannel - channel)] * ((float) (sr.rssi + 100)));
                                }
                            }
                        }
                    }
                }
            }
        } else if (infoList != null) {
            // From API 23 the other bands map channels to positions as in the branch above, then
            // spread over positions rather than channel numbers.
            for (ScanResultInfo sr : infoList) {
                if (filterBssid == null || !sr.bssid.equals(filterBssid)) {
                    int channel = ChannelUtil.channelFromFrequency(sr.channel);
                    int neighbourPos;
                    // Each range here is scored only when the array length matches it: 9 for 36 to
                    // 64, 6 for 149 to 165, and 12 for 100 to 140.
                    if (channel >= 36 && channel <= 64 && channelScore.length == 9) {
                        // Example: channel 44 at rssi -70 goes to position 3 with value 30; with
                        // width 1, positions 2 and 4 each get 15.
                        pos = ((channel - 36) / 4) + 1;
                        channelScore[pos] = channelScore[pos] + ((float) (sr.rssi + 100));
                        // Positions here are one channel-number step of 4 apart. Width 0 stays on
                        // its position, width 1 spreads one position each side, width 2 two, and
                        // any other width four.
                        if (sr.width == 1) {
                            for (neighbourPos = pos - 1; neighbourPos <= pos + 1; neighbourPos++) {
                                // The bounds 1 to 8 keep the spread inside the nine-slot array.
                                if (neighbourPos >= 1 && neighbourPos <= 8) {
                                    channelScore[neighbourPos] = channelScore[neighbourPos] + (weights2[Math.abs(neighbourPos - pos)] * ((float) (sr.rssi + 100)));
                                }
                            }
                        } else if (sr.width == 2) {
                            for (neighbourPos = pos - 2; neighbourPos <= pos + 2; neighbourPos++) {
                                if (neighbourPos >= 1 && neighbourPos <= 8) {
                                    channelScore[neighbourPos] = channelScore[neighbourPos] + (weights3[Math.abs(neighbourPos - pos)] * ((float) (sr.rssi + 100)));
                                }
                            }
                        } else if (sr.width != 0) {
                            // Uses weights5: 0.875 of the value one position away, down to 0.125
                            // four positions away.
                            for (neighbourPos = pos - 4; neighbourPos <= pos + 4; neighbourPos++) {
                                if (neighbourPos >= 1 && neighbourPos <= 8) {
                                    channelScore[neighbourPos] = channelScore[neighbourPos] + (weights5[Math.abs(neighbourPos - pos)] * ((float) (sr.rssi + 100)));
                                }
                            }
                        }
                    } else if (channel >= 149 && channel <= 165 && channelScore.length == 6) {
                        // Maps 149 to 1 through 165 to 5; the spreads below stay within 1 to 5.
                        pos = ((channel - 149) / 4) + 1;
                        channelScore[pos] = channelScore[pos] + ((float) (sr.rssi + 100));
                        if (sr.width == 1) {
                            for (neighbourPos = pos - 1; neighbourPos <= pos + 1; neighbourPos++) {
                                if (neighbourPos >= 1 && neighbourPos <= 5) {
                                    channelScore[neighbourPos] = channelScore[neighbourPos] + (weights2[Math.abs(neighbourPos - pos)] * ((float) (sr.rssi + 100)));
                                }
                            }
                        } else if (sr.width == 2) {
                            for (neighbourPos = pos - 2; neighbourPos <= pos + 2; neighbourPos++) {
                                if (neighbourPos >= 1 && neighbourPos <= 5) {
                                    channelScore[neighbourPos] = channelScore[neighbourPos] + (weights3[Math.abs(neighbourPos - pos)] * ((float) (sr.rssi + 100)));
                                }
                            }
                        } else if (sr.width != 0) {
                            for (neighbourPos = pos - 4; neighbourPos <= pos + 4; neighbourPos++) {
                                if (neighbourPos >= 1 && neighbourPos <= 5) {
                                    channelScore[neighbourPos] = channelScore[neighbourPos] + (weights5[Math.abs(neighbourPos - pos)] * ((float) (sr.rssi + 100)));
                                }
                            }
                        }
                    } else if (channel >= 100 && channel <= 140 && channelScore.length == 12) {
                        // Maps 100 to 1 through 140 to 11; the spreads below stay within 1 to 11.
                        pos = ((channel - 100) / 4) + 1;
                        channelScore[pos] = channelScore[pos] + ((float) (sr.rssi + 100));
                        if (sr.width == 1) {
                            for (neighbourPos = pos - 1; neighbourPos <= pos + 1; neighbourPos++) {
                                if (neighbourPos >= 1 && neighbourPos <= 11) {
                                    channelScore[neighbourPos] = channelScore[neighbourPos] + (weights2[Math.abs(neighbourPos - pos)] * ((float) (sr.rssi + 100)));
                                }
                            }
                        } else if (sr.width == 2) {
                            for (neighbourPos = pos - 2; neighbourPos <= pos + 2; neighbourPos++) {
                                if (neighbourPos >= 1 && neighbourPos <= 11) {
                                    channelScore[neighbourPos] = channelScore[neighbourPos] + (weights3[Math.abs(neighbourPos - pos)] * ((float) (sr.rssi + 100)));
                                }
                            }
                        } else if (sr.width != 0) {
                            for (neighbourPos = pos - 4; neighbourPos <= pos + 4; neighbourPos++) {
                                if (neighbourPos >= 1 && neighbourPos <= 11) {
                                    channelScore[neighbourPos] = channelScore[neighbourPos] + (weights5[Math.abs(neighbourPos - pos)] * ((float) (sr.rssi + 100)));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Scores are unnormalised sums of rssi + 100 shares, so for usual readings they grow with
        // both the number and the strength of nearby access points.
        return channelScore;
    }
}
