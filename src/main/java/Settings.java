/**
 * The slots of SmsCracker that the game reads. Slots 1 to 3 are rows of the services table;
 * slot 5 is no purchase: it counts the player's unspent stat points.
 */
public final class Settings
{
	public static final int	slot1	= 0;
	public static final int	slot2	= 1;
	public static final int	slot3	= 2;
	public static final int	slot5	= 4;
}
