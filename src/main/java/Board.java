import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

// Encapsulates details of the grid for playing
public final class Board 
{ 
   /**
    * Cell value 0 is empty. Any other value v encodes link tile (v-1)%16+1 (1..16) and colour
    * group (v-1)/16, so 37 is tile 5 in group 2. Tiles 1-4 link down, 5-8 up and down, 9-12 up,
    * and 13-16 neither. Within each four, the first links right, the second both ways, the third
    * left and the fourth neither, so tile 16 is an unlinked block.
    */
   public static TiledLayer grid; 
   public static int        columns;     // # of columns of tiles (the width of the grid in tiles)
   public static int        rows;        // # of rows of tiles
   public static int        originX;
   public static int        originY;
   public static int        pixelWidth;
   public static int        pixelHeight;
   /**
    * setColor(int) ignores the top byte, so this paints black.
    */
   public static int        backgroundColor = 0xFF000000; // The background color.
   public static Vector     fullRows = new Vector();
   private ClearedLine      currentRow;
   public static int        cellSize = 8;
   public static Image      blockImage;
   public static int        theme; // The theme of the grid (purely cosmetic, represents the block colors)
   
   public int               nonEmptyRowCount;
      
   public int                fallSpeed;
   public Vector             fallingBlocks = new Vector();
   public FallingBlock       currentBlock;  
   
   /**
    * Results of computeVerticalLinks and computeHorizontalLinks. They are read straight after each
    * call.
    */
   public static int linkedFirst;
   public static int linkedSecond;
   
   public Board( int columns, int rows )
   {
      Board.columns = columns;
      Board.rows    = rows;
   }
   
   public final void resize( int columns, int rows )
   {
      Board.columns = columns;
      Board.rows    = rows;
      createLayer();
   }
      
   public static void setPosition( int x, int y )
   {
      Board.originX = x;
      Board.originY = y;
      grid.setPosition( x, y );
   }
   
   // Builds the tile layer for the current grid size, choosing a cell size that fits the screen.
   private static void createLayer()
   {
      // Overwritten in the loop. scoreHeight starts at screenHeight/21, and each pass steps the
      // cell size down (10, 8, 6, 5) while the score text plus the grid is wider than the screen.
      // A 320 px screen gives 15, so 10 px cells, then 8, 6 and 5 if still too wide. The loop
      // always ends because scoreHeight reaches 4. Screens under 105 px tall get 4 px cells.
      cellSize = 10;
      // Room beside the grid for a seven-digit score plus 4 px, measured in the default font.
      final int textWidth = 4 + Font.getDefaultFont().charsWidth( "9999999".toCharArray(), 0, 7 );
      int scoreHeight = BlockerCanvas.screenHeight / 21;
      
      do
      {
         if( scoreHeight >= 10 )
         {
            cellSize = 10;
            scoreHeight = 8;
         }
         else if( scoreHeight >= 8 )
         {
            cellSize = 8;
            scoreHeight = 6;
         }
         else if( scoreHeight >= 6 )
         {
            cellSize = 6;
            scoreHeight = 5;
         }
         else if( scoreHeight >= 5 )
         {
            cellSize = 5;
            scoreHeight = 4;
         }
         else
         {
            cellSize = 4;
         }
      }
      while( textWidth + (cellSize * columns) > BlockerCanvas.screenWidth && scoreHeight > 4 );
      
      // One block sheet is loaded per cell size and theme, so each theme needs an image for 10, 8,
      // 6, 5 and 4.
      blockImage = BlockerCanvas.loadImage( "blocks_" + cellSize + "_" + theme + ".png" );
      grid = new TiledLayer( columns, rows, blockImage, cellSize, cellSize );
      originX = cellSize;
      // The grid sits one cell in from the left, with its bottom one cell above the screen bottom.
      originY = BlockerCanvas.screenHeight - ((rows+1) * cellSize);
      grid.setPosition( originX, originY );
      pixelWidth = columns * cellSize;
      pixelHeight = rows * cellSize;
   }
   
   public static void fillRandomBlocks( int xSpawn, int ySpawn, int width, int height )
   {
      for( int y = 0; y < height; y++  )
      {
         int r, count = 0;

         for( int x = 0; x < width; x++ )
         {
            // A row gets at most columns-1 non-zero cells, so a row spanning the whole width never
            // comes out full.
            if( ((r = BlockerCanvas.randomBelow( 21 )) < 7) && count < columns-1 ) 
            { 
               if( r != 0 )
               {
                  count++;
               }
            }
            else 
            { 
               r = 0; 
            }

            // For r from 1 to 6, 16*r is the unlinked tile 16 in group r-1. placeTile then links
            // it to matching neighbours.
            placeTile( grid, xSpawn + x, ySpawn + y, 16 * r );
         }
      }
   }
   
   /**
    * Writes raw values, c[row][column], at (x+column, y+row) without relinking any neighbour.
    */
   public static void setCells( int x, int y, int c[][] )
   {
      for( int r = 0; r < c.length; r++ )
      {
         for( int d = 0; d < c[ r ].length; d++ )
         {
            grid.setCell( x + d, y + r, c[ r ][ d ] );
         }
      }
   }

   // Records the placement of a just-dropped shape on the grid and checks for full rows.
   public final void placeTetromino( Shape shape )
   {
      // The position must already have passed canPlace, or getCell throws for cells outside the
      // grid. Only empty grid cells are written, and values are copied raw, so links come from the
      // shape's own tiles.
      TiledLayer t = shape.layers[ shape.frame ];             
      int r = t.getRows(), c = t.getColumns();
            
      for( int y = 0; y < r; y++  )
      {
         for( int x = 0; x < c; x++ )
         {
            if( grid.getCell( shape.gridX + x, shape.gridY + y ) == 0 )
            {
               grid.setCell( shape.gridX + x, shape.gridY + y, t.getCell( x, y ) );
            }
         }
      }
      
      findFullRows();
   }
   
   // Determines if the LCDUI representation of a shape can legally be placed at it's position
   // on the grid.
   public static boolean canPlace( Shape shape )
   { 
      // Bounds are checked first so the collision scan never indexes outside the grid.
      int y;      
      TiledLayer t = shape.layers[ shape.frame ];      
      final int r = t.getRows();
      final int c = t.getColumns();
            
      // Shape lies outside the board
      if( shape.gridX < 0 || shape.gridX + c > columns
            || shape.gridY < 0 || shape.gridY + r > rows )
      {
         return false;
      }
      
      // Block collides with a dropped block.
      for( y = 0; y < r; y++  )
      {
         for( int x = 0; x < c; x++ )
         {
            if( t.getCell( x, y ) != 0 && grid.getCell( shape.gridX + x, shape.gridY + y ) != 0 )
            {
               return false;
            }
         }
      }      
      
      return true;
   }
   
   // Clears the grid.
   public static void clearGrid()
   {
      grid.fillCells( 0, 0, columns, rows, 0 );
   }
      
   /**
    * Appends in ascending row order, which clearFullRows depends on. A row already queued stays
    * full while it fades, and is not queued again.
    */
   private void findFullRows()
   {
      for( int row = 0; row < rows; row++ )
      {
         if( isRowFull( row ) && !isRowQueued( row ) )
         {
            fullRows.addElement( new ClearedLine( row ) );
         }
      }
   }
   
   private static boolean isRowQueued( int row )
   {
      for( int i = 0; i < fullRows.size(); i++ )
      {
         if( ((ClearedLine)fullRows.elementAt( i )).row == row )
         {
            return true;
         }
      }
      return false;
   }
   
   private static boolean isRowFull( int row )
   {
      for( int column = 0; column < columns; column++ )
      {
         if( grid.getCell( column, row ) == 0 )
         {
            return false;
         }
      }
      return true;
   }
   
   /**
    * Runs only once the oldest queued row has finished fading, then collapses every queued row at
    * once. Entries are walked from the highest row index down. rowOffset counts rows already
    * removed below, so each band between cleared rows drops by that count plus one. With rows 3
    * and 7 of 10 cleared, rows 4-6 move to 5-7, rows 0-2 move to 2-4, and rows 0-1 end empty.
    */
   public final void clearFullRows()
   {
      if( fullRows.size() > 0 && BlockerCanvas.now - ((ClearedLine)fullRows.elementAt( 0 )).time > ClearedLine.fadeDuration )
      {
         int row;
         int rowOffset = 0;
         final int size = fullRows.size();
         
         for( int c = size - 1; c >= 0; c-- )
         {
            final int initialNextRow = (c > 0) ? ((ClearedLine)fullRows.elementAt( c - 1 )).row : 0;
            currentRow = (ClearedLine)fullRows.elementAt( c );
            
            // Fix links on the cleared row's neighbours
            if( currentRow.row + rowOffset < rows - 1 )
            {
               // Strips up links from the row below and down links from the row above, so no tile
               // points into the removed row. The row below has already dropped by rowOffset.
               removeRowUpLinks( currentRow.row + rowOffset + 1 );
            }
            if( currentRow.row > 0 )
            {
               removeRowDownLinks( currentRow.row - 1 );
            }
            
            // Moves all filled bock above down 1 position
            for( row = currentRow.row; row > initialNextRow; row-- )
            {
               for( int column = 0; column < columns; column++ )
               {
                  grid.setCell( column, row + rowOffset, grid.getCell( column, row - 1 ) );
                  grid.setCell( column, row - 1, 0 );
               }
            }
            
            rowOffset++;
         }

         // The listener receives the rows before the queue is emptied.
         BlockerCanvas.instance.onLinesCleared( fullRows );
         
         fullRows.removeAllElements();
      }
   } 

   /**
    * Removes up links: 5-8 become 1-4 and 9-12 become 13-16, keeping the colour group. Empty cells
    * decode to tile 0 and stay as they are.
    */
   private static void removeRowUpLinks( int row )
   {
      for( int i = 0; i < columns; i++ )
      {
         int tile = ((grid.getCell( i, row ) - 1) % 16) + 1;
         int s = ( grid.getCell( i, row ) - 1) / 16;
            
         switch( tile )
         {
            case 5:
               grid.setCell( i, row, 1 + (s * 16) );              
               break;
            case 6:
               grid.setCell( i, row, 2 + (s * 16) );              
               break;
            case 7:
               grid.setCell( i, row, 3 + (s * 16) );              
               break;
            case 8:
               grid.setCell( i, row, 4 + (s * 16) );              
               break;
            case 9:
               grid.setCell( i, row, 13 + (s * 16) );              
               break;
            case 10:
               grid.setCell( i, row, 14 + (s * 16) );              
               break;
            case 11:
               grid.setCell( i, row, 15 + (s * 16) );              
               break;
            case 12:
               grid.setCell( i, row, 16 + (s * 16) );              
               break;
         }            
      }
   }
      
   // Creates a falling block for every empty cell in each non-empty row.
   public final void spawnFallingBlocks()
   {
      // Creates one falling block per empty cell of each non-empty row. Rows that are wholly empty
      // get none.
      fallingBlocks.removeAllElements();
      nonEmptyRowCount = 0;
      
      for( int row = 0; row < rows; row++ )
      {
         if( !isRowEmpty( row ) )
         {
            nonEmptyRowCount++;
            for( int column = 0; column < columns; column++ )
            {
               if( grid.getCell( column, row ) == 0 )
               {
                  fallingBlocks.addElement( new FallingBlock( originX, originY, column, BlockerCanvas.randomRange( -5 * cellSize, 0 ),
                          row, BlockerCanvas.randomRange( 5, 2 * cellSize ), BlockerCanvas.randomSpriteKind() ) );           
               }
            }
         }
      }

      fallSpeed = computeFallSpeed( nonEmptyRowCount );      
   }
   
   /**
    * divisor is 1+2+…+(n+1). With 20 rows and n=4: rowHeight 150, topRow 600, divisor 15, result
    * (3000-600)/15 = 160. With n=0 the result is 3000. All division is integer.
    */
   private static int computeFallSpeed( int nonEmptyRowCount )
   {
      int i = 0;
      int divisor = 0;
      final int rowHeight = 3000 / rows;
      final int topRow = rowHeight * nonEmptyRowCount;
      
      while( i <= nonEmptyRowCount )
      {
         divisor += ( i + 1 );
         i++;
      }
      
      return ( (3000 - topRow ) / divisor );
   }
   
   public static boolean isRowEmpty( int row )
   {
      for( int column = 0; column < columns; column++ )
      {
         if( grid.getCell( column, row ) != 0 )
         {
            return false;
         }
      }
      return true;
   }
   
   // Drops a single block onto the first column, starting at a random one,
   // where it doesn't complete a row.
   public final void dropRandomBlock()
   {
      // Visits every column once, starting at a random one and wrapping through % columns. In each
      // column, the first filled cell from the top gets 0x80 placed just above it. If that
      // completes the row, the placement is undone and the next column is tried; otherwise the
      // method stops. A column with no filled cell, or filled up to row 0, gets nothing.
      int column = BlockerCanvas.randomBelow( columns );
      
      for( int i = 0; i < columns; i++ )
      {
         int selectedColumn = column % columns;
         
         for( int row = 0; row < rows && grid.getCell( selectedColumn, 0 ) == 0; row++ )
         {
            if( grid.getCell( selectedColumn, row ) != 0 && row > 0 )
            {
               grid.setCell( selectedColumn, row - 1, 0x80 );
               if( isRowFull( row - 1 ) )
               {
                  grid.setCell( selectedColumn, row - 1, 0 );
               }
               else 
               {
                  return;
               }
               break;
            }
         }
         column++;
      }
   }
   
   // Shifts the grid up one row and fills the bottom row with blocks,
   // except for the hole column.
   public final static void shiftUp( int hole )
   {
      // Row 0's old contents are overwritten and lost.
      for( int r = 1; r < rows; r++ )
      {
         for( int c = 0; c < columns; c++ )
         {
            grid.setCell( c, r - 1, grid.getCell( c, r ) );
         }
      }

      // Adjust any pending, not yet erased rows for the row shift
      for( int c = 0; c < fullRows.size(); c++ )
      {
         ((ClearedLine)fullRows.elementAt( c )).row--;
      }
      
      for( int c = 0; c < columns; c++ )
      {
         if( c != hole )
         {
            // For hole 9 this is 48, which is the unlinked tile 16 in colour group 2.
            Board.placeTile( grid, c, rows - 1, ( hole % 7 ) * 16 + 16 );
         }
         else
         {
            // removeTile strips the neighbours' links toward the hole before emptying it.
            Board.removeTile( grid, c, rows - 1 );
         }
      }
   }
   
   /**
    * Removes down links: 1-4 become 13-16 and 5-8 become 9-12.
    */
   private static void removeRowDownLinks( int row )
   {
      for( int i = 0; i < columns; i++ )
      {
         int tile = ((grid.getCell( i, row ) - 1) % 16) + 1;
         int s = ( grid.getCell( i, row ) - 1) / 16;
            
         switch( tile )
         {
            case 1:
               grid.setCell( i, row, 13 + (s * 16) );              
               break;
            case 2:
               grid.setCell( i, row, 14 + (s * 16) );              
               break;
            case 3:
               grid.setCell( i, row, 15 + (s * 16) );              
               break;
            case 4:
               grid.setCell( i, row, 16 + (s * 16) );              
               break;
            case 5:
               grid.setCell( i, row, 9 + (s * 16) );              
               break;
            case 6:
               grid.setCell( i, row, 10 + (s * 16) );              
               break;
            case 7:
               grid.setCell( i, row, 11 + (s * 16) );              
               break;
            case 8:
               grid.setCell( i, row, 12 + (s * 16) );              
               break;
         }
            
      }
   }

   // Paints the game board's background, its grid layer (holding all the dropped blocks),
   // and any rows that are currently in the process of being erased.
   public final void paint( Graphics g )
   {
      // Draw the background color behind the grid.
      g.setColor( backgroundColor );
      g.fillRect( originX, originY, pixelWidth, pixelHeight );
      grid.paint( g );
      final int size = fullRows.size();
      if( size > 0 )
      {
         for( int i = 0; i < size; i++ )
         {
            currentRow = (ClearedLine)fullRows.elementAt( i );
            int dt = (int)(BlockerCanvas.now - currentRow.time);
            int y = originY + currentRow.row * cellSize;
            int c;
            
            // Fades from 255 at dt 0 to black at fadeDuration. At half the duration this gives
            // about 128.
            if( dt < ClearedLine.fadeDuration )
            {
               c = 255 - (int)(dt * 255 / ClearedLine.fadeDuration );          
            }
            else
            {
               c = 0;            
            }
            g.setColor( c, c, c );
            g.fillRect( originX, y, pixelWidth, cellSize );
         }
      }
   }
   
   // Clears the rows whose fade has finished.
   public static void removeExpiredRows()
   {
      // Empties expired rows in place without moving the rows above. i and size step back after a
      // removal so that the element shifted into slot i is still checked.
      if( fullRows.size() > 0 )
      {
         for( int i = 0, size = fullRows.size(); i < size; i++ )
         {
            if( BlockerCanvas.now - ((ClearedLine)fullRows.elementAt( i )).time > ClearedLine.fadeDuration )
            {
               grid.fillCells( 0, ((ClearedLine)fullRows.elementAt( i )).row, columns, 1, 0 );
               fullRows.removeElementAt( i );
               i--;
               size--;
            }
         }
      }      
   }
   
   // Paint animated blocks that fall onto the grid upon board clear.
   public final void paintFallingBlocks( Graphics g )
   {
      // A block moves before the landing test. A landed block is clamped to targetY, written to
      // the grid, rechecked for full rows and removed from the list, but currentBlock still paints
      // it once this frame.
      for( int i = 0, size = fallingBlocks.size(); i < size; i++ )
      {
         currentBlock = (FallingBlock)fallingBlocks.elementAt( i );
         
         // Move the block down
         currentBlock.pixelY += currentBlock.speed;
            
         if( currentBlock.pixelY >= currentBlock.targetY )
         {
            // Block fell onto target cell, update the grid and remove the block from
            // the list of falling blocks.
            currentBlock.pixelY = currentBlock.targetY;
            Board.setCells( currentBlock.col, currentBlock.targetRow, new int[][]{{ currentBlock.tile }} );
            findFullRows();  
            fallingBlocks.removeElementAt( i );
            size--;
            i--;
         }
         currentBlock.layer.setPosition( currentBlock.pixelX, currentBlock.pixelY );
         currentBlock.layer.paint( g );
      }
   }
   
   /**
    * Adds an up link: 1-4 become 5-8 and 13-16 become 9-12. Other tiles are unchanged.
    */
   private static int addUpLink( int tile )
   {
      switch( tile )
      {
         case 1: return 5;
         case 2: return 6;
         case 3: return 7;
         case 4: return 8;
         case 13: return 9;
         case 14: return 10;
         case 15: return 11;
         case 16: return 12;
         default:
            return tile;
      }
   }
   
   /**
    * Adds a down link: 9-12 become 5-8 and 13-16 become 1-4.
    */
   private static int addDownLink( int tile )
   {
      switch( tile )
      {
         case 9: return 5;
         case 10: return 6;
         case 11: return 7;
         case 12: return 8;
         case 13: return 1;
         case 14: return 2;
         case 15: return 3;
         case 16: return 4;
         default:
            return tile;
      }
   }
   
        // 1 -> 2
        // 2
        // 3
        // 4 -> 3
        // 5 -> 6
        // 6
        // 7
        // 8 -> 7
        // 9 -> 10
        // 10
        // 11
        // 12 -> 11
        // 13 -> 14
        // 14
        // 15
        // 16 -> 15 
   private static int addLeftLink( int tile )
   {
      // Adds a left link.
      switch( tile )
      {
         case 1: return 2;
         case 4: return 3;
         case 5: return 6;
         case 8: return 7;
         case 9: return 10;
         case 12: return 11;
         case 13: return 14;
         case 16: return 15;
         default: return tile;
      }
   }   
   
       // 3 -> 2
       // 4 -> 1
       // 7 -> 6
       // 8 -> 5
       // 11 -> 10
       // 12 -> 9
       // 15 -> 14
       // 16 -> 13
   private static int addRightLink( int tile )
   {
      // Adds a right link.
      switch( tile )
      {
         case 3: return 2;
         case 4: return 1;
         case 7: return 6;
         case 8: return 5;
         case 11: return 10;
         case 12: return 9;
         case 15: return 14;
         case 16: return 13;
         default: return tile;
      }
   }
   
      // 5 -> 1
      // 6 -> 2
      // 7 -> 3
      // 8 -> 4
      // 9 -> 13
      // 10 -> 14
      // 11 -> 15
      // 12 -> 16
   private static int removeUpLink( int tile )
   {
      // Drops an up link. Used when the tile above is removed.
      switch( tile )
      {
         case 5: return 1;
         case 6: return 2;
         case 7: return 3;
         case 8: return 4;
         case 9: return 13;
         case 10: return 14;
         case 11: return 15;
         case 12: return 16;
         default: return tile;
      }      
   }
   
      // 1 -> 13
      // 2 -> 14
      // 3 -> 15
      // 4 -> 16
      // 5 -> 9
      // 6 -> 10
      // 7 -> 11
      // 8 -> 12
   private static int removeDownLink( int tile )
   {
      // Drops a down link. Used when the tile below is removed.
      switch( tile )
      {
         case 1: return 13;
         case 2: return 14;
         case 3: return 15;
         case 4: return 16;
         case 5: return 9;
         case 6: return 10;
         case 7: return 11;
         case 8: return 12;
         default: return tile;
      }
   }
   
           // 2 -> 1
           // 3 -> 4
           // 6 -> 5
           // 7 -> 8
           // 10 -> 9
           // 11 -> 12
           // 14 -> 13
           // 15 -> 16         
   private static int removeLeftLink( int tile )
   {
      // Drops a left link.
      switch( tile )
      {
         case 2: return 1;
         case 3: return 4;
         case 6: return 5;
         case 7: return 8;
         case 10: return 9;
         case 11: return 12;
         case 14: return 13;
         case 15: return 16;
         default: return tile;
      }
   }
   
           // 1 -> 4
           // 2 -> 3
           // 5 -> 8
           // 6 -> 7
           // 9 -> 12
           // 10 -> 11
           // 13 -> 16
           // 14 -> 15
   private static int removeRightLink( int tile )
   {
      // Drops a right link.
      switch( tile )
      {
         case 1: return 4;
         case 2: return 3;
         case 5: return 8;
         case 6: return 7;
         case 9: return 12;
         case 10: return 11;
         case 13: return 16;
         case 14: return 15;
         default: return tile;
      }
   }
   
   // Computes the linked tiles of two vertically adjacent tiles (t1 above t2).
   private static void computeVerticalLinks( int t1, int t2 )
   {
      // Empty cells also decode to group 0. The zero checks stop a group-0 tile from linking
      // toward an empty neighbour.
      linkedSecond = (t1 != 0 ) ? addUpLink( t2 ) : t2;
      linkedFirst = (t2 != 0) ? addDownLink( t1 ) : t1;
   }
   
   // Computes the linked tiles of two horizontally adjacent tiles (t1 left of t2).
   private static void computeHorizontalLinks( int t1, int t2 )
   {
      // The zero checks play the same role as in computeVerticalLinks.
      linkedFirst = (t2 != 0) ? addRightLink( t1 ) : t1;
      linkedSecond = (t1 != 0) ? addLeftLink( t2 ) : t2;
   }   
   
   // Places a tile on a tile layer, and adjusts other the tile's linkage
   public static void placeTile( TiledLayer tl, int col, int row, int tile )
   {
      // Each same-group neighbour gains a link back, and t1 gathers links from all four sides
      // before the final write. A neighbour is rewritten only when its tile changes, and it keeps
      // its own group through n*16. Placing 16 in group 0 under a group-0 tile 13 turns that tile
      // into 1 and the new tile into 12.
      int n;
      final int maxRows = tl.getRows();
      final int maxColumns = tl.getColumns();
      int t1 = ( tile - 1) % 16 + 1;
      final int s = ( tile - 1) / 16; // Color group of the tile
      
      // Link with the cell above if it has the same color group
      if( row > 0 && s == (n = (tl.getCell( col, row - 1 ) - 1 )/16) )
      {
         int t2 = (tl.getCell( col, row - 1) - 1) % 16 + 1;
         computeVerticalLinks( t2, t1 );
         t1 = linkedSecond;
         
         if( linkedFirst != t2 )
         {
            tl.setCell( col, row - 1, linkedFirst + (n * 16) );
         }
      }
      
      if( row < maxRows - 1 && s == (n = (tl.getCell( col, row + 1 ) - 1 )/16) )
      {
         int t2 = (tl.getCell( col, row + 1 ) - 1) % 16 + 1;
         computeVerticalLinks( t1, t2 );
         t1 = linkedFirst;
         
         if( linkedSecond != t2 )
         {
            tl.setCell( col, row + 1, linkedSecond + (n * 16) );
         }
      }
      
      if( col > 0 && s == (n = (tl.getCell( col - 1, row ) - 1 )/16)   )
      {
         int t2 = (tl.getCell( col - 1, row ) - 1) % 16 + 1;
         computeHorizontalLinks( t2, t1 );
         t1 = linkedSecond;
         
         if( linkedFirst != t2 )
         {
            tl.setCell( col - 1, row, linkedFirst + (n * 16) );
         }
      }
      
      if( col < maxColumns - 1 && s == (n = (tl.getCell( col + 1, row ) - 1 )/16) )
      {
         int t2 = (tl.getCell( col + 1, row ) - 1) % 16 + 1;
         computeHorizontalLinks( t1, t2 );
         t1 = linkedFirst;
         
         if( linkedSecond != t2 )
         {
            tl.setCell( col + 1, row, linkedSecond + (n * 16) );
         }            
      }

      // Update the grid
      tl.setCell( col, row, t1 + s * 16 );
   }
   
   // Remove a block at a given position in the tile layer grid, and adjust
   // the surrounding blocks so they don't have defunct linkage
   public static void removeTile( TiledLayer grid, int col, int row )
   {
      // Only neighbours in the removed tile's colour group lose their link toward it.
      int gridRows = grid.getRows();
      int gridCols = grid.getColumns();
      int g, s = (grid.getCell( col, row ) - 1) / 16;
      
      // Scan above and fix the tile
      if( row > 0 && s == (g = (grid.getCell( col, row - 1 ) - 1 )/16) )
      {
         grid.setCell( col, row - 1, removeDownLink(  (grid.getCell( col, row - 1) - 1) % 16 + 1 ) + g * 16 );
      }
      
      if( row < gridRows - 1 && s == (g = (grid.getCell( col, row + 1 ) - 1 )/16) )
      {
         grid.setCell( col, row + 1, removeUpLink( (grid.getCell( col, row + 1 ) - 1) % 16 + 1 ) + g * 16 );
      }
      
      if( col > 0 && s == (g = (grid.getCell( col - 1, row ) - 1 )/16)   )
      {
         grid.setCell( col - 1, row, removeRightLink( (grid.getCell( col - 1, row ) - 1) % 16 + 1 ) + g * 16 );
      }
      
      if( col < gridCols - 1 && s == (g = (grid.getCell( col + 1, row ) - 1 )/16) )
      {
         grid.setCell( col + 1, row, removeLeftLink( (grid.getCell( col + 1, row ) - 1) % 16 + 1 ) + g * 16);
      }
      
      // Clean up the dropped tile, setting it to an empty cell
      grid.setCell( col, row, 0 );
   }
   
}
