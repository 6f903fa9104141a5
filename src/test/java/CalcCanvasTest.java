/*
 * Runs the calculator MIDlet inside a headless MicroEmulator and checks what its canvas draws
 * after key presses. A class setup points user.home at a fresh temporary folder, so the phone file
 * system is empty apart from what a test writes. Before each test, start launches the MIDlet again
 * and waits for its canvas. Each press call feeds keys to that same canvas, so state carries over
 * between the presses of one test. It then captures paint into a string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as MicroEmulator's Headless does, presses keys on the canvas it shows and
 * reads what paint draws: the background's size, then each string and char, '|' before each.
 */
public class CalcCanvasTest {
    /**
     * The tests show UP picking '+', DOWN '-', LEFT '/' and RIGHT '*' as the operator. Plain
     * digits are passed as their char codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, DOT = -5, EXIT = -6, EQUALS = -7,
            CLEAR = -8, SIGN = Canvas.KEY_POUND;

    // The phone's files lie under user.home, read when the first file connection is made
    static File files;

    /**
     * Replaced by each start call, so no calculator state passes from one test to the next.
     */
    CalcCanvas canvas;

    @BeforeClass
    public static void phone() throws Exception {
        // Headless mode must be set before any AWT or emulator class starts up, so it is set once,
        // before the first launch.
        System.setProperty("java.awt.headless", "true");
        File home = Files.createTempDirectory("qcalc").toFile();
        System.setProperty("user.home", home.getPath());
        files = new File(home, ".microemulator/filesystem");
        files.mkdirs();
    }

    @Before
    public void start() throws Exception {
        // Clearing the instance first makes the loop below wait for the MIDlet launched here, not
        // one left from the test before.
        qCalc.instance = null;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--impl",
                "org.microemu.cldc.file.FileSystem", "qCalc"});
        // Polls every 50 ms, up to 100 times, giving the launch about five seconds to set a
        // current displayable.
        for (int i = 0; i < 100; i++) {
            if (qCalc.instance != null && Display.getDisplay(qCalc.instance).getCurrent() != null) {
                canvas = (CalcCanvas) Display.getDisplay(qCalc.instance).getCurrent();
                return;
            }
            Thread.sleep(50);
        }
        fail("the MIDlet showed no canvas");
    }

    /**
     * Keys are delivered straight to keyPressed with no repaint between them, so only the final
     * state is painted. Calls paint makes to Graphics methods other than the three overridden here
     * add nothing to the string.
     */
    String press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
        }
        final StringBuilder drawn = new StringBuilder();
        canvas.paint(new Graphics() {
            public void drawImage(Image image, int x, int y, int anchor) {
                drawn.append(image.getWidth() + "x" + image.getHeight());
            }

            public void drawString(String s, int x, int y, int anchor) {
                drawn.append('|').append(s);
            }

            public void drawChar(char c, int x, int y, int anchor) {
                drawn.append('|').append(c);
            }
        });
        return drawn.toString();
    }

    @Test
    public void startShowsTheCanvasOverTheBundledBackground() {
        // Three empty fields follow the image: first operand, a blank operator and second operand.
        // A result adds '=' and the value as two more fields.
        assertEquals("240x320|| |", press());
    }

    @Test
    public void backgroundIsTheFirstImageOnThePhoneElseTheBundledOne() throws Exception {
        File image = new File(files, "qCalc.gif");
        try {
            // A valid 3x2 GIF named qCalc.gif in the phone files must replace the bundled
            // background. This only shows after a restart.
            ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "gif", image);
            start();
            assertEquals("3x2|| |", press());
            // The same file, overwritten with bytes that are not an image, must make the MIDlet
            // fall back to the 240x320 bundled image.
            FileOutputStream out = new FileOutputStream(image);
            out.write("not an image".getBytes());
            out.close();
            start();
            assertEquals("240x320|| |", press());
        } finally {
            image.delete();
        }
    }

    @Test
    public void digitsFillTheOperandUpToItsCap() {
        // The default device's font is 8 pixels wide: 175 / 8 - 5 = 16 characters
        assertEquals("240x320|1234567890123456| |",
                press('1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '1', '2', '3', '4', '5', '6', '7'));
    }

    @Test
    public void decimalPointOncePerOperand() {
        assertEquals("240x320|12.5|*|3|=|37.5", press('1', '2', DOT, '5', RIGHT, '3', EQUALS));
        // Once a result is shown, the first digit starts a new sum. The second DOT here is
        // ignored.
        assertEquals("240x320|1.55| |", press('1', DOT, '5', DOT, '5'));
    }

    @Test
    public void signTogglesTheEditedOperandUnlessEmpty() {
        assertEquals("240x320|| |", press(SIGN));
        assertEquals("240x320|-5| |", press('5', SIGN));
        // SIGN on the empty second operand does nothing. Two toggles on 3 leave it positive.
        assertEquals("240x320|-5|+|3", press(UP, SIGN, '3', SIGN, SIGN));
    }

    @Test
    public void operatorNeedsAFirstOperandAndIsReplaced() {
        assertEquals("240x320|| |", press(RIGHT));
        assertEquals("240x320|7|*|", press('7', RIGHT));
        // LEFT sets '/', then DOWN replaces it with '-' while the first operand stays 7.
        assertEquals("240x320|7|-|2", press(LEFT, DOWN, '2'));
    }

    @Test
    public void computeShowsTheResultThenStartsAgain() {
        assertEquals("240x320|7|+|8|=|15", press('7', UP, '8', EQUALS));
        // A second EQUALS leaves the shown result as it was.
        assertEquals("240x320|7|+|8|=|15", press(EQUALS));
        assertEquals("240x320|3| |", press('3'));
        assertEquals("240x320|3|/|4|=|0.75", press(LEFT, '4', EQUALS));
        // After a result the first operand is empty, so RIGHT is ignored, as in the test above.
        assertEquals("240x320|| |", press(RIGHT));
        // A lone "." is taken as the first operand, and the sum comes out as NaN.
        assertEquals("240x320|.|+|5|=|NaN", press(DOT, UP, '5', EQUALS));
    }

    @Test
    public void resultWithAnExponentKeepsItOnce() {
        // 100000 * 100000 gives 1.0E10, whose mantissa is short enough to keep whole.
        assertEquals("240x320|100000|*|100000|=|1.0E10",
                press('1', '0', '0', '0', '0', '0', RIGHT, '1', '0', '0', '0', '0', '0', EQUALS));
        // -1.4285714285714143E13: the mantissa is cut to 21 - 3 characters
        assertEquals("240x320|-99999999999999|/|7|=|-1.428571428571414E13", press(CLEAR, '9', '9',
                '9', '9', '9', '9', '9', '9', '9', '9', '9', '9', '9', '9', SIGN, LEFT, '7', EQUALS));
    }

    @Test
    public void clearEmptiesTheEditedOperandAndKeepsTheOperator() {
        assertEquals("240x320|| |", press('1', '2', CLEAR));
        // CLEAR empties only the second operand while it is being edited.
        assertEquals("240x320|7|-|", press('7', DOWN, '8', CLEAR));
        // After a result, CLEAR brings the display back to the empty start state.
        assertEquals("240x320|| |", press('1', EQUALS, CLEAR));
    }

    @Test
    public void exitEndsTheMidlet() {
        press(EXIT);
        // A null context means EXIT made the emulator destroy the MIDlet.
        assertNull(MIDletBridge.getMIDletContext(qCalc.instance));
    }
}
