/*
 * Robolectric tests drive MainActivity through launch, list loading, button clicks and the
 * installed-package check. A class-wide setup starts one loopback HTTP server and routes every
 * https URL opened in the JVM to it, so list requests receive bodies kept in System properties.
 * Each test picks those bodies with serve before starting the activity, after the @Before hook has
 * cleared them. Helpers pump the main looper until the request finishes, then read list rows and
 * the intents that clicks start. Tests that need the messenger present register a launcher
 * activity for it first.
 */
package com.dravetix.proxytelegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as a phone would. The list server can't be had: a local server serves
 * list.txt and reserve.txt, and the app's https URLs are pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package that the main button expects; tests register a launcher for it so isPackageInstalled
     * reports it as present.
     */
    static final String TELEGRAM = "org.telegram.messenger";
    /**
     * Built-in main-button link, expected whenever the served list does not replace it.
     */
    static final String SOCKS = "tg://socks?server=socks.relay-three.example&port=3306&user=PROXY_USER&pass=PROXY_PASSWORD";
    static final String RESERVE = "tg://socks?server=203.0.113.6&port=443&secret=PROXY_SECRET_8";

    /** One server and one URL handler a JVM; each Robolectric sandbox reads the bodies from System properties. */
    @BeforeClass
    public static void serveLists() throws IOException {
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
        // second call, so later sandboxes reuse the stored address instead of starting another
        // server.
        if (System.getProperty("served.at") != null) return;
        // Port 0 lets the OS choose a free port; it is read back below to build the local address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path becomes the property key, e.g. GET /tunlock/list.txt reads
            // "served/tunlock/list.txt", the same key serve writes.
            String body = System.getProperty("served" + exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A missing property answers 404 and an empty one answers 200; both send length -1,
            // which HttpServer takes as no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("served.at", local);
        // Returning null for every protocol but https keeps the JDK's default handlers, including
        // the http one that the redirected connection below relies on.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return new URL(local + u.getFile()).openConnection();
            }
        });
    }

    /**
     * A null body removes the key so the server answers 404; any string, even an empty one, is
     * served with 200.
     */
    static void serve(String file, String body) {
        if (body == null) System.clearProperty("served/tunlock/" + file);
        else System.setProperty("served/tunlock/" + file, body);
    }

    /**
     * System properties outlive each test in the JVM, so both files start at 404 unless the test
     * serves them.
     */
    @Before
    public void nothingServed() {
        serve("list.txt", null);
        serve("reserve.txt", null);
    }

    /**
     * Adds an activity with a MAIN/LAUNCHER filter to Robolectric's package manager; a bare
     * PackageInfo does not satisfy isPackageInstalled.
     */
    static void installLauncher(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, filter);
    }

    /**
     * Sleeping gives the background request time to progress, and idling the main looper runs the
     * callbacks it posts; the test fails once 10 seconds pass.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Launches MainActivity and waits until its list request ends. */
    static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> activity.buttons.getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Builds the row fresh from the adapter with no recycled view and reads its text field.
     */
    static String row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    /**
     * Robolectric records the started intent instead of launching it; null comes back when the
     * click started nothing.
     */
    static Intent click(MainActivity activity, View view) {
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Throws NullPointerException if the click started no activity.
     */
    static String clickedLink(MainActivity activity, int id) {
        return click(activity, activity.findViewById(id)).getData().toString();
    }

    @Test
    public void launchShowsToastOnceAndBuiltInListWhileLoading() {
        // Only create runs here, so the state is the one right after onCreate: the built-in list
        // of 11 rows with loading still shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals(11, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("Сервер: 203.0.113.1", row(activity, 0));
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(View.GONE, activity.buttons.getVisibility());

        // A second full launch in the same test adds no further toast.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void remoteListReplacesBuiltInAndFeedsBothButtons() throws InterruptedException {
        // Each entry ends with ";" and a newline; the row shows only the server host, and the
        // button link drops the trailing ";".
        String body = "tg://proxy?server=a.example&port=1;\ntg://socks?server=b.example;\n";
        serve("list.txt", body);
        serve("reserve.txt", "tg://proxy?server=r.example");
        // Without this launcher the main button would open the store page instead of the proxy
        // link.
        installLauncher(TELEGRAM);
        MainActivity activity = start();
        assertEquals(2, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("Сервер: a.example", row(activity, 0));
        assertEquals("Сервер: b.example", row(activity, 1));
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals("tg://proxy?server=a.example&port=1", clickedLink(activity, R.id.button));
        // The reserve list arrives separately, so the test waits for netw_proxycmd_res to fill
        // before clicking the reserve button.
        idleUntil(() -> activity.netw_proxycmd_res.length() > 0);
        assertEquals("tg://proxy?server=r.example", clickedLink(activity, R.id.button_reserve));
    }

    @Test
    public void failedRequestKeepsBuiltInListAndLinks() throws InterruptedException {
        // Nothing is served, so both requests get 404.
        installLauncher(TELEGRAM);
        MainActivity activity = start();
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(11, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(SOCKS, clickedLink(activity, R.id.button));
        assertEquals(RESERVE, clickedLink(activity, R.id.button_reserve));
    }

    @Test
    public void emptyBodyLeavesMainButtonOnItsBuiltInLink() throws InterruptedException {
        // A 200 with no content still shrinks the list to one row, while the main button keeps
        // SOCKS.
        serve("list.txt", "");
        installLauncher(TELEGRAM);
        MainActivity activity = start();
        assertEquals(1, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(SOCKS, clickedLink(activity, R.id.button));
    }

    @Test
    public void rowButtonOpensItsLinkAndOnlyLogsWhenNothingHandlesIt() throws InterruptedException {
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.list);
        View button = list.getAdapter().getView(2, null, list).findViewById(R.id.button);
        Intent intent = click(activity, button);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tg://proxy?server=bm4.relay-two.example&port=1010&secret=PROXY_SECRET_3", intent.getDataString());
        assertNotNull(button.getAnimation());

        // With this set, startActivity throws when nothing resolves the intent; the test passes
        // only if the click handles that without throwing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        button.performClick();
    }

    @Test
    public void missingMessengerTurnsMainButtonIntoStoreLink() throws InterruptedException {
        // No launcher is registered, so the messenger counts as missing.
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.msgvpn), activity.msg.getText().toString());
        assertEquals(activity.getString(R.string.inst_vpn), activity.ubotton.getText().toString());
        assertEquals("https://play.google.com/store/apps/details?id=org.telegram.messenger",
                clickedLink(activity, R.id.button));
    }

    @Test
    public void isPackageInstalledNeedsALaunchableActivity() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(MainActivity.isPackageInstalled(context, TELEGRAM));
        // A package with no launcher activity is still reported absent.
        shadowOf(context.getPackageManager()).installPackage(new PackageInfo() {{ packageName = TELEGRAM; }});
        assertFalse(MainActivity.isPackageInstalled(context, TELEGRAM));
        installLauncher(TELEGRAM);
        assertTrue(MainActivity.isPackageInstalled(context, TELEGRAM));
        // A second messenger package is recognised in the same way once it has a launcher.
        installLauncher("org.thunderdog.challegram");
        assertTrue(MainActivity.isPackageInstalled(context, "org.thunderdog.challegram"));
    }

    @Test
    public void shareSendsPlainText() throws InterruptedException {
        MainActivity activity = start();
        Intent intent = click(activity, activity.findViewById(R.id.button_shr));
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // The shared text must contain this app's own store link.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.dravetix.proxytelegram"));
    }

    @Test
    public void policyOpensPolicyPage() throws InterruptedException {
        MainActivity activity = start();
        assertEquals("https://proxylists.example/tunlock/policy.txt", clickedLink(activity, R.id.text_policy));
    }
}
