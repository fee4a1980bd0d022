/*
 * Maps WifiCheckResult objects to and from rows of the WifiCheckResult table through the shared
 * WifiCheckDbHelper. saveResult turns one result into ContentValues and inserts it, queryAll reads
 * every row newest check_time first through readResult, and deleteAll empties the table. Column
 * names are repeated as literals in both directions, so a column added to the schema needs
 * matching lines in saveResult and readResult.
 */
package cn.com.prirarix.mohoosdklite.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.prirarix.mohoosdklite.common.WifiCheckResult;

import java.util.ArrayList;
import java.util.List;

public class WifiCheckResultDao {
    private final String tag = getClass().getName();
    private WifiCheckDbHelper dbHelper;

    public WifiCheckResultDao(Context context) {
        dbHelper = WifiCheckDbHelper.getInstance(context);
    }

    /**
     * 读取一行检测结果
     */
    private WifiCheckResult readResult(Cursor cursor) {

        // Columns are looked up by name, so the cursor must contain every column read here;
        // queryAll satisfies this by selecting all columns.
        WifiCheckResult result = new WifiCheckResult();
        result.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        result.setSsid(cursor.getString(cursor.getColumnIndex("ssid")));
        result.setBssid(cursor.getString(cursor.getColumnIndex("bssid")));
        result.setIp(cursor.getString(cursor.getColumnIndex("ip")));
        result.setResult(cursor.getString(cursor.getColumnIndex("result")));

        result.setSignalResult(cursor.getString(cursor.getColumnIndex
                ("signal_result")));
        result.setSignalScore(cursor.getInt(cursor
                .getColumnIndex("signal_score")));
        result.setExpResult(cursor.getString(cursor.getColumnIndex
                ("exp_result")));
        result.setExpScore(cursor.getInt(cursor.getColumnIndex
                ("exp_score")));
        result.setSafetyResult(cursor.getString(cursor.getColumnIndex("safety_result")));
        result.setSafetyScore(cursor.getInt(cursor.getColumnIndex("safety_score")));
        result.setOverall(cursor.getString(cursor.getColumnIndex("overall")));

        result.setLocation(cursor.getString(cursor.getColumnIndex("location")));
        result.setApOui(cursor.getString(cursor.getColumnIndex("apType")));
        result.setMobileModel(cursor.getString(cursor.getColumnIndex("mobileType")));
        result.setTotalRate(cursor.getString(cursor.getColumnIndex("totalRate")));
        result.setSpeed(cursor.getString(cursor.getColumnIndex("speed")));
        result.setSafety(cursor.getString(cursor.getColumnIndex("safety")));
        result.setBuddyList(cursor.getString(cursor.getColumnIndex("buddyList")));
        result.setLocAddress(cursor.getString(cursor.getColumnIndex("locAddress")));
        result.setJsonSummary(cursor.getString(cursor.getColumnIndex("jsonSummary")));
        result.setCheckTime(cursor.getString(cursor.getColumnIndex("check_time")));

        // 信号强度
        result.setSignalValue(cursor.getInt(cursor.getColumnIndex("signal_value")));
        // 干扰信息
        result.setInterfereOk(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("is_interfere_ok"))));

        result.setChannel(cursor.getInt(cursor.getColumnIndex("channel")));
        result.setPublicIp(cursor.getString(cursor.getColumnIndex("public_ip")));
        result.setIsp(cursor.getString(cursor.getColumnIndex("isp")));
        result.setNeighbourList(cursor.getString(cursor.getColumnIndex("neighbour_list")));
        result.setCoChannelList(cursor.getString(cursor.getColumnIndex("co_channel_list")));
        result.setScanResultList(cursor.getString(cursor.getColumnIndex("scan_result_list")));
        result.setFrequency(cursor.getInt(cursor.getColumnIndex("frequency")));


        return result;
    }

    /**
     * Returns the new row id from insert, or -1 when the insert fails, since SQLiteDatabase.insert
     * reports errors that way rather than throwing.
     */
    public long saveResult(WifiCheckResult result) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String ssid = result.getSsid();
        // Single quotes are removed from the stored SSID, so the saved name can differ from the
        // live one; a null SSID throws NullPointerException here, before anything is written.
        ssid = ssid.replaceAll("'", "");
        ContentValues values = new ContentValues();
        values.put("ssid", ssid);
        values.put("bssid", result.getBssid());
        values.put("ip", result.getIp());
        values.put("signal_result", result.getSignalResult());
        values.put("signal_score", result.getSignalScore());
        values.put("exp_result", result.getExpResult());
        values.put("exp_score", result.getExpScore());
        values.put("safety_result", result.getSafetyResult());
        values.put("safety_score", result.getSafetyScore());
        values.put("overall", result.getOverall());
        values.put("location", result.getLocation());
        values.put("apType", result.getApOui());
        values.put("mobileType", result.getMobileModel());
        values.put("totalRate", result.getTotalRate());
        values.put("speed", result.getSpeed());
        values.put("safety", result.getSafety());
        values.put("buddyList", result.getBuddyList());
        values.put("locAddress", result.getLocAddress());
        values.put("jsonSummary", result.getJsonSummary());
        // check_time is the only ordering key for queryAll, which sorts it as text, so its string
        // format decides the history order.
        values.put("check_time", result.getCheckTime());

        // 信号强度
        values.put("signal_value", result.getSignalValue());
        // Stored as the text "true" or "false". readResult turns it back with Boolean.valueOf,
        // which yields true only for "true" ignoring case, so a NULL column reads as false. A null
        // isInterfereOk() throws NullPointerException here, before the insert.
        values.put("is_interfere_ok", result.isInterfereOk().toString());

        values.put("channel", result.getChannel());
        values.put("public_ip", result.getPublicIp());
        values.put("isp", result.getIsp());
        values.put("neighbour_list", result.getNeighbourList());
        values.put("co_channel_list", result.getCoChannelList());
        values.put("scan_result_list", result.getScanResultList());
        values.put("frequency", result.getFrequency());

        // The database is closed after each insert; the next call reopens it through the helper.
        long id = db.insert("WifiCheckResult", null, values);
        db.close();
        return id;
    }

    /**
     * desc order by check time
     */
    public List<WifiCheckResult> queryAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Ordering compares check_time as text, newest first; rows with equal times come back in
        // no guaranteed order.
        Cursor cursor = db.rawQuery("select * from WifiCheckResult order by check_time DESC", null);
        List<WifiCheckResult> list = new ArrayList<WifiCheckResult>();
        // The cursor is closed in finally even if readResult throws, and an empty table gives an
        // empty list rather than null.
        try {
            while (cursor.moveToNext()) {
                WifiCheckResult result = readResult(cursor);
                list.add(result);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes every saved row but keeps the table, so autoincrement ids continue from the last
        // used value.
        db.execSQL("delete from WifiCheckResult");
    }

}
