/*
 * MIDlet entry point: builds the game model and its canvas, shows the canvas on start and clears
 * the display on destroy.
 */
package com.fenteza.SingleMj;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SingleMjMidlet extends MIDlet {

	private Display display = Display.getDisplay(this);
	private MjGameCanvas canvas;
        /**
         * Created during field setup, before the constructor body, so it exists when passed to the
         * canvas.
         */
        private MahjongGame model = new MahjongGame(this);

	public SingleMjMidlet() {
		super();

                canvas  = new MjGameCanvas(this, model);
	}

	protected void startApp() throws MIDletStateChangeException {
                display.setCurrent(canvas);
                // Prints total and free heap on each start.
                System.out.println(Runtime.getRuntime().totalMemory());
                System.out.println(Runtime.getRuntime().freeMemory());
	}
	
	protected void pauseApp() {

	}

	protected void destroyApp(boolean arg0)
		throws MIDletStateChangeException {
		display.setCurrent(null);
		notifyDestroyed();
		canvas = null;

	}

}
