package testutil;

import com.seldavia.zhys.bindplug.App;

/**
 * The app as the tests and the start run it (named in robolectric.properties): the server stand-in
 * is up before the app's start, so that what the app does at its start reaches it.
 */
public class StandInApp extends App {
    @Override
    public void onCreate() {
        Phone.startServer();
        super.onCreate();
    }
}
