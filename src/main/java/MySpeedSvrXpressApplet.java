/*
 * Runs a network speed-test applet. On first paint or init it loads a splash image and key=value
 * settings, compares the page and code hosts, checks an expiry time, and shows a start button.
 * Pressing the button starts a worker thread that runs a SpeedTestRunner with this applet as its
 * host. Each repaint reads the runner's stage, speeds, progress and quality and draws them over
 * the splash image. Paint also rebuilds a table of clickable rectangles, which mouseMove and
 * mouseDown use to change the cursor, open web links or compose a mailto report. Embedded strings
 * are stored scrambled and turned back into text by decodeText when used.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

//-----------------------------------------------------------------------------------------------------------------------------

public class MySpeedSvrXpressApplet
   extends Applet
   implements Runnable, SpeedTestRunner.Host
{
   /**
    * State of the test as paint sees it: STATE_START shows the start screen, and run moves it to
    * STATE_RUNNING before the test and to STATE_DONE after it.
    */
   private static final int STATE_START    = 1;
   private static final int STATE_RUNNING  = 2;
   private static final int STATE_DONE     = 3;

   /**
    * Decoded once when the class loads; paint appends it to a short prefix in the bottom-right
    * corner.
    */
   private static final String VERSION = decodeText("Y\\Z&");

   /**
    * Guards initUi so setup, the settings read and button placement happen once, even though paint
    * calls initUi on every repaint.
    */
   private boolean    initialized = false;
   private Hashtable  settings;
   /**
    * Once set, paint shows only this text instead of the start screen or results, and initUi never
    * adds the start button.
    */
   private String     errorMessage;
   private int        state = STATE_START;
   private Image      splashImage;
   private Button     startButton = new Button();
   /**
    * areaLinks maps rectangles to link targets from the last finished paint and is what findLink
    * searches; pendingLinks collects the rectangles of the paint in progress. Rectangle keys
    * compare by value, so a rectangle added twice keeps only the later link.
    */
   private Hashtable  areaLinks = new Hashtable(), pendingLinks;
   /**
    * Thread running run(); restartTest replaces it on each press of the start button.
    */
   private Thread     worker;
   /**
    * Created anew by each run and read by paint and sendReport, which treat null as no test yet.
    */
   private SpeedTestRunner testRunner;
   /**
    * Last message passed to log, returned by getStatusText.
    */
   private String     statusText;
   /**
    * Set false when a run begins and true once runTest returns; reported by isFinished.
    */
   private boolean    finished;

   //--------------------------------------------------------------------------------------------------------------------------

   private Image loadImageResource(String resource)
   {
      // A read failure gives null data and so a null image, and paint then skips the splash, the
      // version text and both area links.
      byte[] data = readResource(resource);
      Image image = data == null ? null : getToolkit().createImage(data);

      if (image != null)
      {          // wait for image to load...
         // The toolkit decodes images asynchronously; waiting on the tracker makes the first
         // drawImage paint the image complete. An interruption or error is ignored and the image
         // is returned as it is.
         MediaTracker tracker = new MediaTracker(this);
         tracker.addImage(image, 1);
         try
         {
            tracker.waitForAll();
         }
         catch (Exception e)
         {
         }
      }
      return image;
   }

   //--------------------------------------------------------------------------------------------------------------------------

   public void init()
   {
      // Paint also calls initUi; the method is synchronized and runs its body only once.
      initUi();
   }

   //-------------------------------------------------------------------------------------------------------------------------

   private byte[] readResource(String resource)
   {
      // Any exception while reading, including the one raised when the resource is not found,
      // makes the method return null; the finally block swallows a failure to close as well.
      DataInputStream is = null;
      byte[] buffer = new byte[65535];
      int pos = 0;

      try
      {
         is = new DataInputStream(getClass().getResourceAsStream(resource));
         while (true)
         {         // grow the buffer until the available bytes fit
            // Reads to the end of the stream. Doubles the buffer from 65535 bytes until everything
            // available fits, and whenever it is full. The result is trimmed to the bytes actually read.
            while (buffer.length-pos < is.available() || pos == buffer.length)
               buffer = copyBytes(buffer, buffer.length * 2);
            // A read may return fewer bytes than asked for, so the loop continues until read
            // returns -1 at the end of the stream.
            int actual = is.read(buffer, pos, buffer.length-pos);
            if (actual == -1)
               break;
            pos += actual;
         }
         // Example: a 70000-byte resource grows the buffer to 131070 bytes and comes back as
         // exactly 70000 bytes.
         return copyBytes(buffer, pos);
      }
      catch (Exception e)
      {
         return null;
      }
      finally
      {
         try
         {
            is.close();
         }
         catch (Exception e) {}
      }
   }

   //-------------------------------------------------------------------------------------------------------------------------

   private static byte[] copyBytes(byte[] bytes, int newSize)
   {
      // Copies the shorter of the two lengths, so a larger size pads with zeros and a smaller one
      // truncates.
      byte[] dest = new byte[newSize];

      System.arraycopy(bytes, 0, dest, 0, Math.min(bytes.length, newSize));
      return dest;
   }

   //-------------------------------------------------------------------------------------------------------------------------

   private synchronized void initUi()
   {
      if (!initialized)
      {
         initialized = true;
         // With no layout manager the start button stays wherever setLocation puts it; paint moves
         // it on each start-screen repaint.
         setLayout(null);
         splashImage = loadImageResource( decodeText("()'~#wzt{&\\ y#") );

         URL baseURL = getDocumentBase();
         URL codeURL = getCodeBase();
         // Hosts are compared case-insensitively, and the check is skipped if either URL is null.
         if (baseURL != null && codeURL != null && !baseURL.getHost().toLowerCase().equals(codeURL.getHost().toLowerCase()))
         {         // page and applet come from different hosts
            errorMessage = decodeText("7zwwp^ju\"!vj)yy}%uj'){{zuj(%j'z&%()v%&\\j6\"!vjw%vuw!'u!z{j&z%vj{zuj%q!vuj!{ju\"%j$t}}js%wv!z{jz$j=p7y%%&j7%ws%w\\");
         }
         // Settings are read only when the host check passed; otherwise settings stays null.
         if (errorMessage == null)
         {
            DataInputStream is = null;
            Hashtable settings = new Hashtable();

            try
            {
               // The settings file is looked up relative to the page URL, not the applet's code
               // base.
               URL iniURL = new URL(baseURL, "myspeed.ini");
               is = new DataInputStream( iniURL.openStream() );
               String line;
               while ((line = is.readLine()) != null)
               {
                  line = line.trim();
                  // Lines are trimmed first, so indented comment lines are skipped too. Lines
                  // without '=' or starting with '=' are ignored, values are split at the first
                  // '=' so they may contain more of them, and a later duplicate key replaces the
                  // earlier value.
                  if (!line.startsWith("#"))
                  {
                     int pos = line.indexOf("=");
                     if (pos > 0)
                        settings.put(line.substring(0, pos).trim(), line.substring(pos+1).trim());
                  }
               }
               // The table is assigned only after the whole file is read, so a failure partway
               // through leaves an empty table and every lookup falls back to its default.
               this.settings = settings;
            }
            catch (Exception e)
            {
               e.printStackTrace();
               this.settings = new Hashtable();
            }
            finally
            {
               try
               {
                  // Also reached when the URL or stream could not be created; the exception from
                  // closing a null stream is swallowed.
                  is.close();
               }
               catch (Exception e) {}
            }
         }

         // refuse to run after a fixed expiry date
         if (errorMessage == null && System.currentTimeMillis() > new Date( decodeText("Y]@t}]XZYWjYXPZZ") ).getTime())
            errorMessage = decodeText("1ztwj}!'%{v%j\")vj%qy!w%&\\j6zjw%{%r^jy}%)v%js!v!uju\"%jN)j\"w%$M\"uuyP[[rrr\\|pvy%%&\\'z|L=p7y%%&jr%(v!u%N[)L");
         if (errorMessage == null)
         {
            // The button is added only when no error was found, so it never appears on an error
            // page.
            add(startButton);
            startButton.setLabel( localize("start") );

            // Provisional position; paint re-centres the button below the start text.
            startButton.setLocation(50, 50);
            startButton.setSize( startButton.getPreferredSize() );
         }
      }
   }

   //-------------------------------------------------------------------------------------------------------------------------

   private void sendReport()
   {
      // Without a runner, speeds default to 0 and quality to -1, and the lines below print both as
      // "-".
      long tDown = testRunner == null ? 0 : testRunner.getDownloadSpeed();
      long tUp = testRunner == null ? 0 : testRunner.getUploadSpeed();
      int iQuality = testRunner == null ? -1 : testRunner.getServiceQuality();

      String url = getDocumentBase().toExternalForm();
      String mail = decodeText("Dwz|Pj");
      mail += url;
      mail += decodeText("\r\n");
      mail += decodeText("Fzr{}z)&j7y%%&Pj");
      // Uses the same bit-rate conversion as paint: the value is multiplied by 8 and scaled to one
      // truncated decimal.
      mail += (tDown == 0 ? "-" :  (SystemUtils.formatFloat( tDown*8 / 100000 / 10f ) + " " + localize( decodeText("|(yv") )));
      mail += decodeText("\r\n");
      mail += decodeText("5y}z)&j7y%%&Pj");
      mail += (tUp == 0 ? "-" :  (SystemUtils.formatFloat( tUp*8 / 100000 / 10f ) + " " + localize( decodeText("|(yv") )));
      mail += decodeText("\r\n");
      mail += decodeText("9t)}!upjz$j7%ws!'%Pj");
      // A negative quality means none was measured and is printed as "-"; otherwise the number is
      // followed by a decoded suffix.
      mail += (iQuality < 0 ? "-" : iQuality + decodeText("je"));

      // Recipient, subject and body go into a mailto URL; nothing is sent until the user's mail
      // client acts on it.
      sendMail( decodeText("vz|%z{%J'z|y){p\\'z|"), decodeText("=p7y%%&j748j2yw%vvj(pj4!vt)}r)w%j7y%%&j6%vuj8%vt}uv"), mail );
   }

   //-------------------------------------------------------------------------------------------------------------------------

   private void sendMail(String address, String subject, String body)
   {
      try
      {        // let the browser open the mail client
         // Subject and body are percent-encoded, but the address is inserted as it is. Failures to
         // build or show the URL are only printed.
         getAppletContext().showDocument(new URL("mailto:" + address + "?subject=" + urlEncode(subject) + "&body=" + urlEncode(body)));
      }
      catch (Exception e)
      {
         System.out.println("Error: Unable to send email, error=" + e);
      }
   }

   //-------------------------------------------------------------------------------------------------------------------------

   private static String urlEncode(String s)
   {
      // Only ASCII letters and digits pass through unchanged; everything else, spaces and
      // punctuation included, is escaped.
      StringBuffer result = new StringBuffer();
      char[] arr = s.toCharArray();

      for (int i = 0; i < arr.length; i++)
         if (arr[i] < 128 && Character.isLetterOrDigit(arr[i]))
            result.append(arr[i]);
         else
         {        // escape each UTF-8 byte as %XX
            // Example: ' ' (0x20) becomes "%20" and '\n' becomes "000a", which gives "%0a".
            // Non-ASCII characters take one %XX for each of their UTF-8 bytes.
            int count = (Character.isHighSurrogate(arr[i]) && i+1 < arr.length) ? 2 : 1;
            // A high surrogate with a following character is encoded together with it as one code
            // point. Example: 'é' gives the UTF-8 bytes C3 A9 and so "%c3%a9", in lower-case hex.
            byte[] utf8 = new String(arr, i, count).getBytes(StandardCharsets.UTF_8);
            // Skips the low surrogate that was already encoded with its high surrogate.
            i += count-1;
            for (int j = 0; j < utf8.length; j++)
            {
               // Masking with 0xff turns the signed byte into 0..255; padding with "00" and
               // keeping the last two digits keeps one-digit values two wide.
               String hex = "00" + Integer.toHexString(utf8[j] & 0xff);
               result.append("%" + hex.substring(hex.length()-2));
            }
         }
      return result.toString();
   }

   //-------------------------------------------------------------------------------------------------------------------------

   private String localize(String key)
   {
      // A missing key shows on screen wrapped in question marks, e.g. "?start?".
      return getString( key, "?" + key + "?" );
   }

   //-------------------------------------------------------------------------------------------------------------------------

   public String getString(String key, String defaultValue)
   {
      // Returns the default only when the key is absent; a line such as "key=" yields an empty
      // string.
      String valueStr = (String)settings.get(key);
      return valueStr == null ? defaultValue : valueStr;
   }

   //-------------------------------------------------------------------------------------------------------------------------

   public int getInt(String key, int defaultValue)
   {
      try
      {
         // A missing key gives parseInt(null), which throws, so absent, empty and non-numeric
         // values all yield the default.
         return Integer.parseInt( (String)settings.get(key) );
      }
      catch (Exception e)
      {
         return defaultValue;
      }
   }

   //--------------------------------------------------------------------------------------------------------------------------

   public long getLong(String key, long defaultValue)
   {
      try
      {
         // Same fallback as getInt; paint uses it for the per-bar thresholds "bar0" to "bar8".
         return Long.parseLong( (String)settings.get(key) );
      }
      catch (Exception e)
      {
         return defaultValue;
      }
   }

   //-------------------------------------------------------------------------------------------------------------------------

   public void paint(Graphics g)
   {
      // Fixed pixel geometry; wR is used only to place the version text in its bottom-right
      // corner.
      Rectangle wR = new Rectangle(0, 0, 370, 200);
      Rectangle headerR = new Rectangle(19, 11, 156, 23);
      Rectangle contentR = new Rectangle(13, 38, 170, 130);
      Rectangle clickR = new Rectangle(118, 178, 67, 14);
      Rectangle companyLinkR = new Rectangle(5, 182, 102, 14);

      Rectangle[] bars =
      {
         new Rectangle(210, 153, 5, 32),
         new Rectangle(227, 136, 5, 49),
         new Rectangle(244, 119, 5, 66),
         new Rectangle(261, 102, 5, 83),
         new Rectangle(279, 85, 5, 100),
         new Rectangle(296, 68, 5, 117),
         new Rectangle(313, 51, 5, 134),
         new Rectangle(330, 33, 5, 152),
         new Rectangle(347, 16, 5, 169),
      };
      // Bar i is painted white when the download value times 8 is at or below its threshold, which
      // the setting "bar"+i can override. Example: 3,000,000 leaves bars 0 to 6 and whitens bars 7
      // and 8; a zero result whitens all nine.
      long[] barThresholds = new long[] { 0, 40000, 100000, 300000, 500000, 1000000, 2000000, 5000000, 10000000 };

      Font headerFont = new Font("Helvetica", Font.BOLD, 18);
      Font bodyFont = new Font("Helvetica", Font.BOLD, 12);
      Font contentFont = new Font("Helvetica", Font.PLAIN, 10);
      Font descrFont = new Font("Helvetica", Font.PLAIN, 9);
      Color boldColor = new Color(0x111111);
      Color headerColor = new Color(0xff9e00);

      // Makes sure setup has run even if paint comes before init.
      initUi();

      if (splashImage != null)
      {
         g.drawImage(splashImage, 0, 0, null);

         g.setColor(Color.darkGray);
         g.setFont(descrFont);
         FontMetrics fmCopyright = g.getFontMetrics();
         g.drawString(decodeText("sj") + VERSION, wR.width-2-fmCopyright.stringWidth(decodeText("sj") + VERSION), wR.height-fmCopyright.getDescent()-1);

         //-- draw linked areas
         g.setFont(contentFont);
         // These links count for this paint only and become clickable once commitLinks runs at its
         // end.
         addLink( decodeText("\"uuyP[[rrr\\s!vt)}r)w%\\'z|"), companyLinkR );
         addLink( decodeText("\"uuyP[[rrr\\|pvy%%&\\'z|"), headerR);
      }

      if (errorMessage != null)
      {
         drawWrappedText(g, errorMessage, contentR.x, contentR.y, contentR.width);
      }
      else if (state != STATE_START && testRunner != null)
      {
         // Once a run has begun the button stays hidden, because state never returns to
         // STATE_START.
         startButton.hide();

         // Values are read from the runner once per paint, while the worker thread keeps updating
         // them between paints.
         int iStage = testRunner.getStage();
         long tDown = testRunner.getDownloadSpeed();
         long tUp = testRunner.getUploadSpeed();
         int iQuality = testRunner.getServiceQuality();
         int iSpaceBetweenResults = 8;

         for (int i = 0; i < bars.length; i++)
         {            // draw ranges
            g.setColor( Color.white );
            if (tDown*8 <= getLong("bar" + i, barThresholds[i]))
               g.fillRect(bars[i].x, bars[i].y, bars[i].width, bars[i].height);
            g.setColor( Color.black );
         }

         int y = contentR.y;
         // Stages are compared by order, so a later stage still shows earlier results, and each
         // progress bar appears only while its own stage is current.
         if (iStage >= SpeedTestRunner.STAGE_DOWNLOAD)
         {            // draw test result #1
            g.setFont(bodyFont);
            g.setColor(boldColor);
            y += drawCenteredText(g, localize("downloadspeed"), contentR.x, y, contentR.width);

            g.setFont(headerFont);
            g.setColor(headerColor);
            // The value times 8 is divided by 100000 in long arithmetic and then by 10f, keeping
            // one truncated decimal: 1,234,567 gives 9,876,536, then 98, then 9.8.
            y += drawCenteredText(g, SystemUtils.formatFloat( tDown*8 / 100000 / 10f ) + " " + localize("mbps"), contentR.x, y, contentR.width);

            if (iStage == SpeedTestRunner.STAGE_DOWNLOAD)
            {
               g.setColor(Color.gray);
               g.setFont(contentFont);
               String text = localize("progress") + " ";
               FontMetrics fmContent = g.getFontMetrics();
               int iOffset = fmContent.stringWidth(text);
               int iHeight = drawWrappedText(g, text, contentR.x, y, contentR.width);
               // The bar starts 10 pixels right of the label, is centred on half a line height,
               // and is at most 200 pixels wide or whatever content width remains.
               drawBar(g, contentR.x+iOffset+10, y+fmContent.getHeight()/2, Math.min(contentR.width-iOffset-10, 200), testRunner.getProgress());
               y += iHeight;
            }
            y += iSpaceBetweenResults;
         }

         if (iStage >= SpeedTestRunner.STAGE_UPLOAD)
         {            // draw test result #2
            g.setFont(bodyFont);
            g.setColor(boldColor);
            y += drawCenteredText(g, localize("uploadspeed"), contentR.x, y, contentR.width);

            g.setFont(headerFont);
            g.setColor(headerColor);
            y += drawCenteredText(g, SystemUtils.formatFloat( tUp*8 / 100000 / 10f ) + " " + localize("mbps"), contentR.x, y, contentR.width);

            if (iStage == SpeedTestRunner.STAGE_UPLOAD)
            {
               g.setColor(Color.gray);
               g.setFont(contentFont);
               String text = localize("progress") + " ";
               int iOffset = g.getFontMetrics().stringWidth(text);
               int iHeight = drawWrappedText(g, text, contentR.x, y, contentR.width);
               // This bar centres on half the wrapped label's height, which equals half a line
               // when the label fits on one line.
               drawBar(g, contentR.x+iOffset+10, y+iHeight/2, Math.min(contentR.width-iOffset-10, 200), testRunner.getProgress());
               y += iHeight;
            }
            y += iSpaceBetweenResults;
         }

         // Quality is shown only after the test has finished and only when it is not negative.
         if (iStage >= SpeedTestRunner.STAGE_DONE && iQuality >= 0)
         {            // display service quality
            g.setFont(bodyFont);
            g.setColor(boldColor);
            y += drawCenteredText(g, localize("servicequality"), contentR.x, y, contentR.width);

            g.setFont(headerFont);
            g.setColor(headerColor);
            y += drawCenteredText(g, iQuality + " %", contentR.x, y, contentR.width);

            g.setFont(descrFont);
            // The text goes through drawWrappedText, so link markup inside it registers clickable
            // word rectangles. mouseDown compares targets against the same decoded key used here
            // for localization.
            drawWrappedText(g, decodeText("N)j\"w%$M%|)!}w%vt}uvL") + localize( decodeText("%|)!}w%vt}uv") ) + decodeText("N[)L"), clickR.x, clickR.y, clickR.width);
         }
      }
      else
      {
         g.setColor( boldColor );
         g.setFont(bodyFont);
         // The headline and prompt are stacked using the heights drawWrappedText returns; the
         // button goes 10 pixels under them, centred horizontally.
         int y = contentR.y+10;
         y += drawWrappedText(g, localize("startheadline"), contentR.x, y, contentR.width);
         y += 5;
         g.setFont(contentFont);
         y += drawWrappedText(g, localize("pressbuttontostart"), contentR.x, y, contentR.width);
         y += 10;
         startButton.show();
         startButton.setLocation(contentR.x + contentR.width/2 - startButton.getSize().width/2, y);

         g.setColor(Color.gray);
         g.setFont(descrFont);
         FontMetrics fmParagraph2 = g.getFontMetrics();
         // The footer is placed from the bottom of the content area, less the font descent and 3
         // pixels.
         drawWrappedText(g, decodeText("b'ajXZZQj4!vt)}r)w%^jA{'\\"), contentR.x, contentR.y+contentR.height-fmParagraph2.getDescent()-3, contentR.width);
      }

      // Replaces the clickable areas with those registered during this paint, so links of anything
      // no longer drawn disappear.
      commitLinks();
   }

   //-------------------------------------------------------------------------------------------------------------------------

   private void drawBar(Graphics g, int x, int y, int width, int percent)
   {
      Color origColor = g.getColor();
      // The 9-pixel box is centred vertically on y. The fill is inset by 2 pixels and proportional
      // to percent: width 100 at 50 percent fills 48 pixels.
      int height = 9;
      g.drawRect(x, y-height/2, width, height);
      g.setColor(new Color(0x4040ff));
      g.fillRect(x+2, y-height/2+2, (width-4)*percent/100, height-3);
      g.setColor(origColor);
   }

   //-------------------------------------------------------------------------------------------------------------------------

   private int drawCenteredText(Graphics g, String s, int x, int y, int width)
   {
      FontMetrics fMetrics = g.getFontMetrics();
      int widthOfText = fMetrics.stringWidth(s);
      // Text wider than the area starts at x instead of left of it; the method returns one line
      // height so callers can stack lines.
      g.drawString(s, x+Math.max(0, width/2 - widthOfText/2), y+fMetrics.getAscent());
      return fMetrics.getHeight();
   }

   //-------------------------------------------------------------------------------------------------------------------------

   private int drawWrappedText(Graphics g, String s, int x, int y, int width)
   {
      FontMetrics fMetrics;
      int offset = 0;
      int lines = 0;
      Font origFont = g == null ? null : g.getFont();
      Color origColor = g == null ? null : g.getColor();
      String currLink = null;

      // Returns 0 without drawing when there is no Graphics.
      if (g == null)
         return 0;
      fMetrics = g.getFontMetrics();
      int lineHeight = fMetrics.getHeight();
      // Counting starts at one line, so the returned height is at least one line height, even for
      // empty text.
      ++lines;

      // Delimiters come back as tokens: a newline, a markup opener and closer, and a separator
      // dropped at wraps. Every other token is a word, measured and placed left to right.
      StringTokenizer tokenizer = new StringTokenizer(s, decodeText("\njNL"), true);
      while (tokenizer.hasMoreTokens())
      {
         String word = tokenizer.nextToken();
         // A newline token only advances the line counter.
         if (word.equals( decodeText("\n") ))
         {
            ++lines;
            continue;
         }
         else if (word.equals( decodeText("N") ))
         {
            // The token after the opener is the tag key. Tokens up to the closer are attributes,
            // split at their first separator character; pairs with an empty name or an empty value
            // are ignored.
            Hashtable attributes = new Hashtable();
            String key = null;
            String value;
            if (tokenizer.hasMoreTokens())
               key = tokenizer.nextToken();
            while (tokenizer.hasMoreTokens() && !(value = tokenizer.nextToken()).equals( decodeText("L") ))
            {
               int pos = value.indexOf( decodeText("M") );
               if (pos > 0 && pos < value.length()-1)
                  attributes.put(value.substring(0,pos), value.substring(pos+1));
            }

            if (key != null)
            {
               // Four keys are handled: bold on, bold off, link on (blue text, target from the
               // href attribute) and link off (original colour). Bold changes start from the font
               // in use when the method was entered, and unknown keys change nothing.
               if (key.equals( decodeText("(") ))
               {
                  g.setFont(new Font(origFont.getName(), origFont.getStyle() | Font.BOLD, origFont.getSize()));
               }
               else if (key.equals( decodeText("[(") ))
               {
                  g.setFont(new Font(origFont.getName(), origFont.getStyle() & ~Font.BOLD, origFont.getSize()));
               }
               else if (key.equals( decodeText(")") ))
               {
                  g.setColor(Color.blue);

                  currLink = (String)attributes.get("href");
               }
               else if (key.equals( decodeText("[)") ))
               {
                  g.setColor(origColor);

                  currLink = null;
               }
            }
            // Metrics are refreshed after a tag because the font, and so the word widths, may have
            // changed.
            fMetrics = g.getFontMetrics();
         }
         else
         {
            int iWidth = fMetrics.stringWidth(word);
            // A word that would pass the right edge moves to the next line. Words are never split,
            // so a word wider than the whole width still overflows.
            if (offset+iWidth > width)
            {
               ++lines;
               offset = 0;
               // The separator is dropped at a wrap so it does not indent the new line.
               if (word.equals( decodeText("j") ))
               {
                  word = "";
                  iWidth = 0;
               }
            }

            int descent = fMetrics.getDescent();
            // Each word sits on the baseline of its line: y plus lineHeight times the line count,
            // minus the descent.
            if (g != null)
               g.drawString(word, x+offset, y+lineHeight*lines-descent);
            // Words inside a link are underlined one pixel below the baseline and their rectangle
            // is registered for the current paint; empty words get no rectangle.
            if (currLink != null && iWidth > 0)
            {
               g.drawLine(x+offset, y+lineHeight*lines+1-descent, x+offset+iWidth, y+lineHeight*lines+1-descent);
               addLink(currLink, new Rectangle(x+offset, y+lineHeight*lines-fMetrics.getHeight(), iWidth, fMetrics.getHeight()));
            }
            offset += iWidth;
         }
      }

      // The height counts every started line at the line height of the font used on entry, even if
      // a tag later changed the font.
      return lineHeight*lines;
   }

   //-------------------------------------------------------------------------------------------------------------------------

   private void addLink(String link, Rectangle rect)
   {
      // Created on first use; each paint after commitLinks starts a fresh table.
      if (pendingLinks == null)
         pendingLinks = new Hashtable();
      pendingLinks.put(rect, link);
   }

   //-------------------------------------------------------------------------------------------------------------------------

   private void commitLinks()
   {
      // findLink only sees links committed at the end of a paint; the next paint starts a new table.
      areaLinks = pendingLinks == null ? new Hashtable() : pendingLinks;
      pendingLinks = null;
   }

   //-------------------------------------------------------------------------------------------------------------------------

   protected String findLink(int x, int y)
   {
      Rectangle currRect;
      String currLink;
      Rectangle matchingRect = null;
      String matchingLink = null;

      // When rectangles overlap, the smallest one containing the point wins, so a link inside a
      // larger area takes precedence; equal areas leave the choice to Hashtable order.
      for (Enumeration e = areaLinks.keys(); e.hasMoreElements();)
      {
         currRect = (Rectangle)e.nextElement();
         currLink = (String)areaLinks.get(currRect);

         if (currRect.inside(x, y))
            if (matchingRect == null || (matchingRect.width * matchingRect.height) > (currRect.width * currRect.height))
            {
               matchingLink = currLink;
               matchingRect = currRect;
            }
      }
      return matchingLink;
   }

   //-------------------------------------------------------------------------------------------------------------------------

   public boolean action(Event e, Object o)
   {
      // Every action event is reported as handled, including events from other components.
      if (e.target == startButton)
         restartTest();
      return true;
   }

   //-------------------------------------------------------------------------------------------------------------------------

   public boolean mouseDown(Event event, int x, int y)
   {
      String link = findLink(x, y);

      if (link != null)
         if (link.startsWith("http://"))
         {        // open link...
            try
            {
               getAppletContext().showDocument(new URL(link));
            }
            catch (Exception e)
            {
            }
         }
         else if (link.equals( decodeText("%|)!}w%vt}uv") ))
         {        // open email client...
            sendReport();
         }
      return super.mouseDown(event, x, y);
   }

   //-------------------------------------------------------------------------------------------------------------------------

   public boolean mouseMove(Event e, int x, int y)
   {
      String link = findLink(x, y);
      // The cursor follows the committed link table, so new areas react only after the paint that
      // drew them has finished.
      setCursor( new Cursor(link == null ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR) );

      return super.mouseMove(e, x, y);
   }

   //-------------------------------------------------------------------------------------------------------------------------

   public void restartTest()
   {
      // The previous worker is interrupted, then the method sleeps in 250 ms steps for a full five
      // seconds without joining, whether or not the old thread has ended. Button presses reach it
      // through action on the event thread.
      if (worker != null)
      {
         worker.interrupt();
         for (long endt = System.currentTimeMillis()+5000; System.currentTimeMillis() < endt; )
            try
            {
               Thread.sleep(250);
            }
            catch (Exception e) {}
      }
      worker = new Thread(this);
      worker.start();
   }

   //-------------------------------------------------------------------------------------------------------------------------

   public void run()
   {
      // Each run gets a new runner with this applet as host, so paint stops showing the previous
      // run's results as soon as the runner is replaced.
      testRunner = new SpeedTestRunner(this);
      finished = false;

      // collect data
      state = STATE_RUNNING;
      // The repaint after the state change hides the button and begins drawing stages; runTest
      // then blocks this thread until the test completes.
      repaint();
      testRunner.runTest();
      state = STATE_DONE;
      finished = true;
      // The final repaint shows the finished results and the quality.
      repaint();
   }

   //-------------------------------------------------------------------------------------------------------------------------

   public void log(String msg)
   {
      // Keeps only the latest message for getStatusText and prints every message to standard
      // output.
      statusText = msg;
      System.out.println(msg);
   }

   //-------------------------------------------------------------------------------------------------------------------------

   public String getStatusText()
   {
      return statusText;
   }

   //-------------------------------------------------------------------------------------------------------------------------

   public boolean isFinished()
   {
      return finished;
   }

   //-------------------------------------------------------------------------------------------------------------------------

   private static String decodeText(String s)
   {
      // Printable ASCII maps to printable ASCII because the remainder lies in 0..94. Control
      // characters such as newline and carriage return pass through unchanged, and since each
      // character is mapped on its own, a one-character key decodes to the same character as that
      // character inside a longer string.
      char[] arr = s.toCharArray();
      // reverses the substitution applied to printable characters of the embedded strings
      for (int i = 0; i < arr.length; i++)
         if (arr[i] >= ' ' && arr[i] <= '~')
            arr[i] = (char) (' ' + (6571921 - arr[i]) % 95);
      return new String(arr);
   }
}
