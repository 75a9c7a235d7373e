/*
 * Runs NichMIDlet end to end: each test writes board files into a temporary folder served by
 * BoardServer, starts the MIDlet in the headless MicroEmulator host with HTTP sent through a proxy
 * on that server, then drives it by selecting form items and pressing commands. current() waits
 * for the display queue, select() also joins the MIDlet's commandThread so downloads finish before
 * asserting, and press() finds a command by label and delivers it through the host. Every helper
 * reads midlet, so start() must have run first.
 */
package org.sybetro.haruyama.nich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import boardserver.BoardServer;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives NichMIDlet in MicroEmulator's headless host, which reaches the board server stand-in
 * through the proxy settings. Links are selected and soft keys pressed the way the host does it.
 */
public class NichMIDletTest {
    /**
     * Board the first main link points to; thread item texts are this plus "dat/" and the file
     * name.
     */
    private static final String APPLI = "http://hobby7.2ch.net/appli/";

    private static final String MAIN_TITLE = "2ch\u30d6\u30e9\u30a6\u30b6\u8a66\u4f5c";

    private static final String APPLI_TITLE = "\u643a\u5e2f\u96fb\u8a71\u30b2\u30fc\u30e0";

    /**
     * Root of the served boards: a file at appli/subject.txt under it answers a request for
     * /appli/subject.txt.
     */
    @Rule
    public TemporaryFolder boards = new TemporaryFolder();

    private HttpServer server;

    private MIDlet midlet;

    private Form main;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take a free port, which is read back below for the proxy setting.
        server = BoardServer.start(boards.getRoot(), 0);
        // The proxy must be set before the MIDlet opens any connection, so requests for the board
        // hosts reach the local server, which looks up only the path.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                NichMIDlet.class.getName()});
        // The host has started the MIDlet by now, and every helper below acts on this instance.
        midlet = MIDletBridge.getCurrentMIDlet();
        main = (Form) current();
        assertEquals(MAIN_TITLE, main.getTitle());
    }

    @After
    public void stop() {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private void write(String path, String text) throws Exception {
        File file = new File(boards.getRoot(), path);
        // Creates the board and dat folders as needed.
        file.getParentFile().mkdirs();
        // Kept as UTF-8; the server re-encodes it as Shift_JIS when sending.
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Builds dat lines numbered from 1, with name n<i>, mail m, date d and body b<i>; responses(2)
     * gives "n1<>m<>d<>b1<>\n" then "n2<>m<>d<>b2<>\n".
     */
    private static String responses(int count) {
        StringBuffer dat = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            dat.append("n" + i + "<>m<>d<>b" + i + "<>\n");
        }
        return dat.toString();
    }

    /** The screen shown once the host has handled every screen change asked for so far. */
    private Displayable current() throws Exception {
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after the screen changes already queued, so the latch opens only once
        // they are handled.
        Display.getDisplay(midlet).callSerially(handled::countDown);
        // A timeout is not checked: getCurrent then returns whatever is shown.
        handled.await(10, TimeUnit.SECONDS);
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Selects the link on the current form, and waits for the MIDlet's worker to finish. */
    @SuppressWarnings("unchecked")
    private <T extends Displayable> T select(int index) throws Exception {
        Item item = ((Form) current()).get(index);
        // select is not public in the host's Item, so it is reached by reflection; invoking it
        // acts as the user choosing the link.
        Method select = Item.class.getDeclaredMethod("select");
        select.setAccessible(true);
        select.invoke(item);
        // When commandThread is null, no worker is joined and only the display queue is waited on.
        Field worker = NichMIDlet.class.getDeclaredField("commandThread");
        worker.setAccessible(true);
        Thread thread = (Thread) worker.get(midlet);
        if (thread != null) {
            thread.join(10000);
        }
        // Unchecked: a screen of another type fails with ClassCastException where the caller
        // assigns it.
        return (T) current();
    }

    private static Vector commands(Displayable screen) throws Exception {
        // getCommands is not public in the host's Displayable either; the labels it yields are
        // asserted in the order it returns them.
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return (Vector) method.invoke(screen);
    }

    /**
     * Each label is followed by ';', giving e.g. "Back;Next 100;", or an empty string when there
     * are none.
     */
    private static String commandLabels(Displayable screen) throws Exception {
        StringBuffer labels = new StringBuffer();
        Vector commands = commands(screen);
        for (int i = 0; i < commands.size(); i++) {
            labels.append(((Command) commands.get(i)).getLabel()).append(';');
        }
        return labels.toString();
    }

    /** Presses the soft key with this label on the current screen, as the host delivers it. */
    private Displayable press(String label) throws Exception {
        Displayable screen = current();
        Vector commands = commands(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.get(i);
            if (command.getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
                        .commandAction(command, screen);
                // After Exit the MIDlet has no context, so null is returned instead of reading a
                // display.
                return MIDletBridge.getMIDletContext(midlet) == null ? null : current();
            }
        }
        // The failure lists the labels that were there.
        throw new AssertionError("no " + label + " on " + commandLabels(screen));
    }

    private static void assertItem(Item item, String label, String text) {
        assertEquals(label, item.getLabel());
        assertEquals(text, ((StringItem) item).getText());
    }

    @Test
    public void startShowsMainScreenWithBoardLinksAndExit() throws Exception {
        assertEquals(2, main.size());
        assertItem(main.get(0), APPLI_TITLE, APPLI);
        assertItem(main.get(1), "\u56fd\u5185\u30b5\u30c3\u30ab\u30fc",
                "http://ex12.2ch.net/soccer/");
        assertEquals("Exit;", commandLabels(main));
    }

    @Test
    public void openBoardListsItsThreads() throws Exception {
        // subject.txt lines are FILE<>TITLE; each item shows the title as its label and the dat
        // URL as its text.
        write("appli/subject.txt", "1111111111.dat<>\u30b9\u30ec (2)\n2222222222.dat<>B (1)\n");
        Form board = select(0);
        assertEquals(APPLI_TITLE, board.getTitle());
        assertEquals(2, board.size());
        assertItem(board.get(0), "\u30b9\u30ec (2)", APPLI + "dat/1111111111.dat");
        assertItem(board.get(1), "B (1)", APPLI + "dat/2222222222.dat");
        assertEquals("Back;", commandLabels(board));
    }

    @Test
    public void openThreadShowsResponses() throws Exception {
        write("appli/subject.txt", "1111111111.dat<>T (2)\n");
        // The label joins the response number, name, mail and date; <br> in the body becomes a
        // newline. The empty mail of the second line leaves two spaces in "2n  d ID:b".
        write("appli/dat/1111111111.dat", "\u540d<>sage<>2026/08/01 ID:a<>x<br>y<br><>T\n"
                + "n<><>d ID:b<>z<>\n");
        // The first select opens the board, the second its first thread.
        select(0);
        Form thread = select(0);
        assertEquals("T (2)", thread.getTitle());
        assertEquals(2, thread.size());
        assertItem(thread.get(0), "1\u540d sage 2026/08/01 ID:a", "x\ny\n");
        assertItem(thread.get(1), "2n  d ID:b", "z");
    }

    @Test
    public void nextAndPrevPageByHundredWithinTheThread() throws Exception {
        write("appli/subject.txt", "1.dat<>Long\n2.dat<>Short\n");
        // Pages hold 100: Next from page 1 shows 101 to 200, and after Prev, nine more Next reach
        // 901 to 950, so 50 items and no Next.
        write("appli/dat/1.dat", responses(950));
        write("appli/dat/2.dat", responses(150));
        select(0);
        Form thread = select(0);
        assertEquals("Back;Next 100;", commandLabels(thread));
        Form next = (Form) press("Next 100");
        assertEquals(100, next.size());
        assertItem(next.get(0), "101n101 m d", "b101");
        assertEquals("Back;Next 100;Prev 100;", commandLabels(next));
        // Index 99 is response 100, the last on the first page.
        assertItem(((Form) press("Prev 100")).get(99), "100n100 m d", "b100");
        for (int i = 0; i < 9; i++) {
            press("Next 100");
        }
        assertEquals(50, ((Form) current()).size());
        assertEquals("Back;Prev 100;", commandLabels(current()));

        press("Back");
        // The 150-response thread: Next shows 101 to 150, and a further Next brings an alert
        // instead of an empty page.
        select(1);
        next = (Form) press("Next 100");
        assertEquals(50, next.size());
        Displayable alert = press("Next 100");
        assertEquals("\u3053\u306e\u30b9\u30ec\u30c3\u30c9\u306f150"
                + "\u30ec\u30b9\u3057\u304b\u306a\u3044\u3088\u3046\u3067\u3059\u3002",
                alert.getTitle());
        // The alert stays until dismissed, then the thread shows again.
        assertSame(next, press("OK"));
    }

    @Test
    public void backClimbsFromThreadToBoardToMain() throws Exception {
        write("appli/subject.txt", "1.dat<>T\n");
        write("appli/dat/1.dat", responses(1));
        Form board = select(0);
        select(0);
        // assertSame: Back returns the same Form objects rather than rebuilt ones.
        assertSame(board, press("Back"));
        assertSame(main, press("Back"));
    }

    @Test
    public void exitTellsTheHostTheMIDletIsDestroyed() throws Exception {
        press("Exit");
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void backFromOutOfMemoryAlertShowsTheBoardAndLinksLoadAgain() throws Exception {
        write("appli/subject.txt", "big.dat<>Big\n1.dat<>T\n");
        write("appli/dat/1.dat", responses(1));
        // A thread larger than the test JVM's heap (see the pom), streamed without being held.
        server.createContext("/appli/dat/big.dat", exchange -> {
            // A length of 0 sends the body chunked, with no total given.
            exchange.sendResponseHeaders(200, 0);
            byte[] lines = responses(1000).getBytes("UTF-8");
            // 64 << 20 is 67108864 bytes, written as whole copies of one reused block, so the test
            // itself holds only that block.
            for (int i = 0; i < (64 << 20) / lines.length; i++) {
                exchange.getResponseBody().write(lines);
            }
            exchange.close();
        });
        Form board = select(0);
        Displayable alert = select(0);
        assertEquals("OutOfMemoryError", alert.getTitle());
        assertSame(board, press("Back"));
        // The second link still loads after the error.
        Form thread = select(1);
        assertEquals("T", thread.getTitle());
    }

    @Test
    public void failedDownloadReturnsToThePreviousScreen() throws Exception {
        // The soccer board has no subject.txt yet, so the 404 leaves the main form showing.
        assertSame(main, select(1));
        write("appli/subject.txt", "1.dat<>Gone\n");
        Form board = select(0);
        // 1.dat is missing, so the board form stays.
        assertSame(board, select(0));
    }

    @Test
    public void listsStopAtTheirLimitOrAnUnfinishedLine() throws Exception {
        StringBuffer subject = new StringBuffer();
        // 301 entries against a 300-item form.
        for (int i = 0; i < 301; i++) {
            subject.append(i + ".dat<>T" + i + "\n");
        }
        write("appli/subject.txt", subject.toString());
        // The final line has no newline, so only the two whole responses are shown.
        write("appli/dat/0.dat", responses(2) + "last<>m<>d<>b<>");
        Form list = select(0);
        assertEquals(300, list.size());
        list = select(0);
        assertEquals(2, list.size());
        press("Back");
        press("Back");
        // Again the last line lacks a newline, leaving one item.
        write("soccer/subject.txt", "1.dat<>A\n2.dat<>B");
        list = select(1);
        assertEquals(1, list.size());
    }
}
