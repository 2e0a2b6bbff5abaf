/*
 * Tests FunDots by running it inside AppletHost and driving it with synthetic mouse and button
 * events. Before each test System.out is swapped for a buffer, so the status lines and
 * showDocument calls that AppletHost prints can be searched. After each test the stream is
 * restored and any window is disposed. Each test that opens the game goes through open(), either
 * on the shipped page or on a page that start() writes to the temp directory, with puzzle()
 * supplying an edited copy of the puzzle. Pixel checks use screen(), which ends the animation
 * thread and paints a single frame before the buffer is read.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Button;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the game in the browser's stand-in, on the shipped page or on a page and puzzle in dir.
class FunDotsTest {

    /**
     * A relative path, so the tests must run from the project root to find the shipped page,
     * puzzle and ball image.
     */
    static final Path WEB = Path.of("src/main/web");
    /**
     * 24-bit RGB values; every getRGB result is masked with 0xffffff so the alpha byte does not
     * break the comparison.
     */
    static final int BACKGROUND = 0x000060, LINE = 0xffffff, BALL = 0xffc800;

    @TempDir
    Path dir;
    /**
     * Stays null in tests that never open a window, and close() checks for that before ending the
     * animation and disposing.
     */
    AppletHost host;
    FunDots game;
    /**
     * Captured when the test instance is built, before captureOutput replaces System.out, so
     * close() can put back the real stream.
     */
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void captureOutput() {
        // Autoflush makes each println reach the buffer at once, so await() polling out.toString()
        // sees it without delay.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void close() throws Exception {
        // Restored first, so the real stream comes back even if joining the thread or disposing
        // the window throws.
        System.setOut(stdout);
        if (host != null) {
            endAnimation();
            host.dispose();
        }
    }

    // Ends the animation thread through its own loop test: stop() uses Thread.stop, which can
    // kill it while it holds the AWT lock and so hang the window.
    void endAnimation() throws Exception {
        Thread thread = game.animThread;
        // Clearing the field is the signal the loop checks; the join then waits until the thread
        // has really finished. When the field is already null, nothing is joined.
        game.animThread = null;
        if (thread != null)
            thread.join();
    }

    void open(Path page) throws Exception {
        host = new AppletHost(page.toString());
        game = (FunDots) host.applet;
        // Waits for the game to report its resources loaded, so dot and line data are in place
        // before any test reads them.
        await(() -> game.resourcesLoaded);
    }

    // Writes the shipped puzzle to dir, its ball named by URL, with each pair: text, replacement.
    void puzzle(String... replacements) throws Exception {
        // The puzzle's ball file name becomes an absolute file URI, so a copy written to the temp
        // directory still finds the shipped image.
        String text = Files.readString(WEB.resolve("puzzle.txt"))
                .replace("ball.png", WEB.resolve("ball.png").toUri().toString());
        // Replacements come in text/replacement pairs. String.replace changes every match, and a
        // text that is not found leaves the puzzle as it was without any error.
        for (int i = 0; i < replacements.length; i += 2)
            text = text.replace(replacements[i], replacements[i + 1]);
        Files.writeString(dir.resolve("puzzle.txt"), text);
    }

    void start(String dataFile, String regcode) throws Exception {
        // Both values are inserted into quoted attributes without escaping. AppletHost reads width
        // and height from this tag to size the applet.
        Files.writeString(dir.resolve("index.html"), "<applet code=\"FunDots.class\" width=400 height=380>\n"
                + "<param name=\"FunDotsFile\" value=\"" + dataFile + "\">\n"
                + "<param name=\"regcode\" value=\"" + regcode + "\">\n</applet>\n");
        open(dir.resolve("index.html"));
    }

    void await(BooleanSupplier condition) throws Exception {
        // Polls at most 100 times, 50 ms apart, which is about five seconds. The final check runs
        // the condition once more, so a timeout fails the test instead of returning quietly.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    void mouse(int id, int x, int y) {
        // dispatchEvent runs the game's listeners on the calling thread, so the game's state has
        // changed by the time this returns. The event is a single left-button click with no
        // modifiers.
        game.dispatchEvent(new MouseEvent(game, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    // Presses on dot a, drags to (x, y) and releases there.
    void drag(int a, int x, int y) {
        mouse(MouseEvent.MOUSE_PRESSED, game.dotX[a], game.dotY[a]);
        // A second drag event at the midpoint. Dragging from (100, 200) to (200, 200), for
        // example, sends (150, 200) and then (200, 200).
        mouse(MouseEvent.MOUSE_DRAGGED, (game.dotX[a] + x) / 2, (game.dotY[a] + y) / 2);
        mouse(MouseEvent.MOUSE_DRAGGED, x, y);
        mouse(MouseEvent.MOUSE_RELEASED, x, y);
    }

    void drag(int a, int b) {
        // Ends exactly on dot b's centre.
        drag(a, game.dotX[b], game.dotY[b]);
    }

    void click(Button button) {
        // The action event goes straight to the button, so its listeners run as if the player had
        // pressed it.
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
    }

    // One frame as the player sees it, drawn once the animation thread and the notice have ended.
    BufferedImage screen() throws Exception {
        endAnimation();
        // A zero countdown keeps the notice out of the frame.
        game.nagCountdown = 0;
        // Painting through invokeAndWait on the event thread finishes before bufferImage is read.
        EventQueue.invokeAndWait(() -> game.paint(game.getGraphics()));
        return (BufferedImage) game.bufferImage;
    }

    // The colour halfway along line i.
    int middle(BufferedImage screen, int i) {
        int a = game.sourceDot[i], b = game.targetDot[i];
        // Integer midpoint: the ends (100, 50) and (200, 150) give the pixel (150, 100).
        return screen.getRGB((game.dotX[a] + game.dotX[b]) / 2, (game.dotY[a] + game.dotY[b]) / 2) & 0xffffff;
    }

    @Test
    void startsTheShippedPageAndRunsTheTimer() throws Exception {
        open(WEB.resolve("index.html"));
        assertEquals(400, game.getWidth());
        assertEquals(380, game.getHeight());
        assertEquals(5, game.dotCount);
        assertEquals(8, game.lineCount);
        assertEquals(170, game.showButton.getX());
        assertEquals(345, game.showButton.getY());
        assertEquals(12, game.ballWidth);
        // The clock reaching one second shows that the timer thread is running.
        await(() -> game.timerText.equals("00:00:01"));
        BufferedImage screen = screen();
        assertEquals(BALL, screen.getRGB(game.dotX[4], game.dotY[4]) & 0xffffff);
        assertEquals(BACKGROUND, middle(screen, 0));
    }

    @Test
    void missingBackgroundImageLeavesTheBackgroundColour() throws Exception {
        // The search text has to match the puzzle line exactly, padding spaces included, or
        // nothing is replaced.
        puzzle("none                                # background", "missing.png # background");
        start("puzzle.txt", "");
        await(() -> game.timerText.equals("00:00:01"));
        assertEquals(BACKGROUND, screen().getRGB(5, 5) & 0xffffff);
    }

    @Test
    void dataFileByAbsoluteUrl() throws Exception {
        puzzle();
        byte[] data = Files.readAllBytes(dir.resolve("puzzle.txt"));
        // Port 0 lets the system pick a free port. The handler answers every request on the path
        // with the puzzle bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/puzzle.txt", exchange -> {
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        try {
            start("http://localhost:" + server.getAddress().getPort() + "/puzzle.txt", "");
            assertEquals(8, game.lineCount);
        } finally {
            // Stopped in finally, so the server shuts down even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void missingDataFileExitsWithMinusOne() throws Exception {
        // The attributes are unquoted here, which exercises AppletHost's unquoted attribute
        // branch.
        Files.writeString(dir.resolve("index.html"), "<applet code=FunDots.class width=400 height=380>"
                + "<param name=FunDotsFile value=missing.txt><param name=regcode value=\"\"></applet>");
        // Runs in a child JVM because the failure ends the whole process, which would otherwise
        // end the test run.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "AppletHost", dir.resolve("index.html").toString())
                .redirectErrorStream(true).start();
        // Output is read before waitFor, so a full pipe cannot block the child.
        String output = new String(p.getInputStream().readAllBytes());
        // The exit status of -1 comes back as 255, its low eight bits.
        assertEquals(255, p.waitFor());
        assertTrue(output.contains("status: [Error]: Exception: java.io.FileNotFoundException"), output);
    }

    @Test
    void dataLinesTakeCommentsAndFields() {
        FunDots dots = new FunDots();
        // "#" starts a comment, and runs of spaces separate the numbers.
        assertArrayEquals(new int[] {1, 20, 3}, dots.parseInts(" 1  20 3 # 4 5"));
        // Fields are split at "|" and trimmed, and the "|" after "#" is dropped with the comment.
        assertArrayEquals(new String[] {"You win!", "none", "_self"}, dots.splitFields(" You win! |none| _self # | x"));
    }

    @Test
    void dotsAreCentredInTheBoard() throws Exception {
        // The shipped figure's own centre, (50, 120), lies far from the board's, (190, 150).
        open(WEB.resolve("index.html"));
        for (int i = 0; i < game.dotCount; i++) {
            assertTrue(game.dotX[i] >= game.boardX && game.dotX[i] < game.boardX + game.boardWidth);
            assertTrue(game.dotY[i] >= game.boardY && game.dotY[i] < game.boardY + game.boardHeight);
        }
        // A tolerance of 1 allows for integer rounding when the figure is moved to the board's
        // centre.
        assertEquals(200, (game.dotX[0] + game.dotX[1]) / 2, 1);
        assertEquals(180, (game.dotY[4] + game.dotY[2]) / 2, 1);
    }

    @Test
    void drawsLinesFromEitherEnd() throws Exception {
        open(WEB.resolve("index.html"));
        // The data gives line 1 as "2 1"; it is stored low-high.
        assertEquals(1, game.sourceDot[1]);
        assertEquals(2, game.targetDot[1]);
        drag(1, 0);
        drag(1, 2);
        assertEquals(2, game.linesFound);
        assertTrue(game.lineDrawn[0] && game.lineDrawn[1]);
        assertEquals(LINE, middle(screen(), 1));
    }

    @Test
    void dragsThatAreNoLineCountNothing() throws Exception {
        open(WEB.resolve("index.html"));
        // The drags below, in order: a drag onto the same dot, a drag to empty board, a drag
        // between dots 4 and 2 that form no line, and a press that starts off every dot.
        drag(0, 0);
        drag(0, game.boardX + 5, game.boardY + 150);
        drag(4, 2);
        mouse(MouseEvent.MOUSE_PRESSED, game.boardX + 5, game.boardY + 150);
        mouse(MouseEvent.MOUSE_DRAGGED, game.dotX[1], game.dotY[1]);
        mouse(MouseEvent.MOUSE_RELEASED, game.dotX[1], game.dotY[1]);
        assertEquals(0, game.linesFound);
        // A line found again, then a click on dot 3 with no drag after it, count once.
        drag(0, 1);
        drag(1, 0);
        mouse(MouseEvent.MOUSE_PRESSED, game.dotX[3], game.dotY[3]);
        mouse(MouseEvent.MOUSE_RELEASED, game.dotX[3], game.dotY[3]);
        assertEquals(1, game.linesFound);
    }

    @Test
    void lastLineWinsAndStopsTheTimer() throws Exception {
        open(WEB.resolve("index.html"));
        for (int i = 0; i < game.lineCount; i++)
            drag(game.sourceDot[i], game.targetDot[i]);
        assertEquals(1, game.resultState);
        // A zero startTime marks the timer as stopped.
        assertEquals(0, game.startTime);
        // Gives the animation thread time to run; with "none" as the win page, nothing clears the
        // win state.
        Thread.sleep(300);
        assertEquals(1, game.resultState); // "none": the win message stays
    }

    @Test
    void winAndLoseUrlsOpenThroughTheBrowser() throws Exception {
        puzzle("You win! | none | _self", "You win! | won.html | _top",
               "Time is up! | none | _self", "Time is up! | lost.html | _blank");
        start("puzzle.txt", "");
        for (int i = 0; i < game.lineCount; i++)
            drag(game.targetDot[i], game.sourceDot[i]);
        await(() -> out.toString().contains("won.html _top"));
        // Once the page has been shown, the result state returns to 0.
        assertEquals(0, game.resultState);
        click(game.newButton);
        // Moves the start 301 seconds back, past the 300-second limit, so the next timer tick
        // loses.
        game.startTime = System.currentTimeMillis() - 301000;
        await(() -> out.toString().contains("lost.html _blank"));
        assertEquals(0, game.resultState);
    }

    @Test
    void timeLimitLosesTheGame() throws Exception {
        open(WEB.resolve("index.html"));
        assertEquals(300, game.timeLimit);
        game.startTime = System.currentTimeMillis() - 301000;
        await(() -> game.resultState == 2);
        assertEquals(0, game.startTime);
    }

    @Test
    void timeLimitOfZeroIsTenHours() throws Exception {
        // A limit of 0 is read as 36000 seconds, which is ten hours.
        puzzle("330 20 | 5", "330 20 | 0");
        start("puzzle.txt", "");
        assertEquals(36000, game.timeLimit);
    }

    @Test
    void newClearsTheGameAndRestartsTheTimer() throws Exception {
        open(WEB.resolve("index.html"));
        drag(0, 1);
        // Forces a lost and stopped game, so New must reset both the result and the timer.
        game.resultState = 2;
        game.startTime = 0;
        click(game.newButton);
        assertFalse(game.lineDrawn[0]);
        assertEquals(0, game.linesFound);
        assertEquals(0, game.resultState);
        assertTrue(game.startTime > 0);
        drag(0, 1);
        assertEquals(1, game.linesFound);
    }

    @Test
    void showRevealsEveryLineAndStopsTheTimer() throws Exception {
        open(WEB.resolve("index.html"));
        drag(0, 1);
        click(game.showButton);
        for (int i = 0; i < game.lineCount; i++)
            assertTrue(game.lineDrawn[i]);
        // Lines revealed by Show add nothing to linesFound, and later drags cannot raise it
        // either.
        assertEquals(0, game.linesFound);
        assertEquals(0, game.startTime);
        drag(0, 1);
        drag(1, 2);
        assertEquals(0, game.linesFound);
    }

    @Test
    void hintRevealsTheFirstUndrawnLineInRedUntilTheNextDrag() throws Exception {
        open(WEB.resolve("index.html"));
        drag(0, 1);
        click(game.hintButton);
        assertTrue(game.lineDrawn[1]);
        assertFalse(game.lineDrawn[2]);
        assertEquals(1, game.linesFound);
        assertEquals(0xff0000, middle(screen(), 1));
        // Any drag event ends the red highlight.
        mouse(MouseEvent.MOUSE_DRAGGED, 1, 1);
        assertEquals(LINE, middle(screen(), 1));
        drag(1, 2);
        assertEquals(2, game.linesFound);
    }

    @Test
    void unregisteredGameShowsTheCreditAndTheNotice() throws Exception {
        open(WEB.resolve("index.html"));
        assertFalse(game.registered);
        mouse(MouseEvent.MOUSE_ENTERED, 5, 6);
        mouse(MouseEvent.MOUSE_MOVED, 5, 6);
        assertTrue(game.hovering);
        assertTrue(out.toString().contains("status: FunDots (C) dotgames.example 2006\n"));
        assertTrue(out.toString().contains("status: (5,6) FunDots (C) dotgames.example 2006\n"));
        endAnimation();
        // With the animation ended, the countdown set here is still in place when the press
        // arrives.
        game.nagCountdown = 5;
        mouse(MouseEvent.MOUSE_PRESSED, 5, 6);
        assertTrue(out.toString().contains(
                "showDocument: http://www.dotgames.example/cgi-bin/unregistered.cgi?p=FunDots _blank"));
    }

    @Test
    void wrongRegcodeLeavesTheGameUnregistered() throws Exception {
        puzzle();
        start("puzzle.txt", "ABCDE12345");
        assertFalse(game.registered);
    }

    @Test
    void leavingThePageStopsTheAppletAndShowingItStartsIt() throws Exception {
        open(WEB.resolve("index.html"));
        Thread thread = game.animThread;
        Object ball = game.ballImage;
        // The iconify event calls applet.stop(); the join waits at most two seconds for the old
        // thread to end.
        host.dispatchEvent(new WindowEvent(host, WindowEvent.WINDOW_ICONIFIED));
        thread.join(2000);
        assertFalse(thread.isAlive());
        host.dispatchEvent(new WindowEvent(host, WindowEvent.WINDOW_DEICONIFIED));
        assertTrue(game.animThread.isAlive());
        // Starting again creates a new thread.
        assertNotSame(thread, game.animThread);
        Thread.sleep(200);
        // After the restart the ball image is the same object, so the restart did not reload it.
        assertSame(ball, game.ballImage);
    }
}
