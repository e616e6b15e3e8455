/*
 * Checks the helpers in SystemUtils one by one: the clock and its resolution, random data, number
 * and float formatting, the threshold color table, bounded replacement, the runtime version check,
 * socket buffer sizing and buffered painting. Each test stands alone, except that the version test
 * changes a system property and puts it back, and the painting test needs an AWT frame with native
 * peers.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class SystemUtilsTest
{
    @Test
    void clockFollowsTheMillisecondClockThroughTheHighResolutionMethod()
    {
        // systemClass is expected to be System itself, and currentTime must stay within 50 ms of
        // its clock.
        assertSame(System.class, SystemUtils.systemClass);
        assertTrue(Math.abs(SystemUtils.currentTime() - System.currentTimeMillis()) < 50);
        assertTrue(SystemUtils.getTimerResolution() >= 1);
        long before = SystemUtils.currentTime();
        // waitForTick must return a time later than a reading taken just before it.
        assertTrue(SystemUtils.waitForTick() > before);
    }

    @Test
    void randomBytesHaveTheSizeAskedAndNoRepeatedPairInTheFirstBlock()
    {
        byte[] bytes = SystemUtils.randomBytes(100000);
        assertEquals(100000, bytes.length);
        Set<Integer> pairs = new HashSet<>();
        // Checks the 32,767 adjacent pairs within the first 32,768 bytes for repeats, out of
        // 65,536 possible pairs.
        for (int i = 1; i < 32768; i++)
        {
            assertTrue(pairs.add((bytes[i - 1] & 0xff) << 8 | (bytes[i] & 0xff)), "pair repeated at " + i);
        }
    }

    @Test
    void formatLongGroupsEveryThirdDigitAndKeepsTheSign()
    {
        String thousand = SystemUtils.formatLong(1000);
        // The grouping character is read from the output, so the test holds whatever character
        // formatLong uses.
        char separator = thousand.charAt(1);
        assertEquals("1" + separator + "000", thousand);
        assertEquals("1" + separator + "234" + separator + "567", SystemUtils.formatLong(1234567));
        assertEquals("0", SystemUtils.formatLong(0));
        assertEquals("999", SystemUtils.formatLong(999));
        String minusOne = SystemUtils.formatLong(-1);
        // The sign is one character, whatever it is, and stays in front of the grouped digits.
        assertEquals(2, minusOne.length());
        assertEquals(minusOne.charAt(0) + "1" + separator + "234", SystemUtils.formatLong(-1234));
    }

    @Test
    void formatFloatTruncatesToOneDecimal()
    {
        // 2.79 gives 2.7 and -2.79 gives -2.7, so the digits are cut, not rounded, on both sides
        // of zero.
        assertEquals("2.7", SystemUtils.formatFloat(2.79f));
        assertEquals("-2.7", SystemUtils.formatFloat(-2.79f));
        assertEquals("3.0", SystemUtils.formatFloat(3f));
    }

    @Test
    void colorTableInterpolatesBetweenThresholds()
    {
        // The items are separated as formatLong separates digit groups.
        String separator = SystemUtils.formatLong(1000).substring(1, 2);
        // Items alternate threshold and hex color: 0 black, 100 white, 200 red.
        long[] table = SystemUtils.parseTable("0=000000" + separator + "100=ffffff" + separator + "200=ff0000");
        assertArrayEquals(new long[] { 0, 0x000000, 100, 0xffffff, 200, 0xff0000 }, table);
        // The expected numbers fit start + (end - start) * 50 / 100 in integers: 0 + 255 * 50 /
        // 100 = 127, and from white to red 255 - 255 * 50 / 100 = 128.
        assertEquals(new Color(127, 127, 127), SystemUtils.colorForValue(50, table));
        assertEquals(new Color(255, 128, 128), SystemUtils.colorForValue(150, table));
        // Above the last threshold the last color holds; below the first, the result is white.
        assertEquals(new Color(0xff0000), SystemUtils.colorForValue(500, table));
        assertEquals(Color.white, SystemUtils.colorForValue(-1, table));
        // A threshold without a color, or a color with a non-hex digit, makes the whole table
        // null.
        assertNull(SystemUtils.parseTable("0=000000" + separator + "100"));
        assertNull(SystemUtils.parseTable("0=00000g"));
    }

    @Test
    void replaceBoundedStopsAfterTen()
    {
        // Twelve a's: the first ten become b and the last two stay.
        assertEquals("bbbbbbbbbbaa", SystemUtils.replaceBounded("aaaaaaaaaaaa", "a", "b"));
        assertEquals("xyz", SystemUtils.replaceBounded("xyz", "a", "b"));
    }

    @Test
    void versionCheckTellsOlderRuntimesFromNewerOnes()
    {
        // The real value is restored in finally so later tests in the same JVM see it.
        String running = System.getProperty("java.version");
        try
        {
            System.setProperty("java.version", "1.5.0_22");
            assertFalse(SystemUtils.isJava16OrNewer());
            System.setProperty("java.version", "1.6.0_45");
            assertTrue(SystemUtils.isJava16OrNewer());
            System.setProperty("java.version", "1.8.0_202");
            assertTrue(SystemUtils.isJava16OrNewer());
        }
        finally
        {
            System.setProperty("java.version", running);
        }
    }

    @Test
    void socketBuffersOnlyGrow() throws Exception
    {
        try (Socket socket = new Socket())
        {
            int receive = SystemUtils.getSocketReceiveBuffer(socket);
            int send = SystemUtils.getSocketSendBuffer(socket);
            assertTrue(receive > 0 && send > 0);
            // Asking for half leaves each size unchanged; asking for double then grows it.
            SystemUtils.setSocketReceiveBuffer(socket, receive / 2);
            SystemUtils.setSocketSendBuffer(socket, send / 2);
            assertEquals(receive, SystemUtils.getSocketReceiveBuffer(socket));
            assertEquals(send, SystemUtils.getSocketSendBuffer(socket));
            SystemUtils.setSocketReceiveBuffer(socket, receive * 2);
            SystemUtils.setSocketSendBuffer(socket, send * 2);
            assertTrue(SystemUtils.getSocketReceiveBuffer(socket) > receive);
            assertTrue(SystemUtils.getSocketSendBuffer(socket) > send);
        }
    }

    @Test
    void paintBufferedPaintsIntoTheGraphicsAndRefusesANestedCall()
    {
        // An array so the anonymous class can store the nested call's result.
        boolean[] nested = new boolean[1];
        Canvas canvas = new Canvas()
        {
            public void paint(Graphics g)
            {
                g.setColor(Color.red);
                g.fillRect(0, 0, 10, 10);
                nested[0] = SystemUtils.paintBuffered(this, g);
            }
        };
        Frame frame = new Frame();
        frame.add(canvas);
        // addNotify creates the native peers; in a headless runtime new Frame already throws
        // HeadlessException.
        frame.addNotify();
        canvas.setSize(20, 20);
        try
        {
            BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
            // The outer call returns false after the canvas's paint has drawn red into the image;
            // the call made inside paint returns true.
            assertFalse(SystemUtils.paintBuffered(canvas, image.getGraphics()));
            assertEquals(Color.red.getRGB(), image.getRGB(5, 5));
            assertTrue(nested[0]);
        }
        finally
        {
            frame.dispose();
        }
    }
}
