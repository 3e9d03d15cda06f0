import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SendToFriendTest {

    private static void send(String number, String text) throws Exception {
        GameHarness.selectMenu(9);
        GameHarness.waitFor(() -> GameHarness.current() instanceof Form, 5000);
        BlockerCanvas.phoneField.setString(number);
        BlockerCanvas.messageField.setString(text);
        GameHarness.command(BlockerCanvas.sendCommand);
    }

    private static void waitForAlert(int text) throws Exception {
        GameHarness.waitFor(() -> GameHarness.current() instanceof Alert
                && BlockerCanvas.getText(text).equals(((Alert) GameHarness.current()).getString()), 5000);
        // The alert stays until dismissed; its OK shows the canvas again.
        Display.getDisplay(BlkMIDlet.instance).setCurrent(BlockerCanvas.instance);
        GameHarness.waitFor(() -> GameHarness.current() == BlockerCanvas.instance, 5000);
    }

    @Test
    public void theFormSendsTheInvitationAndTheTextToTheNumber() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            send("5550123", "Try it");
            waitForAlert(31);
            assertTrue(printed.toString(), printed.toString().contains(
                    "5550123: " + BlockerCanvas.getText(22) + " Try it"));

            send("", "Nobody");
            waitForAlert(32);
            assertTrue(printed.toString(), !printed.toString().contains("Nobody"));
        } finally {
            System.setOut(out);
        }
    }
}
