/**
 * A box given by its size and its centre, in world pixels.
 */
public final class Bounds
{
	public int	width;
	public int	height;
	public int	centerX;
	public int	centerY;
}
