/*
 * Drives the app the way a person would at a phone, from input lines, and prints what each screen
 * shows. A stack of activities, with the current screen on top, grows when open() builds an
 * activity and when follow() picks up whatever the top screen or a service started; follow() also
 * drops finished screens. After every step the main looper runs for 100 ms of phone time, follow()
 * collects new screens, and show() writes a PNG and prints the texts, notifications and latest
 * toast of the view that top() finds in front. A reader thread feeds input into a queue, so the
 * main looper keeps idling while the next step is awaited.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import testutil.Phone;

/**
 * The app's start: the server stand-in, then the manifest's launcher activity on the phone
 * (Robolectric, on Wi-Fi and at its place), its screenshot in target/screen-N.png and its texts on
 * the output. Then each line read from the input is one step: "type <view id> <text>", "tap <text or
 * view id>", "swipe up|down", "open <activity class> [name=int ...]" (an activity of the manifest,
 * with int extras), "back", "allow" (the permissions the screen asked for, and the screen is told),
 * "wait <seconds>" or "wifi <ssid>" (the phone joins that Wi-Fi).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Open screens, newest first: open() pushes on top, peek() gives the current screen, and
     * follow() removes any screen that is finishing.
     */
    private final Deque<Activity> screens = new ArrayDeque<>();
    /**
     * Screenshot counter. show() increments it before use, so the launch screen is saved as
     * screen-1.png.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        // Wi-Fi and location are set before launch so that the first screen's onCreate already
        // finds them.
        Phone.connectWifi("Home-WiFi");
        Phone.locate();
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // The launcher intent comes from the manifest through the package manager, so no activity
        // is named here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        open(launch);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // The phone's main thread runs on while the next step is awaited, as a phone's does.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Copies input lines into the queue as they arrive, so a blocked readLine holds up this
        // thread and not the one running the phone.
        Thread reader = new Thread(() -> {
            try {
                for (String l; (l = in.readLine()) != null; ) {
                    lines.add(l);
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
            // End marker, added after end of input or after a read error, so the step loop below
            // always ends.
            lines.add("\0");
        });
        // A daemon thread cannot keep the JVM alive if readLine is still blocked when the test
        // finishes.
        reader.setDaemon(true);
        reader.start();
        for (String line; !(line = next(lines)).equals("\0"); ) {
            // At most three parts, so text with spaces stays whole: "type note at home" gives
            // "type", "note" and "at home".
            String[] step = line.trim().split(" ", 3);
            if (step[0].equals("type") && step.length == 3) {
                View field = screens.peek().findViewById(id(step[1]));
                if (!(field instanceof EditText)) {
                    System.out.println("no field: " + step[1]);
                    continue;
                }
                ((EditText) field).setText(step[2]);
            } else if (step[0].equals("tap") && step.length > 1) {
                // Drops "tap " and keeps the rest with its spaces, so "tap Start check" looks for
                // "Start check".
                View v = find(line.trim().substring(4));
                // Text often sits on a plain TextView inside a clickable row, so the click goes to
                // the nearest clickable ancestor. If there is none, v ends up null.
                while (v != null && !v.isClickable()) {
                    v = v.getParent() instanceof View ? (View) v.getParent() : null;
                }
                System.out.println(v == null ? "nothing to tap: " + line : "tapped " + line.substring(4));
                if (v != null) {
                    v.performClick();
                }
            } else if (step[0].equals("swipe") && step.length > 1) {
                // "up" moves the content by -1 and any other word by 1.
                Phone.swipe(screens.peek().getWindow().getDecorView(), step[1].equals("up") ? -1 : 1);
            } else if (step[0].equals("open") && step.length > 1) {
                Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), step[1]);
                // Extras follow the class as name=int pairs split on spaces. "open x.Y mode=2
                // id=7" puts int extras mode 2 and id 7, and a value that is not an int throws
                // NumberFormatException.
                for (String extra : step.length > 2 ? step[2].split(" ") : new String[0]) {
                    intent.putExtra(extra.split("=")[0], Integer.parseInt(extra.split("=")[1]));
                }
                // A class the manifest does not declare resolves to null, and continue then skips
                // the screenshot too.
                if (RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) == null) {
                    System.out.println("not in the manifest: " + step[1]);
                    continue;
                }
                // a screen may animate without end, so from here on frames come only as "wait" lets
                // time pass
                ShadowChoreographer.setPaused(true);
                open(intent);
            } else if (step[0].equals("wifi") && step.length > 1) {
                // Everything after "wifi " is the SSID, spaces included.
                Phone.connectWifi(line.trim().substring(5));
            } else if (step[0].equals("back")) {
                // The screen decides what back does. If it finishes, follow() below drops it.
                screens.peek().onBackPressed();
            } else if (step[0].equals("allow")) {
                // Granted, and the screen is told so, as on a phone.
                ShadowActivity.PermissionsRequest asked = shadowOf(screens.peek()).getLastRequestedPermission();
                // Null when the current screen never asked for a permission.
                if (asked == null) {
                    System.out.println("nothing asked");
                    continue;
                }
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                // A zeroed result array means every permission got PERMISSION_GRANTED, whose value
                // is 0.
                screens.peek().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            } else if (step[0].equals("wait") && step.length > 1) {
                // Each round moves phone time by 17 ms and sleeps 17 ms, about 60 frames a second,
                // until the wall-clock end. follow() runs each round to catch screens started
                // during the wait.
                for (long end = System.currentTimeMillis() + 1000L * Integer.parseInt(step[1]); System.currentTimeMillis() < end; Thread.sleep(17)) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
                    follow();
                }
            } else if (!step[0].isEmpty()) {
                System.out.println("steps: type <view id> <text> | tap <text or view id> | swipe up|down | open <activity> [name=int] | back | allow | wait <seconds> | wifi <ssid>");
                continue;
            }
            Phone.settle();
            // a moment of the phone's time, so that frames come after each step as in a wait
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            show();
        }
    }

    /**
     * Waits for the next input line and idles the main looper every 50 ms, so posted work and
     * callbacks run while no step is due.
     */
    private static String next(BlockingQueue<String> lines) throws InterruptedException {
        String line;
        while ((line = lines.poll(50, TimeUnit.MILLISECONDS)) == null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return line;
    }

    /**
     * Runs the activity through its whole start with setup() and puts it on top. follow() then
     * opens anything it started, which can chain through several screens.
     */
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(c, intent).setup().get());
        Phone.settle();
        follow();
    }

    /** Opens what the current screen started, and drops the screens that finished; runs a started service. */
    private void follow() throws Exception {
        // Takes only one started service per call. That service is created and given one start
        // command with flags 0 and start id 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                    .create().startCommand(0, 1);
            Phone.settle();
        }
        // Read before finishing screens are removed, so a screen that starts another and finishes
        // at once still passes its intent on.
        Intent next = screens.isEmpty() ? null : shadowOf(screens.peek()).getNextStartedActivity();
        screens.removeIf(Activity::isFinishing);
        // An intent without a component, such as an implicit one, opens nothing here.
        if (next != null && next.getComponent() != null) {
            if (next.getComponent().getClassName().endsWith(".NetCheckActivity")) {
                // the Wi-Fi check's spinner turns without end, as after "open"
                ShadowChoreographer.setPaused(true);
            }
            open(next);
        }
    }

    private void show() throws Exception {
        // With no screen left, only this line is printed and no image is written.
        if (screens.isEmpty()) {
            System.out.println("== the app has closed");
            return;
        }
        View root = top();
        String file = "target/screen-" + (++shot) + ".png";
        // createBitmap throws on a zero width or height, so a view that was never measured still
        // gets a 1 by 1 image.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("== " + screens.peek().getClass().getSimpleName() + " (" + file + ")");
        texts(root);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every posted notification is printed at each show, with its progress as current/max.
        // Missing progress extras read as 0.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("  notification: " + n.extras.get(Notification.EXTRA_TITLE) + " · " + n.extras.get(Notification.EXTRA_TEXT)
                    + " · " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            // Reset so that the same toast is not printed again after the next step.
            ShadowToast.reset();
        }
    }

    /** The current screen's dialog or the popup in front, else the current screen. */
    private View top() {
        // A dialog's context may wrap its activity, so wrappers are unwrapped until an Activity or
        // a plain context is reached.
        Dialog d = ShadowDialog.getLatestDialog();
        Context owner = d == null ? null : d.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        // A dialog left by an earlier screen is ignored. A showing dialog of the current screen
        // takes precedence over a popup.
        if (d != null && d.isShowing() && owner == screens.peek()) {
            return d.getWindow().getDecorView();
        }
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (p != null && p.isShowing()) {
            return p.getContentView().getRootView();
        }
        return screens.peek().getWindow().getDecorView();
    }

    private void texts(View v) {
        // An INVISIBLE or GONE view prints nothing, and neither does anything under it.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // A view with a resource id gets its entry name in brackets.
            String name = v.getId() > 0 ? "[" + v.getResources().getResourceEntryName(v.getId()) + "] " : "";
            // Shown text comes first. An empty field shows its hint in parentheses, as in
            // "[password] (Enter password)".
            String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
            // EditTexts are printed even when empty, so every field stays listed.
            if (!text.isEmpty() || v instanceof EditText) {
                System.out.println("  " + name + text);
            }
        }
        if (v instanceof WebView) {
            // A WebView's content is not read. Only the last loaded URL is printed.
            System.out.println("  (web page " + shadowOf((WebView) v).getLastLoadedUrl() + ")");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * Tries the argument first as a view id inside the front view, then as text through
     * Phone.byText.
     */
    private View find(String what) {
        View root = top();
        int id = id(what);
        View v = id != 0 ? root.findViewById(id) : null;
        return v != null ? v : Phone.byText(root, what);
    }

    private int id(String name) {
        // Looks up the app's ids first, then the platform's, so a name like "button1" reaches a
        // dialog's buttons. getIdentifier returns 0 when neither has the name.
        int id = screens.peek().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        return id != 0 ? id : screens.peek().getResources().getIdentifier(name, "id", "android");
    }
}
