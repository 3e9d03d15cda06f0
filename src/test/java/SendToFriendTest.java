/*
 * Checks the send-to-friend form with standard output captured, since the SMS connection prints
 * what it sends. A Gate installed as the game's connection blocks the next send in close() until
 * the test releases its latch. A second send made meanwhile must get the busy alert and turn the
 * clock on. Releasing the gate must end with the success alert, the clock off and the invitation
 * printed after the number. A send with an empty number must end with the failure alert and print
 * nothing. Neither the text of the rejected busy send nor the text of the failed send may appear
 * in the output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.junit.Test;

public class SendToFriendTest {

    /**
     * A send first closes the connection left from the last one. This one holds the send there
     * until the test lets it go, so that its alert comes after the canvas the command showed.
     */
    private static final class Gate implements MessageConnection {
        /**
         * One countDown releases the single close waiting on this latch; after that, close returns
         * at once, so each held send needs a new Gate.
         */
        final CountDownLatch open = new CountDownLatch(1);

        public void close() {
            try {
                open.await();
            } catch (InterruptedException ex) {
                // close cannot throw InterruptedException here, so an interrupt is turned into an
                // unchecked exception that fails the send.
                throw new IllegalStateException(ex);
            }
        }

        /**
         * Every other method throws, so the game may use this Gate only to close it.
         */
        public Message newMessage(String type) {
            throw new UnsupportedOperationException();
        }

        public Message newMessage(String type, String address) {
            throw new UnsupportedOperationException();
        }

        public int numberOfSegments(Message message) {
            throw new UnsupportedOperationException();
        }

        public Message receive() {
            throw new UnsupportedOperationException();
        }

        public void send(Message message) {
            throw new UnsupportedOperationException();
        }

        public void setMessageListener(MessageListener listener) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Menu item 9 opens the form. Returns whatever the send command shows at once, then waits
     * until the game canvas is current again.
     */
    private static Displayable send(String number, String text) throws Exception {
        GameHarness.selectMenu(9);
        GameHarness.waitFor(() -> GameHarness.current() instanceof Form, 5000);
        BlockerCanvas.phoneField.setString(number);
        BlockerCanvas.messageField.setString(text);
        final Displayable shown = GameHarness.command(BlockerCanvas.sendCommand);
        GameHarness.waitFor(() -> GameHarness.current() == BlockerCanvas.instance, 5000);
        return shown;
    }

    private static Gate hold() {
        final Gate gate = new Gate();
        // Puts the Gate where the next send will close it first, so that send blocks until the
        // latch opens.
        BlockerCanvas.smsConnection = gate;
        return gate;
    }

    private static void waitForAlert(int text) throws Exception {
        // Waits up to five seconds for an alert whose text equals game text number text, then
        // dismisses it.
        GameHarness.waitFor(() -> GameHarness.current() instanceof Alert
                && BlockerCanvas.getText(text).equals(((Alert) GameHarness.current()).getString()), 5000);
        GameHarness.dismissAlert();
    }

    @Test
    public void theFormSendsTheInvitationAndTheTextToTheNumber() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        // Autoflush makes each println land in the buffer straight away.
        System.setOut(new PrintStream(printed, true));
        try {
            Gate gate = hold();
            send("5550123", "Try it");
            // A second send while the first runs shows the busy alert and the clock.
            final Displayable busy = send("5550199", "Again");
            // The second send is refused while the first is held, so its command shows an alert
            // with text 30 instead of the canvas.
            assertEquals(BlockerCanvas.getText(30), ((Alert) busy).getString());
            assertTrue(BlockerCanvas.showClock);
            gate.open.countDown();
            waitForAlert(31);
            assertFalse(BlockerCanvas.showClock);
            // The printed line is the number, a colon, invitation text 22, a space and the typed
            // text.
            assertTrue(printed.toString(), printed.toString().contains(
                    "5550123: " + BlockerCanvas.getText(22) + " Try it"));

            // The first gate's latch is already at zero, so a new one is needed to hold this send.
            gate = hold();
            send("", "Nobody");
            gate.open.countDown();
            waitForAlert(32);
            // "Again" was never sent because the busy send was dropped; "Nobody" is missing
            // because an empty number fails with alert 32.
            assertFalse(printed.toString(), printed.toString().contains("Nobody") || printed.toString().contains("Again"));
        } finally {
            // Restores the real stream even when an assertion fails.
            System.setOut(out);
        }
    }
}
