/*
 * Runs the game as a MIDlet: the constructor builds the shared canvas and static scores object,
 * startApp shows the canvas, and destroyApp clears the display, stops the timer and closes the
 * record store.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ww_Main extends MIDlet
{
	public Display			display;
	public static MainCanvas	gameCanvas;
	public static SmsCracker	scores;

	/**
	 * Constructor de la clase principal
	 */
	public ww_Main()
	{
		scores = new SmsCracker();

		display = Display.getDisplay(this);
		gameCanvas = new MainCanvas(this);
		gameCanvas.screenState = 13;
		gameCanvas.inGame = 1;
	}

	/**
	 * MIDlet Methods
	 */
	public void startApp()
	{
		display.setCurrent(gameCanvas);
	}

	/**
	 * MIDLet methods
	 */
	public void pauseApp()
	{}

	/**
	 * MIDLet methods
	 */
	public void destroyApp(boolean unconditional)
	{
		display.setCurrent(null);
		gameCanvas.stopTimer();
		gameCanvas.recordStore.closeStore();
		// Called only after the cleanup above, because the platform may end the MIDlet once it is
		// told.
		notifyDestroyed();
	}
}
