import java.util.TimerTask;

/**
 * One frame of the game: raises the canvas's slideOffset a step, up to centerX, so menus take
 * input again after an action, and asks the canvas to repaint.
 */
public final class RepaintTask extends TimerTask
{
	private MainCanvas	canvas;

	public RepaintTask(MainCanvas canvas)
	{
		this.canvas = canvas;
	}

	public void run()
	{
		canvas.slideOffset = Math.min(canvas.slideOffset + 5, canvas.centerX);
		canvas.repaint();
	}
}
