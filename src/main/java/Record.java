/**
 * One int value and the state that tells RecordCodec whether it is written (state 2).
 */
public final class Record
{
	public int	value;
	public int	state;

	/**
	 * Constructor de Record
	 * 
	 * @param value
	 *            el valor guardado
	 */
	public Record(int value)
	{
		this.value = value;
		this.state = 2;
	}
}
