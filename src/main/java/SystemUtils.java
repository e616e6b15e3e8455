/*
 * Static helpers grouped around a millisecond clock, random bytes, number and color formatting,
 * socket buffer sizes and double-buffered AWT painting. At class load the static block runs
 * initClock, which looks up a no-argument clock method on System by reflection and records
 * baseTime and clockStart, so currentTime, waitForTick, getTimerResolution and calibratedTime all
 * read that clock or fall back to System.currentTimeMillis. The fields random, resolution, lock,
 * painting and buffer are shared by every caller. Method and property names are passed through
 * decode before use.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLConnection;
import java.util.Random;
import java.util.StringTokenizer;

public class SystemUtils
{
    // Estimates the current time more precisely than the clock tick, by counting
    // how many polls pass between ticks.
    public static long calibratedTime()
    {
        // Blocks for up to two clock ticks. Example: time=100, tick1=110 after 300 polls,
        // tick2=120 after 1000 polls gives factor=10*1000/10=1000 and estimate=300*10/1000=3, so
        // 107 is returned as the time of the call.
        long time = currentTime();
        
        int stalls1 = 0;
        long tick1;
        while ((tick1 = currentTime()) == time)
            stalls1++;
        
        // A full tick from tick1 to tick2 measures polls per millisecond, which scales stalls1
        // into elapsed time.
        int stalls2 = 0;
        long tick2;
        while ((tick2 = currentTime()) == tick1)
            stalls2++;
        
        int dt1 = (int) (tick1 - time);
        int dt2 = (int) (tick2 - tick1);
        if (dt1 > 0 && dt2 > 0)
        {
            int factor = (dt1 * stalls2) / dt2;
            if (factor > 0)
            {
                int estimate = (stalls1 * dt1) / factor;
                // The correction is capped at dt1, so the result never falls before time.
                return tick1 - Math.min(dt1, estimate);
            }
        }
        
        // A zero factor or a non-positive tick gap leaves no usable rate, so the uncorrected
        // reading is used.
        return time;
    }
    
    /**
     * Seeded once from the wall clock at class load and shared by every shuffledBytes call.
     */
    private static Random random = new Random(System.currentTimeMillis());
    
    // Produces a random byte sequence in which each pair of consecutive bytes occurs at most once.
    private static byte[] shuffledBytes()
    {
        // Output length varies between calls but never exceeds 65536, since each of the 256*256
        // byte pairs is written at most once.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        
        // marks[prev][c] records that byte c has already followed byte prev; the table is fresh on
        // each call.
        boolean[][] marks = new boolean[1 << 8][1 << 8];
        
        int prev = 0;
        int curr;
        
        for (int i = 0; i < (1 << 16) * 3; i++)
        {
            curr = random.nextInt() & 0xff;
            // Up to 7 consecutive values from the random base are tried, and prev moves on each
            // write, so one pass can add several bytes.
            for (int j = 0; j < 7; j++)
            {
                int c = (curr + j) & 0xff;
                if (!marks[prev][c])
                {
                    stream.write(c);
                    marks[prev][c] = true;
                    prev = c;
                }
            }
        }
        
        return stream.toByteArray();
    }
	
    public static int getSocketReceiveBuffer(Socket socket)
    {
        try
        {
            // The no-argument method is found by its decoded name; any failure, including a
            // missing method or a non-Integer result, yields 0.
            return ((Integer) socket.getClass().getMethod(decode("uwh+wywsfw;gvvwj*sbw"), null).invoke(socket, null)).intValue();
        }
        catch (Throwable t) 
        {
            return 0;
        }
    }
    
    public static int getSocketSendBuffer(Socket socket)
    {
        try
        {
            return ((Integer) socket.getClass().getMethod(decode("uwh*wnx;gvvwj*sbw"), null).invoke(socket, null)).intValue();
        }
        catch (Throwable t) 
        {
            return 0;
        }
    }
    
    public static int getTimerResolution()
    {
        // Measured once and then cached; a cached value is always at least 1.
        if (resolution <= 0)
        {
            int res = 100;
            
            // Starting on a tick edge makes each of the 10 gaps a whole tick. Example: gaps of 16,
            // 15 and 16 ms give 15; a result above the starting 100 is never reported.
            long t0 = waitForTick();
            
            for (int i = 0; i < 10; i++)
            {
                long t1 = waitForTick();
                res = Math.min(res, (int) (t1 - t0));
                t0 = t1;
            }
    
            resolution = Math.max(1, res);
        }
        
        return resolution;
    }
    
    private static int resolution = 0;

    public static byte[] randomBytes(int size)
    {
        int offset = 0;
        byte[] result = new byte[size];
        
        while (offset < result.length)
        {
            // Each chunk comes from its own shuffledBytes call, so pair uniqueness holds only
            // inside a chunk. Size 0 returns an empty array; a negative size throws
            // NegativeArraySizeException.
            byte[] bytes = shuffledBytes();
            int len = Math.min(result.length - offset, bytes.length);
            System.arraycopy(bytes, 0, result, offset, len);
            offset += len;
        }
        
        return result;
    }
    
    public static double naturalLog(double x)
    {
        return Math.log(x);
    }

    public static double log10(double x)
    { 
        // Example: log10(1000) is ln 1000 / ln 10, about 3 within floating-point error.
        return naturalLog(x) / naturalLog(10.0); 
    }

    public static int max(int a, int b)
    { 
        return a > b ? a : b; 
    }

    public static long max(long a, long b)
    { 
        return a > b ? a : b; 
    }

    public static int min(int a, int b)
    { 
        return a < b ? a : b; 
    }

    public static long min(long a, long b)
    {
        return a < b ? a : b;
    }

    public static double pow(double a, double b)
    {
        return Math.pow(a, b);
    }

    public static int abs(int x)
    {
        // For Integer.MIN_VALUE the negation overflows and the input comes back unchanged.
        return x < 0 ? -x : x; 
    }

    public static long abs(long x)
    {
        return x < 0 ? -x : x;
    }

    public static int randomIndex(int max)
    { 
        // max must be positive: zero makes the int modulo throw ArithmeticException. Example:
        // max=5 and 0.73 give 3.
        return (int) (Math.random() * max) % max; 
    }

    public static int[] copyOf(int[] array, int newLength)
    {
        int[] copy = new int[newLength];
        // Extra slots are zero-filled and extra source elements dropped; {1,2,3} to length 5 gives
        // {1,2,3,0,0}.
        System.arraycopy(array, 0, copy, 0, min(array.length, newLength));
        return copy;
    }

    public static byte[] copyOf(byte[] array, int newLength)
    {
        byte[] copy = new byte[newLength];
        System.arraycopy(array, 0, copy, 0, min(array.length, newLength));
        return copy;
    }

    public static long[] copyOf(long[] array, int newLength)
    {
        long[] copy = new long[newLength];
        System.arraycopy(array, 0, copy, 0, min(array.length, newLength));
        return copy;
    }

    public static String formatLong(long value)
    {
        StringBuffer s = new StringBuffer();
        boolean negative = value < 0;
        value = abs(value);
        int i = 0;
        // Digits are appended least significant first and the buffer reversed at the end; the i==0
        // test makes 0 print one digit.
        while (i == 0 || value != 0)
        {
            if (i > 0 && i % 3 == 0)
            {
                // Inserted before every fourth, seventh and later digit, so 1234567 comes out as
                // groups 1, 234 and 567 joined by this separator.
                s.append(decode("Q"));
            }
            s.append((char) ('0' + value % 10));
            value /= 10;
            i++;
        }
        if (negative)
        {
            s.append(decode("P"));
        }
        return s.reverse().toString();
    }

    public static String formatFloat(float value)
    {
        // Truncates toward zero to one decimal: 3.79 gives "3.7" and -3.79 gives "-3.7".
        return String.valueOf((int) (10 * value) / 10.0);
    }

    // The table holds pairs of threshold and RGB color; colors between thresholds are interpolated.
    public static Color colorForValue(double value, long table[])
    {
        // table is laid out as threshold, color, threshold, color, with thresholds ascending for
        // the scan below to find the right pair.
        int n = table.length / 2;
        // Only values strictly above the last threshold take the last color; a value equal to it
        // falls into the last interval at fraction 1.
        if (n > 0 && value > table[table.length - 2])
        {
            return new Color((int) table[table.length - 1]);
        }
        for (int i = 0; i < n - 1; i++)
        {
            long threshold0 = table[i * 2 + 0];
            long threshold1 = table[i * 2 + 2];
            if (value >= threshold0 && value <= threshold1)
            {
                return interpolateColor(threshold0, threshold1, value, (int) (table[i * 2 + 1]), (int) (table[i * 2 + 3]));
            }
        }
        // Reached for values below the first threshold, for an empty table, and for a table with a
        // single pair.
        return Color.white;
    }

    private static Color interpolateColor(double threshold0, double threshold1, double value, int color0, int color1)
    {
        // Callers pass a value inside the two thresholds, so the fraction lies in 0..1 and
        // channels stay in 0..255. Example: thresholds 0 and 100, value 50, red 0 to 255 gives 0 +
        // (int)127.5 = 127.
        value = 1.0 * (value - threshold0) / (threshold1 - threshold0);

        int red0 = (color0 >> 16) & 0xff, 
            green0 = (color0 >> 8) & 0xff, 
            blue0 = (color0 >> 0) & 0xff;

        int red1 = (color1 >> 16) & 0xff, 
            green1 = (color1 >> 8) & 0xff, 
            blue1 = (color1 >> 0) & 0xff;

        int red = red0 + (int) (value * (red1 - red0)), 
            green = green0 + (int) (value * (green1 - green0)), 
            blue = blue0 + (int) (value * (blue1 - blue0));

        return new Color(red, green, blue);
    }

    // Parses "threshold=hexcolor" items into a table for colorForValue.
    public static long[] parseTable(String text)
    {
        try
        {
            if (text == null)
            {
                return null;
            }
            // Each character of the decoded delimiter string separates items. An empty text yields
            // zero tokens and an empty table.
            StringTokenizer items = new StringTokenizer(text, decode("Q"));
            long result[] = new long[items.countTokens() * 2];
            int i = 0;
            while (i < result.length / 2)
            {
                String item = items.nextToken();
                int equal = item.indexOf('=');
                long threshold = Long.parseLong(item.substring(0, equal));
                // Example: "0=0000ff" stores threshold 0 and color 255. An item without '=' makes
                // substring throw, so the whole table becomes null.
                int color = Integer.parseInt(item.substring(equal + 1), 16);
                result[i * 2 + 0] = threshold;
                result[i * 2 + 1] = color;
                i++;
            }
            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void drawMarker(Graphics g, int x, int y, Color foreground)
    {
        // Black goes first so the foreground plus drawn afterwards leaves a one-pixel black border
        // around it.
        g.setColor(Color.black);
        // The black shape spans x-3..x+3 and y-3..y+3 as a horizontal bar, a 5x5 square and a
        // vertical bar.
        g.fillRect(x - 2 - 1, y - 1, 4 + 1 + 2, 2 + 1);
        g.fillRect(x - 2, y - 2, 4 + 1, 4 + 1);
        g.fillRect(x - 1, y - 2 - 1, 2 + 1, 4 + 2 + 1);
        g.setColor(foreground);
        g.fillRect(x - 2, y - 1, 4 + 1, 2 + 1);
        g.fillRect(x - 1, y - 2, 2 + 1, 4 + 1);
    }

    // Compares "1.6" with java.version by the first character of each component.
    public static boolean isJava16OrNewer()
    {
        try
        {
            // Each component compares only its first character. Example: "1.8.0" ties on '1' then
            // wins '8' over '6' (true); "1.5.0" loses '5' to '6' (false).
            StringTokenizer token1 = new StringTokenizer("1.6", ".");
            StringTokenizer token2 = new StringTokenizer(System.getProperty("java.version"), ".");
            while (token1.hasMoreTokens())
            {
                char major1 = token1.nextToken().charAt(0);
                // Missing components of java.version count as '0'.
                char major2 = token2.hasMoreTokens() ? token2.nextToken().charAt(0) : '0';
                if (major1 > major2)
                {
                    return false;
                }
                else if (major1 < major2)
                {
                    return true;
                }
            }
            // All compared components equal, as in "1.6.0", counts as newer.
            return true;
        }
        catch (Throwable t)
        { 
        }
        // Any exception, such as a null java.version, ends here with false.
        return false;
    }

    public static String getPlatformInfo(boolean full)
    {
        String vendor = getProperty(decode("r{f{Ofwnxmj"), "");
        String lower = vendor.toLowerCase();
        // With full false, the property value is reduced to one of two short prefixes, chosen by
        // which decoded substring its lowercase form contains, or to an empty string.
        String prefix = full ? vendor : lower.indexOf(decode("osyjmimvh")) >= 0 ? decode("0*") : lower.indexOf(decode("ign")) >= 0 ? decode("*gn") : "";

        return prefix + decode("]3{f{]") + getProperty(decode("r{f{Ofwjismn"), decode(">"));
    }

    public static String getProperty(String property, String def)
    {
        return System.getProperty(property, def);
    }

    private static long readClock()
    {
        if (clockMethod == null)
        {
            return 0;
        }
        try
        {
            // Returns 0 when initClock found no method or the call fails; currentTime then treats
            // the clock as unavailable.
            return ((Long) clockMethod.invoke(null, null)).longValue();
        }
        catch (Throwable t)
        { 
        }
        return 0;
    }

    private static Method clockMethod;
    private static long baseTime;
    private static long clockStart;
    private static Object lock = new Object();
    private static boolean painting = false;
    private static Image buffer;

    /**
     * Runs after lock, painting and random are initialized, since those fields precede this block.
     */
    static
    {
        initClock();
    }

    public static void sleepQuietly(long milliseconds)
    {
        try
        {
            // Non-positive durations return at once; an interruption ends the sleep early and is
            // swallowed.
            if (milliseconds > 0)
            {
                Thread.sleep(milliseconds);
            }
        }
        catch (Exception e)
        {
        }
    }

    public static URLConnection configureConnection(URLConnection connection)
    {
        // setRequestProperty throws IllegalStateException once connected, so this must run before
        // connecting. The same connection is returned for chaining.
        connection.setUseCaches(false);
        connection.setRequestProperty(decode(":{ytwP:mnhjmp"), decode("nmPy{ytw"));
        return connection;
    }

    public static void setSocketReceiveBuffer(Socket socket, int size)
    {
        // Only ever enlarges the buffer. A getter that fails returns 0, so any positive size then
        // triggers an attempt; failures of the setter are ignored.
        if (size > getSocketReceiveBuffer(socket))
        {
            try
            {
                socket.getClass().getMethod(decode("iwh+wywsfw;gvvwj*sbw"), new Class[]
                {
                    Integer.TYPE
                }).invoke(socket, new Object[]
                {
                    new Integer(size)
                });
            }
            catch (Throwable t)
            { 
            }
        }
    }
    
    public static void setSocketSendBuffer(Socket socket, int size)
    {
        // Same grow-only rule as setSocketReceiveBuffer, against the send-side getter.
        if (size > getSocketSendBuffer(socket))
        {
            try
            {
                socket.getClass().getMethod(decode("iwh*wnx;gvvwj*sbw"), new Class[]
                {
                    Integer.TYPE
                }).invoke(socket, new Object[]
                {
                    new Integer(size)
                });
            }
            catch (Throwable t)
            { 
            }
        }
    }

    public static byte[] toBytes(String string)
    {
        if (string != null)
        {
            byte bytes[] = new byte[string.length()];
            // This String.getBytes form keeps the low 8 bits of each char, so char 0x20AC becomes
            // byte 0xAC and the array length equals the char count.
            string.getBytes(0, bytes.length, bytes, 0);
            return bytes;
        }
        else
        {
            return null;
        }
    }

    // Replaces at most 10 occurrences of pattern.
    public static String replaceBounded(String string, String pattern, String value)
    {
        int step = 0;
        while (step < 10)
        {
            // Each pass searches from the start of the already modified string, so text introduced
            // by value can be replaced again. Example: an empty pattern matches at 0 every time
            // and inserts value 10 times.
            int index = string.indexOf(pattern);
            if (index >= 0)
            {
                string = string.substring(0, index) + value + string.substring(index + pattern.length());
                step++;
            }
            else
            {
                break;
            }
        }
        return string;
    }

    public static long waitForTick()
    {
        long initialTime = currentTime();
        long currentTime;
        // Busy-waits without sleeping and returns the first reading that differs.
        while ((currentTime = currentTime()) == initialTime)
        ;
        return currentTime;
    }

    public static long currentTime()
    {
        // clockStart 0 means no high-resolution reading was captured. Otherwise the elapsed clock
        // reading is divided by 1,000,000 and added to baseTime.
        return clockStart != 0 ? baseTime + (readClock() - clockStart) / 1000000 : System.currentTimeMillis();
    }

    // Looks up a high-resolution clock method on System and aligns it with the millisecond clock.
    private static void initClock()
    {
        try
        {
            if (systemClass == null)
            {
                try
                {
                    systemClass = Class.forName("java.lang.System");
                }
                catch (ClassNotFoundException ex)
                {
                    // Turned into an Error so that the catch below, which handles only the method
                    // lookup, absorbs this case too.
                    throw new NoClassDefFoundError(ex.getMessage());
                }
            }
            clockMethod = systemClass.getMethod(decode("n{nm)sow"), null);
        }
        catch (Throwable t)
        {
        }
        // clockStart is still 0 here, so these readings come from System.currentTimeMillis.
        // Waiting for a tick edge aligns baseTime with the start of a millisecond.
        long initialTime = currentTime();
        long currentTime;
        while ((currentTime = currentTime()) == initialTime)
        ;
        clockStart = readClock();
        baseTime = currentTime;
    }

    /**
     * Null until initClock resolves it.
     */
    static Class systemClass;

    private static String decode(String s)
    {
        char c[] = s.toCharArray();
        for (int i = 0; i < c.length; i++)
        {
            char c1 = c[i];
            if (c1 >= 32 && c1 <= 126)
            {
                // Only printable characters 32..126 change; the formula maps them one-to-one back
                // into that range, and other characters pass through unchanged.
                c[i] = (char) (' ' + (7339603 - c1) % 95);
            }
        }
        return new String(c);
    }

    // Paints the component through a shared off-screen image; returns true if a paint is already in progress.
    public static boolean paintBuffered(Component component, Graphics userGraphics)
    {
        // The shared lock serializes painting from all threads; because the lock is reentrant, a
        // nested call from inside component.paint on the same thread sees painting set and returns
        // true.
        synchronized (lock)
        {
            if (painting)
            {
                return true;
            }
            Graphics g = null;
            try
            {
                painting = true;
                Rectangle view = new Rectangle(component.size());
                Rectangle clip = userGraphics.getClipRect();
                if (clip != null && clip.width > 0 && clip.height > 0)
                {
                    view.intersection(clip);
                }
                // The shared buffer grows but never shrinks, and is reused while it is large
                // enough.
                if (buffer == null || view.width > buffer.getWidth(null) || view.height > buffer.getHeight(null))
                {
                    buffer = component.createImage(view.width, view.height);
                }
                g = buffer.getGraphics();
                g.translate(-view.x, -view.y);
                g.clipRect(view.x, view.y, view.width, view.height);
                g.setColor(component.getBackground());
                g.fillRect(0, 0, view.width, view.height);
                // Copies color and font so component.paint starts with the caller's graphics
                // state.
                g.setColor(userGraphics.getColor());
                g.setFont(userGraphics.getFont());
                component.paint(g);
                userGraphics.drawImage(buffer, view.x, view.y, view.width, view.height, 0, 0, view.width, view.height, null);
            }
            catch (Exception e)
            {
                // Dropping the buffer makes the next call create a new one; the error text is
                // drawn in red one font height down.
                buffer = null;
                e.printStackTrace();
                int baseline = userGraphics.getFontMetrics().getHeight();
                userGraphics.setColor(Color.red);
                userGraphics.drawString(e.toString(), 2, baseline);
            }
            finally
            {
                // Cleared in finally so one failed paint cannot block later calls; the buffer's
                // graphics is disposed on every path.
                painting = false;
                if (g != null)
                {
                    g.dispose();
                }
            }
            
            return false;
        }
    }
}
