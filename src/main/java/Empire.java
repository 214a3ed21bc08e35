/*
 * Runs the game as a MIDlet: the first start shows a new GameCanvas, pausing remembers the current
 * screen, and a later start shows that saved screen again instead of building a new canvas. The
 * static instance lets other code end the application through exit().
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Empire extends MIDlet{
//**************************************************************************
    public static Empire instance;
    Displayable savedDisplayable = null;
//**************************************************************************
    public Empire(){
        instance = this;
    }//Конструктор класса

//**************************************************************************
    public void startApp(){
        
        // A non-null saved screen means this start is a resume after pauseApp.
        if(savedDisplayable != null){
            Display.getDisplay(this).setCurrent(savedDisplayable);
            return;
        }
        instance = this;
        GameCanvas canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }//startApp()

//**************************************************************************
    public void pauseApp(){
        // Whatever is shown at pause time, possibly not the canvas, is what the next startApp
        // restores.
        savedDisplayable = Display.getDisplay(this).getCurrent();
        
    }//pauseApp()	

//**************************************************************************
    public void destroyApp(boolean unconditional){
	instance.notifyDestroyed();
	instance = null;
    }//destroyApp()
    
//**************************************************************************    
    public static void exit(){       
        // Goes through destroyApp, which calls notifyDestroyed and already sets instance to null.
        instance.destroyApp(true);
        instance = null;
    }//exit() 
}//Class
