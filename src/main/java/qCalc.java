/*
 * Starts the calculator: each startApp stores the MIDlet in a static field for the canvas's exit
 * key and shows a new CalcCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class qCalc extends MIDlet {
   private static Display display;
   static qCalc instance;

   public void startApp() {
      instance = this;
      display = Display.getDisplay(this);
      display.setCurrent(new CalcCanvas());
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }
}
