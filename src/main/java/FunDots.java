/*
 * Runs a connect-the-dots puzzle as an applet: the player drags from one dot to another, and a
 * release on the far end of a listed line counts that line as found. init reads a line-oriented
 * data file with colours, image names, board and button layout, timer, win/lose messages and URLs,
 * dot coordinates and line endpoints, then scales the dots onto the board and places the New, Show
 * and Hint buttons. start launches a thread whose run method loads the images once through a
 * MediaTracker. It then loops, painting each frame, updating the elapsed-time text, enforcing the
 * time limit and following the win or lose URL. The mouse handlers share the drag fields,
 * pressedDot and hoverDot, and paint composes every frame in an offscreen buffer used by both the
 * animation and AWT threads.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class FunDots extends Applet implements Runnable {

    // Graphic elements
    Image backgroundImage    = null;           // Board background image
    Image ballImage          = null;           // Image for balls
    Image overlayImage       = null;           // Image for foreground overlay
    int ballWidth           = 0;              // Width of the ball image
    int ballHeight          = 0;              // Height of the ball image
    /**
     * Half the ball size serves two purposes: it centres the ball image on a dot in paint, and it
     * is the hit box half-extent that mouseDown and mouseDrag use to find the dot under the
     * cursor.
     */
    int ballHalfWidth       = 0;              // Modifier for drawing ball at center of target area
    int ballHalfHeight      = 0;              // Modifier for drawing ball at center of target area

    // Speed and appearance
    Thread  animThread     = null;            // The animation thread.
    /**
     * Taken from size() in init; it sizes the offscreen buffer, the background fill and tiling,
     * and the preferred size.
     */
    int appWidth = 0;
    int appHeight = 0;
    /**
     * The loop in run sleeps this long between frames, and the timer text is only refreshed after
     * each sleep.
     */
    int     frameDelay      = 100;            // Milliseconds delay per animation frame.
    Color   bgColor;

    /**
     * Created in init and re-created by paint if bufferGraphics is still null.
     */
    Image    bufferImage      = null;              // Offscreen image buffer.
    Graphics bufferGraphics   = null;              // Offscreen graphics buffer.
    boolean  hovering         = false;             // True when mouse is over the applet
    /**
     * Set each frame by run; while above zero, paint shows only the nag screen and mouseDown opens
     * the registration page.
     */
    int      nagCountdown     = 0;                 // Seconds remaining on the registration nag screen.

    // Configuration
    MediaTracker mediaTracker;                      // Image tracker
    /**
     * Only the value 1 turns the loading messages on.
     */
    int showLoading = 1;                            // 1: Show loading messages.
    /**
     * paint draws nothing until run has finished loading the images and set this.
     */
    boolean resourcesLoaded = false;
    String dataFile = "";                           // The name of the data file to read
    String backgroundFile = "";                     // The background image for the game.
    String ballFile = "";                           // Image to represent the ball.
    String overlayFile = "";                        // Image for foreground overlay, or "none".

    /**
     * The board rectangle; init scales the dots into it, leaving a 20-pixel margin on each side.
     */
    int boardWidth = 0;
    int boardHeight = 0;
    int boardX = 0;
    int boardY = 0;
    Color frameColor = Color.yellow;                // Frame around game area.
    Color lineColor = Color.red;                    // Color of lines drawn on playing area
    int overlayX = 0;                               // Position of foreground overlay
    int overlayY = 0;

    Button newButton = new Button("New");
    Button showButton = new Button("Show");
    Button hintButton = new Button("Hint");
    int newButtonX = 30;
    int newButtonY = 100;
    int showButtonX = 60;
    int showButtonY = 50;
    int hintButtonX = 90;
    int hintButtonY = 100;
    int newButtonWidth = 60;
    int newButtonHeight = 25;
    int showButtonWidth = 60;
    int showButtonHeight = 25;
    int hintButtonWidth = 60;
    int hintButtonHeight = 25;
    /**
     * -1 means no drag in progress; paint draws the rubber-band line only when all four drag
     * coordinates are above -1.
     */
    int dragStartX = -1;
    int dragStartY = -1;
    int dragEndX = -1;
    int dragEndY = -1;
    /**
     * Index of the dot under the last mouse press, or -1 if the press missed every dot.
     */
    int pressedDot = -1;
    /**
     * Index of the dot under the cursor at the last drag event, or -1.
     */
    int hoverDot = -1;
    /**
     * Read in minutes from the data file and stored here in seconds.
     */
    long timeLimit = -1;                              // Time to allow in seconds
    String timerText = "00:00:00";
    Color timerColor;
    int timerX = 0;
    int timerY = 0;
    /**
     * Zero means the timer is stopped; run only updates the timer text and checks the limit while
     * this is positive.
     */
    long startTime = 0;
    long currentTime = 0;
    long elapsedSeconds = 0;
    int resultState = 0;                    // 0: playing 1:win 2:lose

    /**
     * The value "none" in any case turns off navigation for that result.
     */
    String winUrl = "";
    String winTarget = "";
    String loseUrl = "";
    String loseTarget = "";
    String winMessage = "";
    String loseMessage = "";
 

    /**
     * After init these hold board pixel positions, not the raw file coordinates.
     */
    int dotX[];                 // coords for each dot
    int dotY[];
    int dotCount = 0;

    /**
     * Endpoint dot indices of each line, stored with the smaller index in sourceDot so mouseUp can
     * match a drag in either direction.
     */
    int sourceDot[];
    int targetDot[];
    int lineCount = 0;

    /**
     * lineDrawn decides what paint shows, while lineFound decides whether a drag may still count
     * the line.
     */
    boolean lineDrawn[];                // does the line exist?
    boolean lineFound[];                // has the player counted the line?
    int linesFound = 0;
    
    boolean hinting = false;
    /**
     * Index of the line last revealed by Hint; paint draws it in red while hinting is true.
     */
    int hintLine = -1;

    // Registration
    boolean registered = false;

    // Initialize applet.
    public final void init() {
        super.init();
        
        // Get the applet size and check the registration.
        appWidth = size().width;
        appHeight = size().height;
        checkRegistration();
        
        // Read the data file.
        dataFile = getParameter("FunDotsFile").trim();        
        String[] lineTokens;
        DataInputStream stream = null;
        URL url;
        showStatus("Reading FunDots datafile " + dataFile + "...");
        try {
            // The upper-case test also matches https; any other name is resolved against the
            // page's document base.
            if( dataFile.toUpperCase().startsWith("HTTP") )
                url = new URL(dataFile);
            else
                url = new URL(getDocumentBase(), dataFile);
            stream = new DataInputStream( url.openStream() );
        } catch( Exception e ) {
            // A data file that cannot be opened ends the applet at once, since nothing after this
            // point can run without it.
            showStatus("[Error]: Exception: " + e + " File = " + dataFile);
            stop();
            System.exit( -1 );
        }
        try {
            // Each line holds '|'-separated fields of space-separated numbers, for example "0 0 0
            // | 255 255 255" gives a black background and a white timer.
            lineTokens = splitFields( stream.readLine() );              // Read in the background color
            int[] values = parseInts(lineTokens[0]);
            bgColor = new Color( values[0], values[1], values[2] );

            values = parseInts(lineTokens[1]);                             // Read in the timer color
            timerColor = new Color( values[0], values[1], values[2] );
            
            // A background name starting with "none" in any case makes run skip the background and
            // fill with bgColor instead.
            backgroundFile = splitFields(stream.readLine())[0].trim();
            ballFile = splitFields(stream.readLine())[0].trim();
            
            // The overlay line is name | x y; an overlay name of exactly "none" in any case
            // disables it.
            lineTokens = splitFields(stream.readLine());
            overlayFile = lineTokens[0].trim();
            values = parseInts(lineTokens[1]);
            overlayX = values[0];
            overlayY = values[1];

            // Board line is width height | x y; each button line below follows the same
            // size-then-position order.
            lineTokens = splitFields(stream.readLine());
            values = parseInts(lineTokens[0]);
            boardWidth = values[0];
            boardHeight = values[1];
            values = parseInts(lineTokens[1]);
            boardX = values[0];
            boardY = values[1];
            
            lineTokens = splitFields(stream.readLine());
            values = parseInts(lineTokens[0]);
            newButtonWidth = values[0];
            newButtonHeight = values[1];
            values = parseInts(lineTokens[1]);
            newButtonX = values[0];
            newButtonY = values[1];
            
            lineTokens = splitFields(stream.readLine());
            values = parseInts(lineTokens[0]);
            showButtonWidth = values[0];
            showButtonHeight = values[1];
            values = parseInts(lineTokens[1]);
            showButtonX = values[0];
            showButtonY = values[1];
            
            lineTokens = splitFields(stream.readLine());
            values = parseInts(lineTokens[0]);
            hintButtonWidth = values[0];
            hintButtonHeight = values[1];
            values = parseInts(lineTokens[1]);
            hintButtonX = values[0];
            hintButtonY = values[1];

            values = parseInts(splitFields(stream.readLine())[0]);
            frameColor = new Color( values[0], values[1], values[2] );
            
            // Unlike the other lines, this one goes straight to parseInts, so it may hold only the
            // three colour numbers and an optional '#' comment.
            values = parseInts(stream.readLine());
            lineColor = new Color( values[0], values[1], values[2] );
            
            // Text line format is colour | font name | size | style, with style as an AWT Font
            // style number.
            lineTokens = splitFields(stream.readLine());
            values = parseInts(lineTokens[0]);
            Color textColor = new Color( values[0], values[1], values[2] );

            values = parseInts(lineTokens[2]);
            int fontSize = values[0];          // set font attributes
            values = parseInts(lineTokens[3]);
            int fontStyle = values[0];
            Font textFont = new Font(lineTokens[1], fontStyle, fontSize);    // Font name, style, size

            // Timer line is x y | limit in minutes.
            lineTokens = splitFields(stream.readLine());
            values = parseInts(lineTokens[0]);
            timerX = values[0];
            timerY = values[1];
            
            values = parseInts(lineTokens[1]);
            timeLimit = values[0];
            // For example, a limit of 5 becomes 300 seconds; zero or a negative value gives 36000
            // seconds.
            if (timeLimit <= 0) // no limit given: default to ten hours
                timeLimit = 36000;
            else
                timeLimit *= 60;

            // Win and lose lines are message | URL | target frame; all three fields must be
            // present.
            lineTokens = splitFields(stream.readLine());
            winMessage = lineTokens[0].trim();
            winUrl = lineTokens[1].trim();
            winTarget = lineTokens[2].trim();

            lineTokens = splitFields(stream.readLine());
            loseMessage = lineTokens[0].trim();
            loseUrl = lineTokens[1].trim();
            loseTarget = lineTokens[2].trim();
            
            // A count line is followed by exactly that many "x y" lines; a missing line makes
            // readLine return null, and splitting it then throws.
            dotCount = parseInts(stream.readLine())[0];
            dotX = new int[dotCount];
            dotY = new int[dotCount];
            // These running extremes give the bounding box of the dots in file coordinates.
            int dimMinX = 9999;
            int dimMaxX = -9999;
            int dimMinY = 9999;
            int dimMaxY = -9999;

            // Read the dots...
            for (int i = 0; i < dotCount; i++) {
                values = parseInts(stream.readLine());
                dotX[i] = values[0];
                if (dotX[i] < dimMinX) dimMinX = dotX[i];
                if (dotX[i] > dimMaxX) dimMaxX = dotX[i];
                dotY[i] = values[1];
                if (dotY[i] < dimMinY) dimMinY = dotY[i];
                if (dotY[i] > dimMaxY) dimMaxY = dotY[i];
            }
            
            // Make dots fit within the board.
            int centerX = (dimMaxX + dimMinX) / 2;
            int centerY = (dimMaxY + dimMinY) / 2;
            float scaleX = (boardWidth - 40) / (float) (dimMaxX - dimMinX + 1);
            float scaleY = (boardHeight - 40) / (float) (dimMaxY - dimMinY + 1);
            // The smaller factor is kept in scaleX and used for both axes, so the figure keeps its
            // aspect ratio; in the example, x = 99 lands at boardX + 220 + 50*2 = boardX + 320.
            if (scaleX > scaleY)
                  scaleX = scaleY;
            
            for( int i=0; i<dotCount; i++ ) {
                // Each dot's distance from the centre of the dot extent is scaled and placed
                // from the centre of the board.
                dotX[i] = boardX + boardWidth / 2 + (int) ((dotX[i] - centerX) * scaleX);
                dotY[i] = boardY + boardHeight / 2 + (int) ((dotY[i] - centerY) * scaleX);
            }

            // Each line entry is two dot indices, which must be below dotCount because paint uses
            // them to index dotX and dotY.
            lineCount = parseInts(stream.readLine())[0];
            lineDrawn = new boolean[lineCount];
            lineFound = new boolean[lineCount];
            sourceDot = new int[lineCount];
            targetDot = new int[lineCount];

            // Scan the lines from the file, storing source/target dots...
            for( int i=0; i<lineCount; i++) {
                lineDrawn[i] = false;
                values = parseInts(stream.readLine());
                // Ordering the pair here lets mouseUp compare a sorted press/release pair directly
                // against sourceDot and targetDot.
                if (values[0] < values[1]) {
                    sourceDot[i] = values[0];
                    targetDot[i] = values[1];
                } else {
                    sourceDot[i] = values[1];
                    targetDot[i] = values[0];
                }
            }
        } catch( IOException e ) {
            showStatus( "[Error]: Exception: " + e + " File: " + dataFile );
        } finally {
            try {
                stream.close();
            } catch( IOException e ) {;}
        }
        showStatus("");

        // With no layout manager, the sizes and positions set below are used exactly as read from
        // the file.
        setLayout(null);

        // Location new button:
        add(newButton);
        newButton.setSize(newButtonWidth, newButtonHeight);
        newButton.setLocation(newButtonX, newButtonY);

        add(showButton);
        showButton.setSize(showButtonWidth, showButtonHeight);
        showButton.setLocation(showButtonX, showButtonY);
        
        add(hintButton);
        hintButton.setSize(hintButtonWidth, hintButtonHeight);
        hintButton.setLocation(hintButtonX, hintButtonY);

        // The buffer covers the whole applet, so paint can redraw every pixel and then copy it in
        // one drawImage.
        bufferImage = createImage( appWidth, appHeight );
        bufferGraphics = bufferImage.getGraphics();

        repaint();
        resize(appWidth, appHeight);
    }

    // Start the animation thread.
    public final void start() {
        // At most one animation thread is started; after stop nulls the field, a later start
        // creates a fresh one.
        if ( animThread == null ) {
            animThread = new Thread(this);
            animThread.start();
        }
    }

    // Stop the animation thread.
    public final void stop() {
        // Nulling the field also ends the run loop, which keeps going only while the current
        // thread is animThread.
        if (animThread != null && animThread.isAlive() )
            animThread.stop();
        animThread = null;
    }

    // Runs the thread.
    public final void run() {
        Date now;
        // Images are loaded only on the first run; a thread restarted by start skips straight to
        // the loop.
        if( !resourcesLoaded ) {
            Graphics g = getGraphics();
            mediaTracker = new MediaTracker(this);

            if( !backgroundFile.trim().toUpperCase().startsWith("NONE") ) {
                if (showLoading == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, appWidth, appHeight);
                    g.setColor(Color.black);
                    g.drawString("Loading background \"" + backgroundFile + "\"...", 4, 29);
                }
                // getImage returns immediately, and the loading itself happens while waitForImage
                // polls the tracker.
                backgroundImage = getImage(getDocumentBase(), backgroundFile);
                mediaTracker.addImage(backgroundImage, 0);
                waitForImage( 0 );
                // A failed load leaves the size at -1, which the tiling in paint can't step by.
                if (mediaTracker.isErrorID(0))
                    backgroundImage = null;
            }

            if (showLoading == 1) {
                g.setColor(Color.white);
                g.fillRect(0, 0, appWidth, appHeight);
                g.setColor(Color.black);
                g.drawString("Loading ball \"" + ballFile + "\"...", 4, 29);
            }

            ballImage = getImage(getDocumentBase(), ballFile);
            mediaTracker.addImage(ballImage, 1);
            waitForImage( 1 );

            // The ball is waited for before its size is read, so the half sizes used for centring
            // and hit tests come from the loaded image.
            ballWidth = ballImage.getWidth(this);
            ballHeight = ballImage.getHeight(this);
            ballHalfWidth = ballWidth / 2;
            ballHalfHeight = ballHeight / 2;


            if (overlayFile.equalsIgnoreCase("none")) {
                overlayImage = null;
            } else {
                if (showLoading == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, appWidth, appHeight);
                    g.setColor(Color.black);
                    g.drawString("Loading \"" + overlayFile + "\"...", 4, 29);
                }
                overlayImage = getImage(getDocumentBase(), overlayFile);
                mediaTracker.addImage(overlayImage, 2);
                waitForImage(2);
            }

            resize(appWidth, appHeight);
            repaint();
            resourcesLoaded = true;
            // The clock starts only after loading, so loading time does not count against the
            // limit.
            startTime = System.currentTimeMillis();
        }
        System.gc();

        // Every 1001 frames the loop requests a garbage collection, on top of the one just before
        // it.
        int gcTick = 0;
        Graphics g = getGraphics();
        // Here is the main animation thread...
        while (Thread.currentThread() == animThread) {
            if (gcTick++ > 1000) {
                gcTick = 0;
                System.gc();
            }
            
            // paint is called directly with the applet's own Graphics each frame rather than
            // through repaint.
            paint(g);
            try {
                Thread.sleep( frameDelay );
            } catch (InterruptedException e) {;}
            
            // Update timer...
            if(startTime > 0) {
                currentTime = System.currentTimeMillis();
                // Example: 3725 elapsed seconds gives 1 hour, 2 minutes and 5 seconds, formatted
                // below as "01:02:05".
                elapsedSeconds = (currentTime - startTime) / 1000;

                int elapsedHours = (int)(elapsedSeconds / 3600);
                int elapsedMinutes = (int)((elapsedSeconds % 3600) / 60);
                int elapsedSecs = (int)(elapsedSeconds % 60);
                
                // Produce a formatted time string...
                String s = "";
                // Each part is padded to two digits; hours of 100 or more simply print three
                // digits.
                if (elapsedHours < 10)
                    s = s + "0" + elapsedHours + ":";
                else
                    s = s + elapsedHours + ":";
                
                if (elapsedMinutes < 10)
                    s = s + "0" + elapsedMinutes + ":";
                else
                    s = s + elapsedMinutes + ":";

                if (elapsedSecs < 10)
                    s = s + "0" + elapsedSecs;
                else
                    s = s + elapsedSecs + "";
                
                timerText = s;

                // The loss triggers only while still playing and only once the limit is passed;
                // with a 300-second limit it happens at 301 seconds.
                if (resultState == 0 && elapsedSeconds > timeLimit) {
                    resultState = 2;
                     startTime = 0;     // Stop the timer
                }
            }

            // Win!
            if(resultState == 1 && !winUrl.equalsIgnoreCase("none")) {
                startTime = 0;
                try {
                    URL currentURL = new URL(getDocumentBase(), winUrl);
                    getAppletContext().showDocument(currentURL, winTarget);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                resultState = 0;
            }

            // Lose!
            if(resultState == 2 && !loseUrl.equalsIgnoreCase("none")) {
                startTime = 0;
                try {
                    URL currentURL = new URL(getDocumentBase(), loseUrl);
                    getAppletContext().showDocument(currentURL, loseTarget);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                resultState = 0;
            }
            
            // Show the nag screen during the first 15 seconds of every eighth minute.
            if( !registered ) { 
                now = new Date();
                if( now.getMinutes() % 8 == 0 && now.getSeconds() < 15 )
                    nagCountdown = 15 - now.getSeconds();
                else
                    nagCountdown = 0;
            }
        }
    }

    // Splits a string containing numeric tokens into an integer array
    // of those tokens.
    final int[] parseInts(String s) {
        // Text from the first '#' onward is dropped, and the rest is split on spaces only; for
        // example "10 20 # pos" gives {10, 20}. A token holding any other character makes
        // Integer.parseInt throw, and a line with no numbers yields an empty array.
        int hashPos;
        if ((hashPos = s.indexOf("#")) > -1)
            s = s.substring(0, hashPos);    // Strip comments.
        s.trim();
        StringTokenizer st = new StringTokenizer(s, " ");
        int[] result = new int[st.countTokens()];
        for (int i = 0; i < result.length; i++)
            result[i] = Integer.parseInt(st.nextToken().trim());
        return result;
    }
    
    // Splits a '|'-separated line into trimmed fields.
    final String[] splitFields(String line) {
        // StringTokenizer drops empty fields, so "a||b" gives {"a", "b"} and every later field
        // shifts one place down.
        int hashPos;
        if ((hashPos = line.indexOf("#")) > -1)
            line = line.substring(0, hashPos);    // Strip comments.
        line.trim();
        StringTokenizer st = new StringTokenizer(line, "|");
        String[] result = new String[st.countTokens()];
        for (int i = 0; i < result.length; i++)
            result[i] = st.nextToken().trim();
        return result;
    }

    // Decodes a registration code by reversing a base-36 shift keyed by the given string.
    private String shiftWithKey(String str, String key) {
        // For each character of str, the cycling key character gives a base-36 shift, and the
        // output digit is the count that, added to the shift modulo 36, reproduces the input
        // character. For example, input 'C' (12) under key 'F' (15) gives (12 - 15) mod 36 = 33,
        // written as 'X'. Input characters must be 0-9 or A-Z after upper-casing; a key character
        // outside that range keeps the previous shift.
        int i = 0;
        int shift = 0;
        int value = 0;
        String buff = "";
        int keylen = key.length();
        String src = str.toUpperCase();
        String keychar = key.toUpperCase();
        char c, k;
        while (i < src.length()) {
            k = keychar.charAt(value);
            if (k >= 48 && k <= 57)
                shift = k - 48;
            else if (k >= 65 && k <= 90)
                shift = k - 65 + 10;
            
            c = src.charAt(i);
            int count = 0;
            int d;
            char n;
            while (true) {
                d = (count + shift) % 36;
                if (d < 10)
                    n = (char)(d + 48);
                else
                    n = (char)(d + 65 - 10);
                if (c == n)
                    break;
                count++;
            }

            if (count < 10)
                buff += count;
            else
                buff += (char)(count + 65 - 10);
            i++;
            value = (value + 1) % keylen;
        }
        return buff;
    }
    
    // Sums the base-36 values (0-9, A = 10, B = 11 ...) of the last
    // 'length' alphanumeric characters of the string.
    private int digitSum(String str, int length) {
        // Characters that are neither digits nor upper-case letters are skipped and not counted;
        // for example "AB.C1" with length 3 sums 1 + 12 + 11 = 24.
        int result = 0;
        int count = 0;
        for (int i = str.length() - 1; i >= 0; i--) {
            if (str.charAt(i) >= 'A' && str.charAt(i) <= 'Z') {
                result += str.charAt(i) - 65 + 10;
                count++;
            } else if (str.charAt(i) >= '0' && str.charAt(i) <= '9') {
                result += str.charAt(i) - 48;
                count++;
            }
            if (count >= length)
                break;
        }
        return result;
    }
    
    // Checks for valid registration credentials: either the host itself
    // passes the digit sum check, or a 20-character registration code
    // matches the host.
    private void checkRegistration() {
        String key = "";
        String key2 = getParameter("regcode").trim();
        // The host is upper-cased because digitSum only recognises upper-case letters.
        String ph = getDocumentBase().getHost().toUpperCase();
        
        if (key.length() > 5 && key.compareTo(key2) == 0) {
            registered = true;
        } else if (digitSum(ph, 12) == 230) {
            registered = true;
        } else if (key2.length() == 20) {
            // The decoded code is split into six decimal fields of widths 2, 3, 2, 3, 6 and 4. The
            // first field sets how many host characters are summed, and the last two fields are
            // compared against that sum. A decoded letter makes the Integer constructor throw a
            // NumberFormatException, which is not caught here or in init.
            key2 = shiftWithKey(key2, "FunDots");
            int expectedSum = 0;
            int chk1 = (new Integer(key2.substring(0, 2))).intValue();
            int x1 = (new Integer(key2.substring(2, 5))).intValue();
            int x2 = (new Integer(key2.substring(5, 7))).intValue();
            int chk2 = (new Integer(key2.substring(7, 10))).intValue();
            int x3 = (new Integer(key2.substring(10, 16))).intValue();
            int chk3 = (new Integer(key2.substring(16, 20))).intValue();
            if (ph.length() > 0)
                expectedSum = digitSum(ph, chk1);
            else
                chk3 = 4444;
            if (239 == chk2 && chk3 == (((chk2 * expectedSum) + 4444) % 10000))
                registered = true;
        }
        System.out.println("proginfo: " + ph + " " + key2);
    }

    // The preferred size is the applet size.
    public final Dimension preferredSize() {
        return new Dimension(appWidth, appHeight);
    }

    // Skip the default update(), which clears the background first.
    public final void update(Graphics g) {
        paint(g);
    }

    public final boolean action(Event e, Object o) {
        // Any button press ends hint highlighting, including Hint itself just before it sets a new
        // one.
        hinting = false;
        if (e.target == newButton) {
            // New restarts the clock and clears both line arrays, so every line can be counted
            // again.
            startTime = System.currentTimeMillis();
            for (int i = 0; i < lineCount; i++)
                lineDrawn[i] = lineFound[i] = false;
            linesFound = 0;
            resultState = 0;
            repaint();
        } else if (e.target == showButton) {
            // Show stops the timer and reveals every line without counting any as found; none
            // counts after it until New.
            startTime = 0;
            for (int i = 0; i < lineCount; i++)
                lineDrawn[i] = lineFound[i] = true;
            linesFound = 0;
            repaint();
        } else if (e.target == hintButton) {
            // Hint reveals the first undrawn line in index order without marking it found; once
            // every line is drawn, hintLine keeps its previous value.
            hinting = true;
            for (int i = 0; i < lineCount; i++) {
                if (!lineDrawn[i])
                {
                    lineDrawn[i] = true;
                    hintLine = i;
                    break;
                }
            }
            repaint();
            return true;
        }
        return true;
    }

    // Synchronized: the animation thread and the AWT thread both paint into bufferGraphics.
    public final synchronized void paint(Graphics g) {
        int x = 0;
        int y = 0;

        // The buffer is created here if paint runs before init has made it.
        if (bufferGraphics == null) {
            bufferImage = createImage(appWidth, appHeight);
            bufferGraphics = bufferImage.getGraphics();
        }

        if (!resourcesLoaded) {
            return;
        }

        // While the nag countdown runs, it replaces the whole frame, and its text is centred on
        // boardWidth rather than on the applet width.
        if (nagCountdown > 0) {
            bufferGraphics.setColor(Color.black);
            bufferGraphics.fillRect(0, 0, appWidth, appHeight);
            bufferGraphics.setColor(Color.white);
            String[] strings = {"\"FunDots\"",
                                "by", "www.dotgames.example",
                                "Click to register: " + nagCountdown};
            y = (appHeight / 2) - 30;
            for (int i = 0; i < strings.length; i++) {
                if (i == 0)
                    bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
                else
                    bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
                int w = bufferGraphics.getFontMetrics().stringWidth(strings[i]);
                x = (boardWidth - w) / 2;
                bufferGraphics.drawString(strings[i], x, y);
                // The gap after the title is 16 pixels, after the last line of small text 20
                // pixels with a switch to yellow for the countdown line, and otherwise 13 pixels.
                if (i == 0)
                    y += 16;
                else
                    if (i == 2) {
                        bufferGraphics.setColor(Color.yellow);
                        y += 20;
                    }
                    else
                        y += 13;
            }
            g.drawImage(bufferImage, 0, 0, this);
            return;
        }

        if (backgroundImage != null) {
            // The background is tiled by its own size; for example, a 100x80 tile on a 250x200
            // applet is drawn at x 0, 100, 200 and y 0, 80, 160.
            for (y = 0; y < appHeight - 1; y += backgroundImage.getHeight(this)) {
                for (x = 0; x < appWidth - 1; x += backgroundImage.getWidth(this)) {
                    bufferGraphics.drawImage(backgroundImage, x, y, this);
                }
            }
        } else {
            bufferGraphics.setColor(bgColor);
            bufferGraphics.fillRect(0, 0, appWidth, appHeight);
        }

        if (overlayImage != null) {
            bufferGraphics.drawImage(overlayImage, overlayX, overlayY, this);
        }

        // Paint the play area and gameplay elements...
        bufferGraphics.setColor(frameColor);
        bufferGraphics.drawRect(boardX, boardY, boardWidth - 1, boardHeight - 1);  // Frame around the board
        bufferGraphics.setColor(lineColor);

        for (int i = 0; i < lineCount; i++) {
            if (lineDrawn[i]) {
                // The colour is set for every line so only the hinted one is red.
                if (i == hintLine && hinting)
                    bufferGraphics.setColor(Color.red);
                else
                    bufferGraphics.setColor(lineColor);
                bufferGraphics.drawLine(dotX[sourceDot[i]], dotY[sourceDot[i]], dotX[targetDot[i]], dotY[targetDot[i]]);
            }
        }

        // Paint the dots.
        for(int i=0; i<dotCount; i++)
            bufferGraphics.drawImage( ballImage, dotX[i] - ballHalfWidth, dotY[i] - ballHalfHeight, this );
        
        // Lines, such as when dragging an item.
        if (dragStartX > -1 && dragStartY > -1 && dragEndX > -1 && dragEndY > -1) {
            bufferGraphics.setColor(lineColor);
            bufferGraphics.drawLine(dragStartX, dragStartY, dragEndX, dragEndY);
        }

        // Paint the timer.
        bufferGraphics.setColor(timerColor);
        bufferGraphics.setFont(new Font( "Helvetica", Font.BOLD, 12 ));
        bufferGraphics.drawString(timerText, timerX, timerY);
        
        // The outer frame is drawn in the timer colour, which is still current here.
        bufferGraphics.drawRect(0, 0, appWidth - 1, appHeight - 1);   // frame
        bufferGraphics.setColor(lineColor);
        bufferGraphics.drawString(linesFound + " / " + lineCount, boardX + 5, boardY + 12);
        
        // Game state indicator...
        if (resultState > 0) {
            bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 25));
            String resultMessage = winMessage;
            if(resultState == 2) {
                resultMessage = loseMessage;
            }
            y = boardY + (appHeight/2) - 30;
            x = boardX + (boardWidth - bufferGraphics.getFontMetrics().stringWidth(resultMessage)) / 2;
            bufferGraphics.setColor(Color.red);
            bufferGraphics.drawString(resultMessage, x, y - 1);
            bufferGraphics.drawString(resultMessage, x, y + 1);
            bufferGraphics.drawString(resultMessage, x - 1, y);
            bufferGraphics.drawString(resultMessage, x + 1, y);
            bufferGraphics.setColor(Color.pink);
            bufferGraphics.drawString(resultMessage, x, y);
        }

        // About note...
        if (!registered && hovering) {
            bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
            String aboutNote = "FunDots (C) dotgames.example 2006";
            y = appHeight - 2;
            x = 10;
            bufferGraphics.setColor(Color.blue);
            bufferGraphics.drawString(aboutNote, x, y - 1);
            bufferGraphics.drawString(aboutNote, x, y + 1);
            bufferGraphics.drawString(aboutNote, x - 1, y);
            bufferGraphics.drawString(aboutNote, x + 1, y);
            bufferGraphics.setColor(Color.white);
            bufferGraphics.drawString(aboutNote, x, y);
        }
        g.drawImage(bufferImage, 0, 0, this);
    }

    // Display the credits when mouse is over the applet.
    public final boolean mouseEnter(Event e, int x, int y) {
        hovering = true;
        if (registered)
            showStatus("");
        else
            showStatus("FunDots (C) dotgames.example 2006");
        repaint();
        return true;
    }

    // Tracks the end of the dragged line and the dot under the cursor.
    public final boolean mouseDrag(Event e, int x, int y) {
        // Dragging clears the hint highlight, and hoverDot becomes the first dot, in index order,
        // whose ball box contains the cursor.
        hinting = false;

        dragEndX = x;
        dragEndY = y;
        hoverDot = -1;
        
        for(int i=0; i<dotCount; i++) {
             if( x >= dotX[i] - ballHalfWidth && x <= dotX[i] + ballHalfWidth &&
                  y >= dotY[i] - ballHalfHeight && y <= dotY[i] + ballHalfHeight) {
                  hoverDot = i;
                  return true;
             }
        }
        return true;
    }
    
    // Marks the line between the pressed and released dots as found, if it is one.
    public final boolean mouseUp(Event e, int x, int y) {
        // Clearing the drag coordinates removes the rubber-band line from the next paint.
        dragEndY = -1;
        dragEndX = -1;
        dragStartY = -1;
        dragStartX = -1;

        if (pressedDot > -1 && hoverDot > -1) {
            // A release on the pressed dot itself is ignored.
            if (pressedDot == hoverDot)
                return true;
            
            int swap;
            // Sorting the pair matches the sorted storage from init; for example, press on dot 5
            // and release on dot 2 becomes 2 and 5, matching a line listed as "5 2" or "2 5".
            if (hoverDot < pressedDot) {
                swap = pressedDot;
                pressedDot = hoverDot;
                hoverDot = swap;
            }
            
            // A line counts once a game, and none after Show; a line that Hint revealed still
            // counts when the player draws it.
            for (int i = 0; i < lineCount; i++) {
                if (pressedDot == sourceDot[i] && hoverDot == targetDot[i] && !lineFound[i]) {
                    lineFound[i] = true;
                    lineDrawn[i] = true;
                    linesFound++;
                    // Finding the last line stops the clock and sets the win state, which run then
                    // acts on.
                    if (linesFound == lineCount) {
                        startTime = 0;
                        // Goto winner page session
                        resultState = 1;
                    }
                    repaint();
                    return true;
                }
            }
            repaint();
        }
        return true;
    }
    
    // Opens the registration page during the nag screen and starts a drag.
    public final boolean mouseDown(Event e, int x, int y) {
        // A click during the nag screen opens the registration page in a new window and still
        // starts a drag.
        if (nagCountdown > 0) {
            try {
                URL u = new URL(getDocumentBase(), "http://www.dotgames.example/cgi-bin/unregistered.cgi?p=FunDots");
                getAppletContext().showDocument(u, "_blank");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        dragStartX = x;
        dragStartY = y;
        
        pressedDot = -1;
        hoverDot = -1;
        // The first dot, in index order, whose ball box contains the press becomes the drag's
        // start dot.
        for(int i=0; i<dotCount; i++) {
             if( x >= dotX[i] - ballHalfWidth && x <= dotX[i] + ballHalfWidth &&
                  y >= dotY[i] - ballHalfHeight && y <= dotY[i] + ballHalfHeight) {
                  pressedDot = i;
                  return true;
             }
        }
        return true;
    }
    
    // Stops displays when mouse exits the applet.
    public final boolean mouseExit(Event e, int x, int y) {
        // Leaving the applet cancels the rubber-band line and the about note.
        dragEndY = -1;
        dragEndX = -1;
        dragStartY = -1;
        dragStartX = -1;
        hovering = false;
        if (!registered)
            showStatus("FunDots (C) dotgames.example 2006");
        else
            showStatus("");
        repaint();
        return true;
    }

    public final boolean mouseMove(Event e, int x, int y) {
        // Moving only updates the status bar and hovering; the next animation frame shows the
        // change.
        hovering = true;
        if (!registered)
            showStatus("(" + x + "," + y + ") FunDots (C) dotgames.example 2006");
        else
            showStatus("(" + x + "," + y + ")");
        return true;
    }

    // Blocks until the specified image has completed loading.
    // @param id image identifier.
    private void waitForImage(int id) {
        // checkID with true starts loading the image; polling every 20 ms ends when it has loaded,
        // failed or been aborted, so callers check for errors themselves.
        while (!mediaTracker.checkID(id, true)) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {;}
        }
    }
}
