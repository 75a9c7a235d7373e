/*
 * A small MIDlet that browses a text bulletin board over HTTP. A main form lists board links, and
 * choosing one starts a worker thread that downloads the board's subject.txt into a shared buffer
 * and builds a board form of thread links. Choosing a thread downloads its dat file and shows 100
 * posts per page, with Next and Prev paging over the same downloaded text. The UI listeners pass
 * the chosen command and item to the worker through fields. A lock on this instance ensures that
 * only one download runs at a time.
 */
package org.sybetro.haruyama.nich;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * One object serves as the screen command listener, the item command listener and the worker
 * Runnable, so it holds all navigation state.
 */
public class NichMIDlet extends MIDlet implements CommandListener,
        ItemCommandListener, Runnable {
    private Form mainForm;

    private Form loadForm;

    private Form paintForm;

    private Form boardForm;

    private Form threadForm;

    private Display display;

    /**
     * Non-null while a worker runs; item commands that arrive meanwhile are dropped. It is read
     * and reset only under the lock on this instance.
     */
    private Thread commandThread;

    /**
     * Set by commandAction(Command, Item) just before the worker starts, and read by run to pick
     * board or thread loading.
     */
    private Command currentCommand;

    private Item currentItem;

    /**
     * Filled by getViaHttpConnection and cleared at the start of each request; after a non-200
     * reply it holds the response code and message instead of a body.
     */
    private StringBuffer buffer = new StringBuffer();

    /**
     * Page state kept by createThreadForm so that Next and Prev can rebuild the form from the
     * already downloaded text without fetching again.
     */
    private int currentThreadIndex;

    private String currentThreadTitle;

    private String currentThreadInput;

    private Alert outOfMemoryAlert;

    private static final int CONNECTION_OK = 0;

    private static final int CONNECTION_FAILED = 1;

    private static final Command CMD_EXIT = new Command("Exit", Command.EXIT,
            1);

    private static final Command CMD_BACK = new Command("Back", Command.BACK,
            1);

    /**
     * CMD_BOARD and CMD_THREAD have identical labels; run tells them apart only by object
     * identity.
     */
    private static final Command CMD_BOARD = new Command("Load", Command.ITEM,
            5);

    private static final Command CMD_THREAD = new Command("Load", Command.ITEM,
            5);

    private static final Command CMD_NEXT = new Command("Next 100",
            Command.SCREEN, 5);

    private static final Command CMD_PREV = new Command("Prev 100",
            Command.SCREEN, 5);

    public NichMIDlet() {
        // Each board item's text is a base URL ending in a slash, because run appends
        // "subject.txt" and createBoardForm appends "dat/".
        mainForm = new Form("2ch\u30d6\u30e9\u30a6\u30b6\u8a66\u4f5c");

        display = Display.getDisplay(this);

        mainForm.addCommand(CMD_EXIT);
        mainForm.setCommandListener(this);

        Item item;
        item = new StringItem("\u643a\u5e2f\u96fb\u8a71\u30b2\u30fc\u30e0",
                "http://hobby7.2ch.net/appli/", Item.HYPERLINK);
        item.setDefaultCommand(CMD_BOARD);
        item.setItemCommandListener(this);
        mainForm.append(item);
        item = new StringItem("\u56fd\u5185\u30b5\u30c3\u30ab\u30fc",
                "http://ex12.2ch.net/soccer/", Item.HYPERLINK);
        item.setDefaultCommand(CMD_BOARD);
        item.setItemCommandListener(this);
        mainForm.append(item);

        // loadForm is shown during the download and paintForm during parsing, so the user sees
        // progress while the worker blocks.
        loadForm = new Form("\u8aad\u307f\u8fbc\u307f\u4e2d");

        paintForm = new Form(" \u63cf\u753b\u4e2d");
    }

    protected void startApp() throws MIDletStateChangeException {
        display.setCurrent(mainForm);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
    }

    public void commandAction(Command command, Item item) {
        // Check-and-start happens under the lock, so a second tap during a load is ignored rather
        // than queued.
        synchronized (this) {
            if (commandThread != null) {
                return;
            }
            currentCommand = command;
            currentItem = item;
            commandThread = new Thread(this);
            commandThread.start();
        }
    }

    /**
     * Back moves up one level: thread (or its OutOfMemoryError alert) to board, and board to main.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == CMD_BACK) {
            if (displayable == boardForm) {
                display.setCurrent(mainForm);
            } else if (displayable == threadForm
                    || displayable == outOfMemoryAlert) {
                display.setCurrent(boardForm);
            }
        } else if (command == CMD_EXIT) {
            try {
                destroyApp(false);
            } catch (MIDletStateChangeException e) {
            }
            // destroyApp does nothing here, so Exit just notifies the platform after the ignored
            // call.
            notifyDestroyed();
        } else if (command == CMD_NEXT) {
            // Paging reuses the stored text and index; for example, Next from index 1 rebuilds at
            // 101, and Prev from 201 rebuilds at 101.
            createThreadForm(currentThreadTitle, currentThreadInput,
                    currentThreadIndex + 100);
        } else if (command == CMD_PREV) {
            createThreadForm(currentThreadTitle, currentThreadInput,
                    currentThreadIndex - 100);
        }
    }

    /**
     * Returns CONNECTION_OK with the Shift_JIS-decoded body in buffer, or CONNECTION_FAILED after
     * a non-200 status. IOExceptions propagate to the caller after the finally block closes
     * whatever was opened.
     */
    private int getViaHttpConnection(String url) throws IOException {
        InputStream is = null;
        InputStreamReader isr = null;
        HttpConnection connection = null;
        long len;

        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent",
                    "Monazilla/1.00 (2chj2me/0.0.1)");
            connection.setRequestProperty("x-2ch-ua", "2chj2me/0.0.1");
            buffer.setLength(0);
            int rc = connection.getResponseCode();
            if (rc != HttpConnection.HTTP_OK) {
                buffer.append("Response Code: " + connection.getResponseCode()
                        + "\n");
                buffer.append("Response Message: "
                        + connection.getResponseMessage() + "\n\n");
                return CONNECTION_FAILED;
            }
            is = connection.openInputStream();
            isr = new InputStreamReader(is, "Shift_JIS");
            // With a known length, the loop reads one char per step; once read returns -1, the
            // remaining steps append nothing.
            if ((len = connection.getLength()) != -1) {
                for (int i = 0; i < len; i++) {
                    int ch;
                    if ((ch = isr.read()) != -1) {
                        buffer.append((char) ch);
                    }
                }
            } else {
                char[] data = new char[256];
                int n;
                // With an unknown length, the loop reads 256-char chunks until read returns -1 or
                // 0; a -1 result appends nothing because the inner loop does not run.
                do {
                    n = isr.read(data, 0, data.length);
                    for (int i = 0; i < n; i++) {
                        buffer.append(data[i]);
                    }
                } while (n > 0);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        System.gc();
        System.err.println("done");
        return CONNECTION_OK;
    }

    /**
     * Runs on the worker thread started by commandAction(Command, Item), never on the UI thread.
     */
    public void run() {
        if (currentCommand == CMD_BOARD) {
            display.setCurrent(loadForm);
            // Starts as FAILED, so an IOException, whose catch is empty, falls through to the
            // failure branch and returns to the main form.
            int rc = CONNECTION_FAILED;
            try {
                rc = getViaHttpConnection(((StringItem) currentItem).getText()
                        + "subject.txt");
            } catch (IOException e) {
            }
            if (rc == CONNECTION_FAILED) {
                display.setCurrent(mainForm);
            } else if (rc == CONNECTION_OK) {
                display.setCurrent(paintForm);
                createBoardForm(currentItem.getLabel(), ((StringItem)
                        currentItem).getText(), buffer.toString());
            }
        } else if (currentCommand == CMD_THREAD) {
            display.setCurrent(loadForm);
            // Drops references to the previous thread's text and form before the download, so the
            // collector can reclaim them on a memory-tight device.
            currentThreadInput = null;
            threadForm = null;
            System.gc();
            int rc = CONNECTION_FAILED;
            String input = null;

            try {
                // A thread item's text is the full dat URL built by createBoardForm, so nothing is
                // appended here.
                rc = getViaHttpConnection(((StringItem) currentItem).getText());
                // Copied here, so that running out of memory for the copy is caught below too.
                input = buffer.toString();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                outOfMemoryAlert = new Alert("OutOfMemoryError",
                        "Thread\u306e\u63cf\u753b\u4e2d\u306b"
                        + "OutOfMemoryError\u304c\u767a\u751f"
                        + "\u3057\u307e\u3057\u305f\u3002", null, null);
                outOfMemoryAlert.setTimeout(Alert.FOREVER);
                outOfMemoryAlert.addCommand(CMD_BACK);
                outOfMemoryAlert.setCommandListener(this);
                display.setCurrent(outOfMemoryAlert);
                // This branch returns early, so it clears commandThread itself; otherwise every
                // later item command would be ignored.
                synchronized (this) {
                    commandThread = null;
                }
                return;
            } catch (IOException e) {
            }

            if (rc == CONNECTION_FAILED) {
                display.setCurrent(boardForm);
            } else if (rc == CONNECTION_OK) {
                display.setCurrent(paintForm);
                // A fresh thread always opens at post 1.
                createThreadForm(currentItem.getLabel(), input, 1);
            }
        }
        synchronized (this) {
            commandThread = null;
        }
    }

    /**
     * Accepts indexes 1 to 1000; outside that range it returns silently and the current screen
     * stays. It first skips index-1 lines; if the text runs out, it shows an alert and returns.
     * For example, with 150 newline-terminated lines and index 201, the search fails at i=151 and
     * the alert reports 150.
     */
    private void createThreadForm(String title, String input, int index) {
        if (index <= 0) {
            return;
        }
        if (index > 1000) {
            return;
        }

        String name;
        String address;
        String dateAndID;
        String body;
        int indexBegin, indexEnd, indexBegin2, indexEnd2;

        indexBegin = 0;
        for (int i = 1; i < index; i++) {
            indexEnd = input.indexOf('\n', indexBegin);
            if (indexEnd == -1) {
                Alert alert = new Alert("\u3053\u306e\u30b9\u30ec\u30c3\u30c9"
                        + "\u306f" + (i - 1)
                        + "\u30ec\u30b9\u3057\u304b\u306a\u3044\u3088"
                        + "\u3046\u3067\u3059\u3002");
                display.setCurrent(alert);
                return;
            } else {
                indexBegin = indexEnd + 1;
            }
        }

        // Form and page state are replaced only after the skip succeeds, so a failed Next leaves
        // the previous page and its state in place.
        threadForm = new Form(title);
        threadForm.addCommand(CMD_BACK);
        currentThreadTitle = title;
        currentThreadInput = input;
        currentThreadIndex = index;
        // Next is offered below 900 and Prev above 100, so page 1 gets only Next.
        if (index < 900) {
            threadForm.addCommand(CMD_NEXT);
        }
        if (index > 100) {
            threadForm.addCommand(CMD_PREV);
        }
        threadForm.setCommandListener(this);

        StringBuffer bodyBuffer = new StringBuffer();

        try {
            // Each line: name<>address<>date and ID<>body<>...
            for (int i = index; i < (index + 100); i++) {
                indexEnd = input.indexOf("<>", indexBegin);
                if (indexEnd == -1) {
                    break;
                }
                name = input.substring(indexBegin, indexEnd);
                indexBegin = indexEnd + 2;

                indexEnd = input.indexOf("<>", indexBegin);
                if (indexEnd == -1) {
                    break;
                }
                address = input.substring(indexBegin, indexEnd);
                indexBegin = indexEnd + 2;

                indexEnd = input.indexOf("<>", indexBegin);
                if (indexEnd == -1) {
                    break;
                }
                dateAndID = input.substring(indexBegin, indexEnd);
                indexBegin = indexEnd + 2;

                indexEnd = input.indexOf("<>", indexBegin);
                if (indexEnd == -1) {
                    break;
                }
                body = input.substring(indexBegin, indexEnd);
                // bodyBuffer is reused for every post; each "<br>" in the body becomes a newline.
                // For example, "a<br>b" becomes "a\nb".
                bodyBuffer.setLength(0);
                System.gc();
                indexBegin2 = 0;
                while (true) {
                    indexEnd2 = body.indexOf("<br>", indexBegin2);
                    if (indexEnd2 == -1) {
                        bodyBuffer.append(body.substring(indexBegin2));
                        break;
                    }
                    bodyBuffer.append(body.substring(indexBegin2, indexEnd2));
                    bodyBuffer.append('\n');
                    indexBegin2 = indexEnd2 + "<br>".length();
                }

                // Skips the rest of the line after the body's "<>"; a final post with no newline
                // after it is not appended.
                indexBegin = indexEnd + 2;
                indexEnd = input.indexOf('\n', indexBegin);
                if (indexEnd == -1) {
                    break;
                } else {
                    indexBegin = indexEnd + 1;
                }
                Item item = new StringItem(
                        new Integer(i).toString() + name + ' ' + address + ' '
                                + dateAndID, bodyBuffer.toString());
                threadForm.append(item);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            outOfMemoryAlert = new Alert("OutOfMemoryError",
                    "Thread\u306e\u63cf\u753b\u4e2d\u306b"
                    + "OutOfMemoryError\u304c\u767a\u751f"
                    + "\u3057\u307e\u3057\u305f\u3002", null, null);
            outOfMemoryAlert.setTimeout(Alert.FOREVER);
            outOfMemoryAlert.addCommand(CMD_BACK);
            outOfMemoryAlert.setCommandListener(this);
            display.setCurrent(outOfMemoryAlert);
            return;
        }


        display.setCurrent(threadForm);
    }

    /**
     * Builds a form of up to 300 thread links from subject.txt text and shows it.
     */
    private void createBoardForm(String title, String boardUrl, String input) {
        boardForm = new Form(title);
        boardForm.addCommand(CMD_BACK);
        boardForm.setCommandListener(this);

        String datFileName;
        String threadName;
        int indexBegin, indexEnd;

        // Each line of subject.txt: dat file name<>thread name
        indexBegin = 0;
        // Lists at most 300 threads. The list stops where no "<>" is left, or where the last thread
        // name has no newline after it.
        for (int i = 0; i < 300; i++) {
            indexEnd = input.indexOf("<>", indexBegin);
            if (indexEnd == -1) {
                break;
            }
            datFileName = input.substring(indexBegin, indexEnd);
            indexBegin = indexEnd + 2;
            indexEnd = input.indexOf('\n', indexBegin);
            if (indexEnd == -1) {
                break;
            }
            threadName = input.substring(indexBegin, indexEnd);
            indexBegin = indexEnd + 1;
            // The link text becomes the dat URL that run later fetches when CMD_THREAD fires on
            // this item.
            Item item = new StringItem(threadName, boardUrl + "dat/"
                    + datFileName, Item.HYPERLINK);
            item.setDefaultCommand(CMD_THREAD);
            item.setItemCommandListener(this);
            boardForm.append(item);
        }

        display.setCurrent(boardForm);
    }
}
