package org.sybetro.haruyama.nich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives NichMIDlet in MicroEmulator's headless host: links are selected and soft keys pressed
 * the way the host does it.
 */
public class NichMIDletTest {
    private MIDlet midlet;

    @Before
    public void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                NichMIDlet.class.getName()});
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("2ch\u30d6\u30e9\u30a6\u30b6\u8a66\u4f5c");
    }

    private Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits, bounded, for a screen with this title, and returns it. */
    private Displayable waitFor(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Displayable screen = current();
            if (screen != null && title.equals(screen.getTitle())) {
                return screen;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen titled " + title + ", but " + current().getTitle());
    }

    private static Vector commands(Displayable screen) throws Exception {
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return (Vector) method.invoke(screen);
    }

    private static String labels(Displayable screen) throws Exception {
        StringBuffer labels = new StringBuffer();
        Vector commands = commands(screen);
        for (int i = 0; i < commands.size(); i++) {
            labels.append(((Command) commands.get(i)).getLabel()).append(';');
        }
        return labels.toString();
    }

    @Test
    public void startShowsMainScreenWithBoardLinksAndExit() throws Exception {
        Form main = (Form) current();
        assertEquals(2, main.size());
        assertLink(main.get(0), "\u643a\u5e2f\u96fb\u8a71\u30b2\u30fc\u30e0",
                "http://hobby7.2ch.net/appli/");
        assertLink(main.get(1), "\u56fd\u5185\u30b5\u30c3\u30ab\u30fc",
                "http://ex12.2ch.net/soccer/");
        assertEquals("Exit;", labels(main));
    }

    private static void assertLink(Item item, String label, String url) {
        assertEquals(label, item.getLabel());
        assertEquals(url, ((StringItem) item).getText());
    }
}
