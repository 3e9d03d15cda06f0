import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A utility class for managing text records that can be rendered within a range via
// a text wrapping algorithm, with the ability to scroll, select, and deselect.
public final class TextPanel
{
   public static int  lineHeight = 12;
   public static int  visibleLines = 3;
   public static int  scrollOffset = 0;
   public static int  selectedIndex = -1;
   public static int  leftPadding = 0;
   public static Image upArrowImage = null;
   public static Image downArrowImage = null;
   public static int arrowHeight = 0;
   public static Vector lines;
   
   /**
    * The parameters shadow the statics of the same names. visibleLines is height/lineHeight, so a
    * height of 40 gives 3. arrowHeight is updated only when an up arrow is given.
    */
   public static void setup( String text, int width, int height, int scrollOffset, final int selectedIndex, final int leftPadding, final Image upArrowImage, final Image downArrowImage )
   {
      Vector lines = wrapText( text, width );
      TextPanel.visibleLines = height / lineHeight;
      TextPanel.scrollOffset = scrollOffset;
      TextPanel.selectedIndex = selectedIndex;
      TextPanel.leftPadding = leftPadding;
      TextPanel.lines = lines;
      TextPanel.upArrowImage = upArrowImage;
      TextPanel.downArrowImage = downArrowImage;
      
      if( TextPanel.upArrowImage != null )
      {
         arrowHeight = TextPanel.upArrowImage.getHeight();
      }
   }
   
   /**
    * With no selection (a negative index) this scrolls the view. Otherwise it moves the selection,
    * wrapping to the last line, and leaves scrollOffset unchanged.
    */
   public static void scrollUp()
   {
      if( selectedIndex < 0 )
      {
         if( scrollOffset > 0 )
         {
            scrollOffset--;
         }
      }
       else if( --selectedIndex < 0 )
      {
         selectedIndex = lines.size() - 1;
      }
   }
   
   public static void scrollDown()
   {
      if( selectedIndex < 0 )
      {
         // With 10 lines and 3 visible, the offset can range from 0 to 7.
         final int maxrows = Math.max( 0, lines.size() - visibleLines );
         
         if( scrollOffset < maxrows )
         {
            scrollOffset++;
         }
      }
      else if( ++selectedIndex > lines.size() - 1 )
      {
         selectedIndex = 0;
      }
   }
   
   public static void paintMenu( Graphics g, int x, int y, int align, int normalColor, int outlineColor, int titleColor )
   {
      final int len;
      int i, shade;
      String line = null;
      
      if( lines == null )
      {
         return;
      }
      
      len = Math.min( scrollOffset + visibleLines, lines.size() );
      g.setColor( normalColor );

      for( i = scrollOffset; i < len; i++ )
      {
         // Lines starting with char 183 are drawn as titles, without leftPadding, even when they
         // are selected. A blank line has no first char and is drawn as plain text.
         if( (line = (String)lines.elementAt( i )).length() > 0 && line.charAt( 0 ) == 183 )
         {
            drawOutlinedText( g, line, outlineColor, titleColor, x, y, align );
            y += lineHeight;
            g.setColor( normalColor );
         }
         else if( i == selectedIndex )
         {
            // shade runs from 0 to 490 in steps of 10 as now advances, and values above 250
            // mirror back down. The highlight therefore pulses 0→250→0 every 1000 units of now.
            // now 6700 gives 350, which is drawn as 150.
            if( (shade = 10 * (int)(Math.abs(BlockerCanvas.now / 20) % 50)) > 250 )
            {
               g.setColor(500 - shade,500 - shade,500 - shade);
            }
            else
            {
               g.setColor( shade, shade, shade );
            }
            g.drawString( line, x + leftPadding, y, align );
            y += lineHeight;
            g.setColor( normalColor );
         }
         else
         {
            drawOutlinedText( g, line, outlineColor, normalColor, x + leftPadding, y, align );
            y += lineHeight;
         }
      }
      
      // Show the scroll arrows only when there is more text in that direction.
      if( TextPanel.upArrowImage != null && TextPanel.downArrowImage != null )
      {
         if( scrollOffset + visibleLines < lines.size() )
         {
            // The down arrow sits in the bottom-right corner with the up arrow directly above it.
            g.drawImage( downArrowImage, BlockerCanvas.screenWidth, BlockerCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT );
         }
         if( scrollOffset > 0 )
         {
            g.drawImage( upArrowImage, BlockerCanvas.screenWidth, BlockerCanvas.screenHeight - arrowHeight, Graphics.BOTTOM | Graphics.RIGHT );
         }
      }
   }
   
   // Draws outlined text by drawing the same text multiple times with
   // different co-ordinates in the font's dark color of the font to thicken
   // the text to the background, then draws the same text over it
   // in the lighter color, giving an outlined appearance.
   public static void drawOutlinedText( Graphics g, String str, int bgColor, int fgColor, int x, int y, int align )
   {
      g.setColor( bgColor );
      g.drawString( str, x - 1, y, align );
      g.drawString( str, x + 1, y, align );
      g.drawString( str, x, y - 1, align );
      g.drawString( str, x, y + 1, align );
      g.setColor( fgColor );
      g.drawString( str, x, y, align );
   }
   
   // Reduce a long string into chunks that can fit within the width of the text panel 
   private static Vector wrapText( String str, int maxWidth )
   {
      // Widths are measured in the default font, so text drawn in another font may not fit the
      // same way. Each word keeps its leading space or newline, and trim removes it at the start
      // of a line. A word wider than maxWidth is never split.
      final Vector l = new Vector();
      int x = 0;
      int wordWidth = 0;
      int lineWidth = 0;
      int spaceIndex = 0;
      
      String carry = "";

      for( x = 0, wordWidth = 0; x != -1; ) 
      {
         // Work out the length of the word
         int idx = str.indexOf( '\n', x + 1 );
         String word;

         // Both searches start at x+1, which skips the separator at x that ended the previous
         // word.
         if( (spaceIndex = str.indexOf( ' ', x + 1 )) == -1 )
         {
            if( idx != -1 )
            {
               word = str.substring( x, idx );
               x = idx;
            }
            else
            {
               word = str.substring( x );
               x = -1;
            }
         }
         else if( idx != -1 && idx < spaceIndex )
         {
            word = str.substring( x, idx );
            x = idx;
         }
         else
         {
            word = str.substring( x, spaceIndex );            
            x = spaceIndex;
            // idx is reset so that a later newline does not end this line early.
            idx = -1;
         }

         // The width includes the word's leading separator. A line wraps once it would reach
         // maxWidth, not only when it would exceed it.
         wordWidth = Font.getDefaultFont().charsWidth( word.toCharArray(), 0, word.length() );

         // Assemble characters into lines
         if( lineWidth + wordWidth < maxWidth ) 
         {
            carry += word;
            lineWidth += wordWidth;
         } 
         else 
         {
            // A word too wide for an empty line starts the line itself.
            if( carry.length() > 0 )
            {
               l.addElement( carry.trim() );
            }
            carry = word;
            lineWidth = wordWidth;
         }

         // Newline
         if( idx > 0 ) 
         {
            l.addElement( carry.trim() );	
            carry = "";
            lineWidth = 0;
         }
      }

      // Last line
      str = carry.trim();
                     
      if( str.length() > 0 ) 
      {
         l.addElement( str );
      }

      return l;
   } 
}
