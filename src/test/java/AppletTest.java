/*
 * Runs each test once per applet class through a parameterized source, reaching each applet's
 * differently named fields and methods by reflection with names held in Brand. A loopback
 * HttpServer started once for the class serves the page, the settings and the speed endpoints,
 * while AppletHost supplies stub and context and records shown documents. Tests load and init an
 * applet, then inspect private state, paint into an image, send mouse and action events, or run
 * the measurement and read the runner's results.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.applet.Applet;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

// Both applets offer the same jobs under their own names; each test runs against each.
class AppletTest
{
    /**
     * Names per applet: the splash image field, the runner field, the text lookup method, the
     * suffix of the setting getters, and the method that tells whether the run ended.
     */
    record Brand(Class<? extends Applet> type, String art, String runner, String localize, String setting, String finished)
    {
    }

    static Stream<Brand> brands()
    {
        // With setting "" a call for kind Int reaches getInt; with "Setting" it reaches
        // getIntSetting.
        return Stream.of(new Brand(MySpeedSvrXpressApplet.class, "splashImage", "testRunner", "localize", "", "isFinished"),
                         new Brand(SpeedTestApplet.class, "background", "runner", "getText", "Setting", "isComplete"));
    }

    static HttpServer server;
    static String page;

    @BeforeAll
    static void startServer() throws Exception
    {
        // Port 0 lets the server pick a free port; page is its root URL, used as both document and
        // code base.
        server = SpeedTestServer.start(0);
        page = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopServer()
    {
        server.stop(0);
    }

    /**
     * JUnit makes a fresh instance per test by default, so shown starts empty each time.
     */
    final AppletHost host = new AppletHost();

    static Object call(Object target, String name, Object... args) throws Exception
    {
        // Takes the first declared method with the name and argument count; parameter types are
        // not compared and inherited methods are not searched.
        for (Method method : target.getClass().getDeclaredMethods())
        {
            if (method.getName().equals(name) && method.getParameterCount() == args.length)
            {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object setting(Brand brand, Applet applet, String kind, String key, Object defaultValue) throws Exception
    {
        return call(applet, "get" + kind + brand.setting(), key, defaultValue);
    }

    static BufferedImage paint(Applet applet)
    {
        // 370 by 200 pixels; the mouse tests below paint first before pointing at areas.
        BufferedImage image = new BufferedImage(370, 200, BufferedImage.TYPE_INT_RGB);
        applet.paint(image.getGraphics());
        return image;
    }

    // Clears, in the test alone, the error that the expiry check set, and presses start.
    void runBehindExpiryCheck(Brand brand, Applet applet) throws Exception
    {
        AppletHost.set(applet, "errorMessage", null);
        // The event's target is the startButton field, read even though init added no component.
        applet.action(new Event(AppletHost.get(applet, "startButton"), Event.ACTION_EVENT, null), null);
        // Polls every 50 ms and fails after 60 seconds.
        for (long end = System.currentTimeMillis() + 60000; !(Boolean) call(applet, brand.finished()); )
        {
            assertTrue(System.currentTimeMillis() < end, "the run did not finish");
            Thread.sleep(50);
        }
    }

    @ParameterizedTest
    @MethodSource("brands")
    void startShowsExpiryMessageWithoutStartButton(Brand brand) throws Exception
    {
        Applet applet = host.load(brand.type(), page, page);
        applet.init();

        assertNotNull(AppletHost.get(applet, brand.art()));
        // The expected value is the start= line of the shipped myspeed.ini; substring(6) drops the
        // key and the equals sign.
        assertEquals(Files.readAllLines(Path.of("src/main/web/myspeed.ini")).stream().filter(line -> line.startsWith("start=")).findFirst().get().substring(6),
                     setting(brand, applet, "String", "start", null));
        assertNotNull(AppletHost.get(applet, "errorMessage"));
        assertEquals(0, applet.getComponentCount());
    }

    @ParameterizedTest
    @MethodSource("brands")
    void pageFromAnotherHostIsRefusedWithoutReadingSettings(Brand brand) throws Exception
    {
        Applet applet = host.load(brand.type(), page, "http://codebase.invalid/");
        applet.init();

        assertNotNull(AppletHost.get(applet, "errorMessage"));
        // settings stays null because the code base is on another host than the page.
        assertNull(AppletHost.get(applet, "settings"));
        assertEquals(0, applet.getComponentCount());
    }

    @ParameterizedTest
    @MethodSource("brands")
    void settingsFollowTheFileRules(Brand brand) throws Exception
    {
        Path folder = Files.createTempDirectory("page");
        // Cases: a # line, keys and values trimmed and split at the first =, a repeated key whose
        // last value wins, an empty key, 12345678901 beyond int range, and x that is no number.
        Files.writeString(folder.resolve("myspeed.ini"), "#comment=1\n  start = Go = now  \nmbps=first\nmbps=second\n=nokey\ncount=42\nbig=12345678901\nbad=x\n");
        Applet applet = host.load(brand.type(), folder.toUri().toString(), folder.toUri().toString());
        applet.init();

        assertEquals("Go = now", setting(brand, applet, "String", "start", null));
        assertEquals("second", setting(brand, applet, "String", "mbps", null));
        assertNull(setting(brand, applet, "String", "#comment", null));
        assertNull(setting(brand, applet, "String", "", null));
        assertEquals(42, setting(brand, applet, "Int", "count", 7));
        assertEquals(7, setting(brand, applet, "Int", "bad", 7));
        assertEquals(12345678901L, setting(brand, applet, "Long", "big", 0L));
        assertEquals(3L, setting(brand, applet, "Long", "missing", 3L));

        // Without the file the settings are empty, and every text shows its placeholder.
        String noFile = Files.createTempDirectory("empty").toUri().toString();
        Applet empty = host.load(brand.type(), noFile, noFile);
        empty.init();
        // Looking up a text with no settings gives the key wrapped in question marks.
        assertEquals("?start?", call(empty, brand.localize(), "start"));
    }

    @ParameterizedTest
    @MethodSource("brands")
    void clickOnLinkedAreaHandsItsUrlToTheHost(Brand brand) throws Exception
    {
        Applet applet = host.load(brand.type(), page, page);
        applet.init();
        paint(applet);

        // 360,100 is off any linked area; 20,190 near the bottom left is on one, so the cursor
        // changes and a click calls showDocument once.
        applet.mouseMove(null, 360, 100);
        assertEquals(Cursor.DEFAULT_CURSOR, applet.getCursor().getType());
        applet.mouseMove(null, 20, 190);
        assertEquals(Cursor.HAND_CURSOR, applet.getCursor().getType());
        applet.mouseDown(null, 20, 190);
        assertEquals(1, host.shown.size());
        assertTrue(host.shown.get(0).toString().startsWith("http://"));
    }

    @ParameterizedTest
    @MethodSource("brands")
    void runMeasuresAgainstTheServer(Brand brand) throws Exception
    {
        Applet applet = host.load(brand.type(), page, page);
        applet.init();
        runBehindExpiryCheck(brand, applet);

        SpeedTestRunner runner = (SpeedTestRunner) AppletHost.get(applet, brand.runner());
        assertTrue(runner.getDownloadSpeed() > 0);
        assertTrue(runner.getUploadSpeed() > 0);
        assertTrue(runner.getServiceQuality() >= 0 && runner.getServiceQuality() <= 100);
        assertEquals(SpeedTestRunner.STAGE_DONE, runner.getStage());
        assertNotNull(call(applet, "getStatusText"));

        // The results screen registers the email link; a click on it hands a mailto: URL to the host.
        paint(applet);
        applet.mouseDown(null, 120, 181);
        assertEquals(1, host.shown.size());
        String url = host.shown.get(0).toString();
        assertTrue(url.startsWith("mailto:"));
        // The +6 skips "&body=" itself.
        String body = URLDecoder.decode(url.substring(url.indexOf("&body=") + 6), "UTF-8");
        String mbps = " " + setting(brand, applet, "String", "mbps", null);
        // Integer steps give tenths of Mbit/s: 12,500,000 bytes/s * 8 / 100000 = 1000, and over
        // 10f that is 100.0.
        assertTrue(body.contains(SystemUtils.formatFloat(runner.getDownloadSpeed() * 8 / 100000 / 10f) + mbps), body);
        assertTrue(body.contains(SystemUtils.formatFloat(runner.getUploadSpeed() * 8 / 100000 / 10f) + mbps), body);
        assertTrue(body.contains(" " + runner.getServiceQuality()), body);
    }

    @ParameterizedTest
    @MethodSource("brands")
    void unreachableServerEndsTheRun(Brand brand) throws Exception
    {
        // Binding port 0 and then closing leaves a port on which nothing listens, so the
        // download's connection is refused.
        ServerSocket socket = new ServerSocket(0);
        String closed = "http://localhost:" + socket.getLocalPort() + "/";
        socket.close();
        Applet applet = host.load(brand.type(), closed, closed);
        applet.init();
        runBehindExpiryCheck(brand, applet);

        SpeedTestRunner runner = (SpeedTestRunner) AppletHost.get(applet, brand.runner());
        assertEquals(0, runner.getDownloadSpeed());
        assertEquals(0, runner.getUploadSpeed());
        assertEquals(-1, runner.getServiceQuality());
        assertNotNull(call(applet, "getStatusText"));
    }

    @ParameterizedTest
    @MethodSource("brands")
    void interruptedRunStopsEarly(Brand brand) throws Exception
    {
        Applet applet = host.load(brand.type(), page, page);
        applet.init();
        // Runs the applet's run method on a new thread and interrupts it right after start; join
        // waits up to 60 seconds.
        Thread worker = new Thread((Runnable) applet);
        worker.start();
        worker.interrupt();
        worker.join(60000);

        SpeedTestRunner runner = (SpeedTestRunner) AppletHost.get(applet, brand.runner());
        // Either stage may have been reached but not STAGE_DONE, and the upload speed stays 0
        // because no upload finished.
        assertNotEquals(SpeedTestRunner.STAGE_DONE, runner.getStage());
        assertEquals(0, runner.getUploadSpeed());
        assertTrue((Boolean) call(applet, brand.finished()));
    }
}
