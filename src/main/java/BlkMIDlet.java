/*
 * Runs the app's lifecycle around one BlockerCanvas game. The first startApp, or the first after
 * destroyApp, creates the canvas, runs it on its own thread and shows it. Later startApp calls
 * show the screen that pauseApp saved and flag a redraw. destroyApp tells the game to exit and
 * waits for its thread unless BlockerCanvas.exitRequested is set, then drops every reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BlkMIDlet extends MIDlet
{
   public static BlkMIDlet instance = null;
   public BlockerCanvas game;
   public Thread gameThread;
   public Displayable previousDisplayable;
   
   public BlkMIDlet()
   {
      instance = this;
   }

   public final void startApp() throws MIDletStateChangeException
   {
      instance = this;
      
      // A null BlockerCanvas.instance means no game exists yet, so a new one is built; otherwise
      // the running game is kept.
      if( BlockerCanvas.instance == null )
      {
         game = new BlockerCanvas();
         
         System.out.println( "App start, Threads: " + Thread.activeCount() );
         
         try
         {
            gameThread = new Thread( game );
            gameThread.start();
            Display.getDisplay( this ).setCurrent( game );
         }
         catch( Throwable ex )
         {
            // If startup throws, stat 0 is bumped and the app shuts down.
            BlockerCanvas.bumpStat( 0 );
            destroyApp( false ); 
            notifyDestroyed();
         }        
      }
      else
      {
         Display.getDisplay( this ).setCurrent( previousDisplayable );
         BlockerCanvas.needsRedraw = true;
      }
   }

   public final void pauseApp()
   {
      previousDisplayable = Display.getDisplay( this ).getCurrent();      
      BlockerCanvas.startPlayTimer();
   }

   public final void destroyApp( boolean unconditional ) throws MIDletStateChangeException
   {
      if( game != null )
      {
         game.exitGame();
      }
      
      if( gameThread != null )
      {
         if( !BlockerCanvas.exitRequested )
         {
            // Wait for thread to exit...
            while( gameThread.isAlive() )
            {
               try
               {
                  Thread.sleep( 100 );
               }
               catch( Exception ex )
               {
                  ex.printStackTrace();
               }
            }
         }
          
         gameThread = null;
      }
      game = null;
      // Clearing this makes the next startApp build a fresh game.
      BlockerCanvas.instance = null;
      System.gc();
      this.notifyDestroyed();
   }
}
