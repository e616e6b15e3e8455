/*
 * Applet that draws a network speed-test panel over a background image and drives a
 * SpeedTestRunner on its own thread. The first call to init or paint loads the image and a
 * key=value settings file found beside the page. That settings table supplies every on-screen
 * caption through getText, and also the numeric settings the runner reads back through the Host
 * methods. Pressing the start button launches run(), which blocks in runTest and flips state and
 * repaints around it, while each paint reads the runner's stage, speeds, progress and quality
 * afresh. Link rectangles gathered while drawing are committed once each paint finishes, and the
 * mouse handlers use them for the hand cursor and for clicks that open web links or a mailto with
 * the results.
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

public class SpeedTestApplet extends Applet implements Runnable, SpeedTestRunner.Host {
  /**
   * The three view states: paint shows results only when state is not STATE_START and a runner
   * exists, and shows the start prompt otherwise.
   */
  private static final int STATE_START = 1;
  private static final int STATE_RUNNING = 2;
  private static final int STATE_DONE = 3;
  private static final String VERSION = "1.0d";

  /**
   * Guards initialize so loading, checks and adding the button happen once even though both init
   * and every paint call it.
   */
  private boolean initialized = false;
  /**
   * Null until the settings file is read; on a read failure it becomes an empty table, so every
   * lookup then falls back to its default.
   */
  private Hashtable settings;
  /**
   * When set, paint shows only this text and the start button is never added.
   */
  private String errorMessage;

  private int state = STATE_START;
  private Image background;
  private Button startButton = new Button();
  /**
   * Live link table, mapping screen rectangles to href strings, that linkAt searches; commitLinks
   * replaces it wholesale after each paint.
   */
  private Hashtable links = new Hashtable();
  /**
   * Links collected during the paint in progress; null between paints.
   */
  private Hashtable pendingLinks;

  private Thread testThread;
  private SpeedTestRunner runner;
  private String statusText;
  /**
   * False while a test runs and true once runTest has returned, exposed through isComplete.
   */
  private boolean complete;

  /**
   * Builds the image from bytes read off the class path rather than from a URL, then blocks on a
   * MediaTracker until it is fully decoded so paint can draw it at once; a missing resource yields
   * null and paint then skips the static decoration.
   */
  private Image loadImage(String resource) {
    byte[] imageData = readResource(resource);
    Image image = imageData == null? null : getToolkit().createImage(imageData);
    if (image != null) {
      MediaTracker mediaTracker = new MediaTracker(this);
      mediaTracker.addImage(image, 1);
      try {
        mediaTracker.waitForAll();
      }
      catch (Exception e) {
      }
    }
    return image;
  }

  public void init() {
    initialize();
  }

  private byte[] readResource(String resource) {
    // Reads to the end of the stream. The buffer doubles, e.g. 65535 to 131070, until the reported
    // remainder fits, and whenever it is full.
    byte[] result = new byte[65535];    // Initial buffer size, grown as needed
    int len = 0;
    DataInputStream dis = null;
    try {
      // A missing resource makes the reads below throw, so the catch returns null instead of
      // partial bytes.
      dis = new DataInputStream(getClass().getResourceAsStream(resource));
      while (true) {
        while ((result.length-len) < dis.available() || len == result.length)
          result = copyBytes(result, result.length*2);
        int nread = dis.read(result, len, result.length-len);
        if (nread == -1)
          break;
        len += nread;
      }
    }
    catch (Exception e) {
      return null;
    }
    finally {
      try {
        dis.close();
      }
      catch (Exception e) {
      }
    }
    // Trims the grown buffer to exactly the bytes read.
    return copyBytes(result, len);
  }

  /**
   * Returns a new array of length len holding the first len bytes, padded with zeros if len
   * exceeds the source, so it serves both to grow and to trim.
   */
  private static byte[] copyBytes(byte[] bytes, int len) {
    byte[] subset = new byte[len];
    System.arraycopy(bytes, 0, subset, 0, Math.min(bytes.length, len));
    return subset;
  }

  /**
   * Synchronized and flag-guarded because paint on the AWT thread and init may race to call it.
   */
  private synchronized void initialize() {
    if (!initialized) {
      initialized = true;
      setLayout(null);      // We'll draw everything live
      
      background = loadImage("background.jpg");

      // Should we disable the applet if it's codebased?
      URL documentBase = getDocumentBase();
      URL codeBase = getCodeBase();
      // Host names are compared case-insensitively; when either URL is null the check is skipped.
      if ((documentBase != null) && 
          (codeBase != null) && 
          !documentBase.getHost().toLowerCase().equals(codeBase.getHost().toLowerCase()))
            errorMessage = plain("Sorry, this applet cannot be codebased. This restriction does not exist in the full version of NetGauge Server.");

      // Load up the INI file
      if (errorMessage == null) {
        DataInputStream dis = null;
        Hashtable hashtable = new Hashtable();
        try {
          // The settings file is resolved relative to the page's document base, not the code base.
          URL url = new URL(documentBase, "myspeed.ini");
          dis = new DataInputStream(url.openStream());
          String line;
          while ((line = dis.readLine()) != null) {
            String lc = line.trim();
	      	  // Lines starting with '#' are comments; other lines are split at the first '=', so
	      	  // "a=b=c" stores key "a" with value "b=c", and a later duplicate key overwrites an
	      	  // earlier one.
	      	  if (lc.startsWith("#"))
	  		   continue;
	      	  int pos = lc.indexOf("=");
	      	  // Requiring pos > 0 drops lines with no '=' or with an empty key.
	      	  if (pos > 0)
	      		   hashtable.put(lc.substring(0, pos).trim(), lc.substring(pos+1).trim());
          }
          settings = hashtable;
        }
        catch (Exception e) {
          e.printStackTrace();
          settings = new Hashtable();
        }
        finally {
          try {
            dis.close();
          }
          catch (Exception e) {
          }
        }
      }
        
      // Should we disable the applet if it's expired?
      if ((errorMessage == null) && (System.currentTimeMillis() > new Date(plain("1-Jul-2013 12:00")).getTime()))
        errorMessage = plain("Your license has expired. To renew, please visit the <a href=http://www.netgauge.example>NetGauge website</a>");

      // Add the button
      if (errorMessage == null) {
        add(startButton);
        // The button is placed provisionally here; paint recentres it under the start prompt each
        // time it draws that screen.
        startButton.setLabel(getText("start"));
        startButton.setLocation(50, 50);
        startButton.setSize(startButton.getPreferredSize());
      }
    }
  }

  /**
   * A missing runner reads as zero speeds and quality -1, which the message shows as "-".
   */
  private void emailResults() {
    long downloadSpeed = runner == null? 0 : runner.getDownloadSpeed();
    long uploadSpeed = runner == null? 0 : runner.getUploadSpeed();
    int reliability = runner == null? -1 : runner.getServiceQuality();

    // Build up the message
    String message = "From: "+getDocumentBase().toExternalForm()+"\r\n"+
    "Download Speed: "+(downloadSpeed == 0? "-" : SystemUtils.formatFloat(downloadSpeed*8/100000/10f)+" "+getText("mbps"))+"\r\n"+
    "Upload Speed: "+(uploadSpeed == 0? "-" : SystemUtils.formatFloat(uploadSpeed*8/100000/10f)+" "+getText("mbps"))+"\r\n"+
    "Quality of Service: "+(reliability < 0? "-" : reliability+" %");

    // Try and send the message
    openMailto("someone@company.com", "NetGauge Server by Examplesoft Speed Test Results", message);
  }

  private void openMailto(String address, String subject, String message) {
    try {
      // Subject and body are percent-encoded so the CRLF line breaks survive inside the mailto
      // URL; failures are only printed.
      getAppletContext().showDocument(new URL("mailto:"+address+"?subject="+urlEncode(subject)+"&body="+urlEncode(message)));
    }
    catch (Exception e) {
      // Report the problem and carry on
      System.out.println("Error: Unable to send email, error="+e);
    }
  }

  private static String urlEncode(String text) {
    StringBuffer result = new StringBuffer();
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++)
      if (chars[i] < 128 && Character.isLetterOrDigit(chars[i]))
        result.append(chars[i]);
      else {
        // Any character other than an ASCII letter or digit becomes '%' plus two hex digits for
        // each of its UTF-8 bytes. For example, a space becomes %20 and "\r\n" becomes %0d%0a.
        int count = (Character.isHighSurrogate(chars[i]) && i+1 < chars.length)? 2 : 1;
        // A high surrogate followed by another char is encoded together with it as one code point,
        // and i skips the partner; a high surrogate at the very end is encoded on its own.
        byte[] utf8 = new String(chars, i, count).getBytes(StandardCharsets.UTF_8);
        i += count-1;
        for (int j = 0; j < utf8.length; j++) {
          // Pads to two lowercase hex digits, so byte 0x0a gives "000a", trimmed to "0a".
          String hex = "00"+Integer.toHexString(utf8[j] & 0xff);
          result.append("%"+hex.substring(hex.length()-2));
        }
      }
    return result.toString();
  }

  private String getText(String code) {
    // A missing key shows as the key wrapped in question marks, e.g. "start" becomes "?start?",
    // which makes gaps in the settings file visible on screen.
    return getStringSetting(code, "?"+code+"?");
  }

  public String getStringSetting(String name, String defValue) {
    String value = (String)settings.get(name);
    return value == null? defValue : value;
  }

  public int getIntSetting(String name, int defValue) {
    try {
  	  // A missing key makes parseInt throw just as a non-numeric value does, so both return
  	  // defValue.
  	  return Integer.parseInt((String)settings.get(name));
    }
    catch (Exception e) {
      return defValue;
    }
  }

  public long getLongSetting(String name, long defValue) {
    try {
  	  return Long.parseLong((String)settings.get(name));
    }
    catch (Exception e) {
      return defValue;
    }
  }

  // Regions in setup
  public void paint(Graphics graphics) {
    // Every coordinate below is a fixed pixel position on the background image.
    Rectangle fixedScreen = new Rectangle(0, 0, 370, 200);
    Rectangle titleArea = new Rectangle(19, 11, 156, 23);
    Rectangle resultsArea = new Rectangle(13, 38, 170, 130);
    Rectangle emailResultsArea = new Rectangle(118, 178, 67, 14);
    Rectangle companyLinkArea = new Rectangle(5, 182, 102, 14);
    Rectangle[] bars = {
        // Linear Indicator
        new Rectangle(210, 153, 5, 32),
        new Rectangle(227, 136, 5, 49),
        new Rectangle(244, 119, 5, 66),
        new Rectangle(261, 102, 5, 83),
        new Rectangle(279,  85, 5,100),
        new Rectangle(296,  68, 5,117),
        new Rectangle(313,  51, 5,134),
        new Rectangle(330,  33, 5,152),
        new Rectangle(347,  16, 5,169),
    };
    // Per-bar thresholds, each overridable by setting "bar0" to "bar8"; bar i is covered in white
    // when downloadSpeed*8 is at or below its threshold.
    long[] barMax = {
        0, 
        40000,
        100000,
        300000,
        500000,
        1000000,
        2000000,
        5000000,
        10000000,
        };
    Font titleFont = new Font("Helvetica", Font.BOLD, 18);
    Font captionFont = new Font("Helvetica", Font.BOLD, 12);
    Font fieldFont = new Font("Helvetica", Font.PLAIN, 10);
    Font copyrightFont = new Font("Helvetica", Font.PLAIN, 9);
    Color nearBlack = new Color(0x111111);
    Color darkOrange = new Color(0xff9e00);

    // Get all of our settings
    initialize();
    
    // Draw everything
    if (background != null) {
      // Draw our static text
      graphics.drawImage(background, 0, 0, null);
      graphics.setColor(Color.darkGray);
      graphics.setFont(copyrightFont);
      FontMetrics fontMetrics = graphics.getFontMetrics();
      graphics.drawString("v "+VERSION, fixedScreen.width-2-fontMetrics.stringWidth("v "+VERSION), fixedScreen.height-fontMetrics.getDescent()-1);
      graphics.setFont(fieldFont);
      // Only registered when the background exists; commitLinks at the end makes these the live
      // links.
      addLink("http://www.examplesoft.example", companyLinkArea);
      addLink("http://www.netgauge.example", titleArea);
    }
    if (errorMessage != null)
      drawWrappedText(graphics, errorMessage, resultsArea.x, resultsArea.y, resultsArea.width);
    else if ((state != STATE_START) && (runner != null)) {
      // Hide the start button
      startButton.hide();
      // Draw graphics representing the speed
      int testState = runner.getStage();
      long downloadSpeed = runner.getDownloadSpeed();
      long uploadSpeed = runner.getUploadSpeed();
      int reliability = runner.getServiceQuality();
      int y = resultsArea.y;
      int ySpacing = 8;

      // Draw the bars
      for (int i = 0; i < bars.length; i++) {
        graphics.setColor(Color.white);
        // Example: downloadSpeed*8 of 3,000,000 exceeds thresholds 0 through 2,000,000, so bars 0
        // to 6 keep the background, while bars 7 and 8 (5,000,000 and 10,000,000) are painted
        // over.
        if (downloadSpeed*8 <= getLongSetting("bar"+i, barMax[i]))
          graphics.fillRect(bars[i].x, bars[i].y, bars[i].width, bars[i].height);
        graphics.setColor(Color.black);
      }

      // Download speed
      if (testState >= SpeedTestRunner.STAGE_DOWNLOAD) {
        graphics.setFont(captionFont);
        graphics.setColor(nearBlack);
        y += drawCenteredLine(graphics, getText("downloadspeed"), resultsArea.x, y, resultsArea.width);
        graphics.setFont(titleFont);
        graphics.setColor(darkOrange);
        y += drawCenteredLine(graphics, SystemUtils.formatFloat(downloadSpeed*8/100000/10f)+" "+getText("mbps"), resultsArea.x, y, resultsArea.width);
        // Draw a progress bar
        if (testState == SpeedTestRunner.STAGE_DOWNLOAD) {
          graphics.setColor(Color.gray);
          graphics.setFont(fieldFont);
          String progress = getText("progress")+" ";
          FontMetrics metrics = graphics.getFontMetrics();
          int tw = metrics.stringWidth(progress);
          int h = drawWrappedText(graphics, progress, resultsArea.x, y, resultsArea.width);
          // The bar starts 10 pixels past the label and is capped at 200 pixels wide, vertically
          // centred on the label's line.
          drawProgressBar(graphics, resultsArea.x+tw+10, y+metrics.getHeight()/2, Math.min(resultsArea.width-tw-10, 200), runner.getProgress());
          y += h;
        }
        // Add a little space
        y += ySpacing;
      }

      // Draw upload speed
      if (testState >= SpeedTestRunner.STAGE_UPLOAD) {
        graphics.setFont(captionFont);
        graphics.setColor(nearBlack);
        y += drawCenteredLine(graphics, getText("uploadspeed"), resultsArea.x, y, resultsArea.width);
        graphics.setFont(titleFont);
        graphics.setColor(darkOrange);
        y += drawCenteredLine(graphics, SystemUtils.formatFloat(uploadSpeed*8/100000/10f)+" "+getText("mbps"), resultsArea.x, y, resultsArea.width);
        // Draw a progress bar
        if (testState == SpeedTestRunner.STAGE_UPLOAD) {
          graphics.setColor(Color.gray);
          graphics.setFont(fieldFont);
          String progress = getText("progress")+" ";
          int tw = graphics.getFontMetrics().stringWidth(progress);
          int h = drawWrappedText(graphics, progress, resultsArea.x, y, resultsArea.width);
          drawProgressBar(graphics, resultsArea.x+tw+10, y+h/2, Math.min(resultsArea.width-tw-10, 200), runner.getProgress());
          y += h;
        }
        // Add a little space
        y += ySpacing;
      }

      // Draw quality of service
      if ((testState >= SpeedTestRunner.STAGE_DONE) && (reliability >= 0)) {
        // Draw the caption
        graphics.setFont(captionFont);
        graphics.setColor(nearBlack);
        y += drawCenteredLine(graphics, getText("servicequality"), resultsArea.x, y, resultsArea.width);
        graphics.setFont(titleFont);
        graphics.setColor(darkOrange);
        y += drawCenteredLine(graphics, reliability+" %", resultsArea.x, y, resultsArea.width);

        // Draw the send email link
        graphics.setFont(copyrightFont);
        // The email link is drawn through drawWrappedText so its tag registers an "emailresults"
        // region that mouseDown recognises.
        drawWrappedText(graphics, "<a href=emailresults>"+getText("emailresults")+"</a>", emailResultsArea.x, emailResultsArea.y, emailResultsArea.width);
      }}
    else {
      // Draw the start prompt
      graphics.setColor(nearBlack);
      graphics.setFont(captionFont);
      int y = resultsArea.y+10;
      y += drawWrappedText(graphics, getText("startheadline"), resultsArea.x, y, resultsArea.width);
      y += 5;
      graphics.setFont(fieldFont);
      y += drawWrappedText(graphics, getText("pressbuttontostart"), resultsArea.x, y, resultsArea.width);
      y += 10;

      // Show the start button
      startButton.show();
      // Recentred on every paint because the prompt's wrapped height decides the button's vertical
      // position.
      startButton.setLocation(resultsArea.x+resultsArea.width/2-startButton.getSize().width/2, y);
    
      // Draw the copyright
      graphics.setColor(Color.gray);
      graphics.setFont(copyrightFont);
      FontMetrics fontMetrics = graphics.getFontMetrics();
      drawWrappedText(graphics, "(c) 2009 Examplesoft, Inc.", resultsArea.x, resultsArea.y+resultsArea.height-fontMetrics.getDescent()-3, resultsArea.width);
    }

    // Actually commit the links
    commitLinks();
  }

  /**
   * Draws a 9-pixel-high outline centred on y and fills it inset by 2 pixels; for example w=100
   * and percent=50 fills (96*50)/100 = 48 pixels.
   */
  private void drawProgressBar(Graphics graphics, int x, int y, int w, int percent) {
    Color oldColor = graphics.getColor();
    int h = 9;
    graphics.drawRect(x, y-h/2, w, h);
    graphics.setColor(new Color(0x4040ff));
    graphics.fillRect(x+2, y-h/2+2, ((w-4)*percent)/100, h-3);
    graphics.setColor(oldColor);
  }

  /**
   * Centres by half-widths, clamped so text wider than w starts at x; e.g. w=170 and 100-pixel
   * text starts at x+35. Returns the font's line height so callers can stack lines.
   */
  private int drawCenteredLine(Graphics graphics, String text, int x, int y, int w) {
    FontMetrics fontMetrics = graphics.getFontMetrics();
    int textWidth = fontMetrics.stringWidth(text);
    graphics.drawString(text, x+Math.max(0, w/2-textWidth/2), y+fontMetrics.getAscent());
    return fontMetrics.getHeight();
  }

  /**
   * Draws word-wrapped text with minimal markup: "\n" breaks a line, <b> and </b> toggle bold
   * relative to the entry font, and <a href=...> colours words blue, underlines them and registers
   * each as a link until </a>. Returns the height used, h times the line count, or 0 with no
   * Graphics.
   */
  private int drawWrappedText(Graphics graphics, String text, int x, int y, int w) {
    int linePos = 0;
    Font oldFont = (graphics == null)? null : graphics.getFont();
    Color oldColor = (graphics == null)? null : graphics.getColor();
    String href = null;
    if (graphics != null) {
      FontMetrics fontMetrics = graphics.getFontMetrics();
      int h = fontMetrics.getHeight();
      int lines = 1;
      // Returning delimiters as tokens keeps spaces as their own words, so they are measured and
      // can wrap like words.
      StringTokenizer st = new StringTokenizer(text, "\n <>", true);
      while (st.hasMoreTokens()) {
        String word = st.nextToken();
        // Test for a new line
        if (word.equals("\n")) {
          // Create a new line
          lines++;
        }
        // See if we have a command
        else if (word.equals("<")) {
          // Create a hashtable of arguments
          Hashtable arguments = new Hashtable();
          String command = null;
          if (st.hasMoreTokens())
            command = st.nextToken();
          // Read in the rest of the command
          while (st.hasMoreTokens()) {
            String argument = st.nextToken();
            if (argument.equals(">"))
              break;
            int pos = argument.indexOf("=");
            // Arguments need a non-empty name and value around '='; the space tokens between
            // arguments fail this test and are skipped.
            if ((pos > 0) && (pos < argument.length()-1))
              arguments.put(argument.substring(0, pos), argument.substring(pos+1));
          }
          // Start of bold?
          if ((command != null) && command.equals("b")) {
            graphics.setFont(new Font(oldFont.getName(), oldFont.getStyle() | Font.BOLD, oldFont.getSize()));
          }
          // End of bold?
          else if ((command != null) && command.equals("/b")) {
            graphics.setFont(new Font(oldFont.getName(), oldFont.getStyle() & ~Font.BOLD, oldFont.getSize()));
          }
          // Start of reference?
          else if ((command != null) && command.equals("a")) {
            graphics.setColor(Color.blue);
            href = (String)arguments.get("href");
          }
          // End of reference?
          else if ((command != null) && command.equals("/a")) {
            graphics.setColor(oldColor);
            href = null;
          }
          // Re-read because a bold tag may have changed the font and hence the word widths.
          fontMetrics = graphics.getFontMetrics();
        }
        // This must be a word
        else {
          // Wrap to the next line when the word does not fit
          int wordWidth = fontMetrics.stringWidth(word);
          if ((linePos+wordWidth > w)) {
            lines++;
            linePos = 0;
            // Skip spaces that start lines
            if (word.equals(" ")) {
              word = "";
              wordWidth = 0;
            }
          }
          int descent = fontMetrics.getDescent();
          // The baseline uses the line height taken at entry, not that of the current font, so
          // every line keeps the same spacing.
          graphics.drawString(word, x+linePos, y+h*lines-descent);
          if (href != null) {
            // Zero-width words, such as a space dropped at a wrap, get no underline and no link
            // region.
            if (wordWidth > 0) {
              graphics.drawLine(x+linePos, y+h*lines+1-descent, x+linePos+wordWidth, y+h*lines+1-descent);
              addLink(href, new Rectangle(x+linePos, y+h*lines-fontMetrics.getHeight(), wordWidth, fontMetrics.getHeight()));
            }
          }
          linePos += wordWidth;
        }
      }
      return h*lines;
    }
    return 0;
  }

  /**
   * Keyed by rectangle, so a region added twice keeps the last href.
   */
  private void addLink(String href, Rectangle region) {
    // Keep a list of the links that are encountered, we'll commit them to the actual link table
    // only after the complete screen is drawn
    if (pendingLinks == null)
      pendingLinks = new Hashtable();
    pendingLinks.put(region, href);
  }

  /**
   * Committing only after a whole paint means clicks always match the screen last drawn, and links
   * from an earlier screen disappear.
   */
  private void commitLinks() {
    // We're committing the page and we want to show the correct set of links, so the pending links become the
    // actual links table, and the next paint starts a new one
    links = (pendingLinks == null)? new Hashtable() : pendingLinks;
    pendingLinks = null;
  }

  /**
   * When regions overlap, the one with the smallest area wins, so a small link inside a larger one
   * stays clickable; among equal areas the first enumerated is kept.
   */
  protected String linkAt(int x, int y) {
    Enumeration en = links.keys();
    Rectangle bestRegion = null;
    String bestLink = null;
    while (en.hasMoreElements()) {
      Rectangle key = (Rectangle)en.nextElement();
      String value = (String)links.get(key);
      if (key.inside(x, y)) {
        if ((bestRegion == null) || (bestRegion.width*bestRegion.height > key.width*key.height)) {
          bestRegion = key;
          bestLink = value;
        }
      }
    }
    return bestLink;
  }

  /**
   * Returns true for every action event, marking it handled whatever its source.
   */
  public boolean action(Event event, Object object) {
    // Did we press the button?
    if (event.target == startButton)
      startTest();
    return true;
  }

  public boolean mouseDown(Event event, int x, int y) {
    // See if we've clicked on a link
    String link = linkAt(x, y);
    if (link != null) {
      if (link.startsWith("http://")) {
        try {
          getAppletContext().showDocument(new URL(link));
        }
        catch (Exception e) {
          // Ignore exceptions
        }
      }
      else if (link.equals("emailresults"))
        emailResults();
    }
    return super.mouseDown(event, x, y);
  }

  public boolean mouseMove(Event event, int x, int y) {
    // See if we're on top of a link
    setCursor(new Cursor((linkAt(x, y) == null)? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
    return super.mouseMove(event, x, y);
  }

  // Called from the applet to start testing
  public void startTest() {
    // A running test is interrupted and then a fixed five seconds always pass, in 250 ms sleeps,
    // before the new thread starts, whether or not the old one has stopped.
    if (testThread != null) {
      testThread.interrupt();
      long stopTime = System.currentTimeMillis()+5000;
      while (System.currentTimeMillis() < stopTime)
        try {
          Thread.sleep(250);
        }
        catch (Exception e) {
        }
    }
    testThread = new Thread(this);
    testThread.start();
  }

  /**
   * Runs on the test thread: runTest blocks until the test ends, so state becomes STATE_DONE and
   * complete becomes true only after it returns, each change followed by a repaint.
   */
  public void run() {
    runner = new SpeedTestRunner(this);
    complete = false;
    state = STATE_RUNNING;
    repaint();
    runner.runTest();
    state = STATE_DONE;
    complete = true;
    repaint();
  }

  /**
   * Host callback: keeps the latest message for getStatusText and echoes it to standard output.
   */
  public void log(String message) {
    statusText = message;
    System.out.println(message);
  }

  public String getStatusText() {
    return statusText;
  }

  public boolean isComplete() {
    return complete;
  }

  /**
   * Returns its argument unchanged.
   */
  private static String plain(String text) {
    return text;
  }

}
