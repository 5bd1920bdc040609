/*
 * MIDlet entry point: startApp stores this instance, starts the Engine singleton and makes it the
 * current display; quit notifies the platform of destruction and then clears instance, so quit
 * needs startApp to have run.
 */
package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Engine;

public class MILEENTRY extends MIDlet {
  public static MILEENTRY instance;
  
  @Override
public final void startApp() throws MIDletStateChangeException {
    instance = this;
    Engine.instance.start();
    Display.getDisplay(this).setCurrent(Engine.instance);
  }
  
  @Override
public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    
  }
  
  @Override
public final void pauseApp() {
    
  }
  
  public static void quit() {
    instance.notifyDestroyed();
    instance = null;
  }
  
}
