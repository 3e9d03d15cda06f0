/*
 * Calls TextPanel directly after starting the game once. It checks word wrapping at a pixel width,
 * newline breaks, blank lines, words wider than the panel, scroll limits and wrapping selection.
 * setup's fifth argument is -1 for plain scrolling text and 0 for a selection list starting at
 * item 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextPanelRulesTest {

    private static final String TEXT = "·Help·\nOne two three four five six seven eight nine ten.\nLast";

    /**
     * Runs once before all tests, so every setup call uses the game's real font and line height.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    @Test
    public void wrapsWordsWithinTheWidthAndBreaksAtNewlines() {
        // "three four" plus two pixels fits on one line, but any longer pair of words from TEXT
        // does not, so most lines hold one or two words.
        final int width = Font.getDefaultFont().stringWidth("three four") + 2;
        TextPanel.setup(TEXT, width, 3 * TextPanel.lineHeight, 0, -1, 0, null, null);
        final StringBuilder words = new StringBuilder();
        for (int i = 0; i < TextPanel.lines.size(); i++) {
            final String line = (String) TextPanel.lines.elementAt(i);
            assertTrue(line, Font.getDefaultFont().stringWidth(line) < width);
            words.append(i == 0 ? "" : " ").append(line);
        }
        assertEquals("·Help·", TextPanel.lines.elementAt(0));
        assertEquals("Last", TextPanel.lines.lastElement());
        // Joining the lines with spaces rebuilds TEXT with its newlines as spaces, which proves no
        // word was dropped, split or merged.
        assertEquals(TEXT.replace('\n', ' '), words.toString());
        // A height of three line heights gives three visible lines.
        assertEquals(3, TextPanel.visibleLines);
    }

    @Test
    public void keepsABlankLineAndStartsWithAWordWiderThanThePanel() {
        TextPanel.setup("Unbreakable word\n\nLast", Font.getDefaultFont().stringWidth("Unbreak"), 3 * TextPanel.lineHeight, 0, -1, 0, null, null);
        // A word wider than the panel still gets a line to itself, unbroken.
        assertEquals("Unbreakable", TextPanel.lines.elementAt(0));
        // The lines are "Unbreakable", "word", "" and "Last", so the empty line between the two
        // newlines is kept.
        assertEquals("", TextPanel.lines.elementAt(2));
        // Painting after this layout only has to finish without throwing.
        TextPanel.paintMenu(Image.createImage(60, 60).getGraphics(), 0, 0, 0x14, 0xFFFFFF, 0, 0xFFFFFF);
    }

    @Test
    public void scrollsWithinTheTextOrMovesAWrappingSelection() {
        TextPanel.setup(TEXT, 60, 3 * TextPanel.lineHeight, 0, -1, 0, null, null);
        // With three visible lines, the deepest offset is the line count minus three.
        final int last = TextPanel.lines.size() - 3;
        // Two extra presses check that scrolling stops at that offset.
        for (int i = 0; i < TextPanel.lines.size() + 2; i++) {
            TextPanel.scrollDown();
        }
        assertEquals(last, TextPanel.scrollOffset);
        TextPanel.scrollUp();
        assertEquals(last - 1, TextPanel.scrollOffset);
        for (int i = 0; i < TextPanel.lines.size(); i++) {
            TextPanel.scrollUp();
        }
        assertEquals(0, TextPanel.scrollOffset);

        TextPanel.setup(TEXT, 60, 3 * TextPanel.lineHeight, 0, 0, 0, null, null);
        // In a selection list, UP from item 0 wraps to the last line, and DOWN wraps back to item
        // 0 with the view at the top.
        TextPanel.scrollUp();
        assertEquals(TextPanel.lines.size() - 1, TextPanel.selectedIndex);
        TextPanel.scrollDown();
        assertEquals(0, TextPanel.selectedIndex);
        assertEquals(0, TextPanel.scrollOffset);
    }
}
