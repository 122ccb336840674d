/**
 * One entity, projectile, particle or pickup of GameWorld's pools. A slot is free while its health
 * is 0.
 */
public final class GameState
{
	public byte		type;
	public byte		team;
	/**
	 * World position in pixels, and the height above the ground while jumping.
	 */
	public int		posX;
	public int		posY;
	public int		height;
	public byte		velX;
	public byte		velY;
	public byte		velZ;
	public byte		driftY;
	public byte		accel;
	public byte		friction;
	public byte		maxSpeed;
	public byte		moving;
	public byte		canMoveX;
	public byte		canMoveY;
	public byte		direction;
	public byte		directionStep;
	public int		animFrame;
	public byte		frameCount;
	public byte		frameDelay;
	public byte		boxWidth;
	public byte		boxHeight;
	public short	health;
	public short	maxHealth;
	public short	mana;
	public short	maxMana;
	public short	experience;
	public byte		attack;
	public byte		attackTimer;
	public byte		attacking;
	public byte		aggression;
	public byte		effect;
	public short	effectTimer;
	/**
	 * [slot][0] is the item type and [slot][1] its count.
	 */
	public byte[][]	inventory;

	/**
	 * Constructor de GameState
	 * 
	 * @param type
	 *            tipo de la entidad
	 */
	public GameState(byte type)
	{
		this.type = type;
	}
}
