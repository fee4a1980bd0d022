/*
 * SQLite helper for the single WifiCheckResult table, which stores one row per finished Wi-Fi
 * check; the DAO obtains the one shared instance through getInstance.
 */
package cn.com.prirarix.mohoosdklite.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * WifiCheck 数据库
 */
public class WifiCheckDbHelper extends SQLiteOpenHelper {
    private static WifiCheckDbHelper instance = null;
    private static final int VERSION = 2;

    private WifiCheckDbHelper(Context context) {
        super(context, "WifiCheckNew.db", null, VERSION);
    }

    /**
     * Creation is synchronized on the class so concurrent first calls share one helper; the
     * context passed on later calls is ignored.
     */
    public static WifiCheckDbHelper getInstance(Context context) {
        synchronized (WifiCheckDbHelper.class) {
            if (instance == null) {
                instance = new WifiCheckDbHelper(context);
            }
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names here must match the literals WifiCheckResultDao reads and writes. Scores,
        // signal value, channel and frequency are INTEGER and everything else is text, including
        // is_interfere_ok, which is stored as "true" or "false".
        db.execSQL("CREATE TABLE  WifiCheckResult (_id integer primary key autoincrement, "
                + "ssid text, "
                + "bssid text, "
                + "ip text, "
                + "result text, "
                + "signal_score INTEGER, "
                + "signal_result text, "
                + "exp_score INTEGER, "
                + "exp_result text, "
                + "safety_score INTEGER, "
                + "safety_result text, "
                + "overall text,"
                + "location text,"
                + "apType text,"
                + "mobileType text,"
                + "totalRate text,"
                + "speed text,"
                + "safety text,"
                + "buddyList text,"
                + "locAddress text,"
                + "jsonSummary text,"
                + "signal_value INTEGER,"
                + "is_interfere_ok text,"
                + "channel INTEGER,"
                + "public_ip text,"
                + "isp text,"
                + "neighbour_list text,"
                + "co_channel_list text,"
                + "scan_result_list text,"
                + "frequency INTEGER,"
                + "check_time text" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with all saved results and recreates it empty, so
        // raising VERSION discards the history.
        db.execSQL("DROP TABLE IF EXISTS " + "WifiCheckResult");
        onCreate(db);
    }

}
