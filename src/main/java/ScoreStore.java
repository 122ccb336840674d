import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Keeps one 5-byte header record (tag 1 plus an int) and 13-byte entry records (tag 2 plus three
 * ints). All ints are big-endian.
 */
public final class ScoreStore
{
	private RecordStore	store;
	/**
	 * 0 means no header record is known yet. RMS record ids start at 1, so 0 never names a stored
	 * record.
	 */
	private int			headerRecordId	= 0;
	private byte[]		headerBuffer	= new byte[5];
	private int			entryRecordId;
	private byte[]		entryBuffer;

	/**
	 * Constructor de ScoreStore
	 */
	public ScoreStore()
	{
		this.headerBuffer[0] = 1;
		writeIntAt(this.headerBuffer, 1, 0);

		this.entryRecordId = 0;
		// Entry layout: byte 0 is the tag, bytes 1-4 the key, 5-8 the score and 9-12 the bonus.
		this.entryBuffer = new byte[13];
		this.entryBuffer[0] = 2;
		writeIntAt(this.entryBuffer, 1, 0);
	}

	/**
	 * Devuelve el numero de entradas en el "RecordStore"
	 * 
	 * @return el numero de entradas en el "RecordStore", -1 si no esta abierto
	 */
	public final int getRecordCount()
	{
		if (this.store == null)
		{
			return -1;
		}
		try
		{
			return this.store.getNumRecords();
		}
		catch (RecordStoreNotOpenException err)
		{
			return -1;
		}
	}

	/**
	 * Abre el "RecordStore" de la base de datos
	 * 
	 * @return true si se abrio correctamente
	 */
	public final boolean openStore()
	{
		try
		{
			// Creates the store if it is absent. On failure store stays null and the method
			// returns false.
			this.store = RecordStore.openRecordStore("WarMonsterScores", true);
		}
		catch (RecordStoreException err)
		{}
		if (this.store == null)
		{
			return false;
		}
		try
		{
			this.headerRecordId = 0;
			RecordEnumeration re = this.store.enumerateRecords(null, null, false);
			while (re.hasNextElement())
			{
				int recordId = re.nextRecordId();
				int size = this.store.getRecordSize(recordId);
				if (size != 5)
				{
					continue;
				}
				int numRead = this.store.getRecord(recordId, this.headerBuffer, 0);
				if (numRead != 5)
				{
					continue;
				}
				// Only the first 5-byte record tagged 1 is taken. If none matches,
				// headerRecordId stays 0 and the next save adds a header.
				if (this.headerBuffer[0] == 1)
				{
					this.headerRecordId = recordId;
					break;
				}
			}
			re.destroy();
			return true;
		}
		catch (RecordStoreException err)
		{
			err.printStackTrace();
		}
		return false;
	}

	/**
	 * Cierra el "RecordStore" de la base de datos
	 */
	public final void closeStore()
	{
		try
		{
			if (this.store != null)
			{
				this.store.closeRecordStore();
			}
		}
		catch (RecordStoreException err)
		{}
	}

	/**
	 * Guarda los datos del "RecordStore"
	 * 
	 * @param key
	 *            valor guardado en la cabecera y usado para buscar la entrada
	 * @return true si no hubo error al salvar la informacion
	 */
	public final boolean saveProgress(int key)
	{
		writeIntAt(this.headerBuffer, 1, key);
		writeIntAt(this.entryBuffer, 1, key);
		if (this.store == null)
		{
			return false;
		}
		try
		{
			// The header is added once and its id kept, so later saves overwrite it instead of
			// adding copies.
			if (this.headerRecordId == 0)
			{
				this.headerRecordId = this.store.addRecord(this.headerBuffer, 0, this.headerBuffer.length);
			}
			else
			{
				this.store.setRecord(this.headerRecordId, this.headerBuffer, 0, this.headerBuffer.length);
			}
		}
		catch (RecordStoreException err)
		{
			err.printStackTrace();
			return false;
		}
		// Loads the entry with this key, or resets the buffer to a new zeroed entry, so getScore
		// and getBonus follow that key. A failed read is reported as a failed save.
		return findEntry(key);
	}

	/**
	 * Busqueda de una entrada en el "RecordStore"; si no existe, prepara una nueva
	 * 
	 * @param key
	 *            valor númerico
	 * @return true si no hubo error, false si fallo la lectura
	 */
	public final boolean findEntry(int key)
	{
		try
		{
			this.entryRecordId = 0;
			RecordEnumeration re = this.store.enumerateRecords(null, null, false);
			while (re.hasNextElement())
			{
				int recordId = re.nextRecordId();
				int size = this.store.getRecordSize(recordId);
				if (size != 13)
				{
					continue;
				}
				int numRead = this.store.getRecord(recordId, this.entryBuffer, 0);
				if (numRead != 13)
				{
					continue;
				}
				if (this.entryBuffer[0] == 2)
				{
					if (readIntAt(this.entryBuffer, 1) == key)
					{
						this.entryRecordId = recordId;
						re.destroy();
						return true;
					}
				}
			}
			re.destroy();
		}
		catch (RecordStoreException err)
		{
			err.printStackTrace();
			return false;
		}
		// With no match, the buffer becomes a new entry, and entryRecordId 0 makes saveEntry add
		// it.
		this.entryBuffer[0] = 2;
		writeIntAt(this.entryBuffer, 1, key);
		writeIntAt(this.entryBuffer, 5, 0);
		writeIntAt(this.entryBuffer, 9, 0);
		return true;
	}

	/**
	 * Extrae un entero de un array de "byte"
	 * 
	 * @param buffer
	 *            array de bytes
	 * @param offset
	 *            posicion donde empieza a leer
	 * @return valor lecido del array
	 */
	private static int readIntAt(byte[] buffer, int offset)
	{
		// Big-endian, so bytes 00 00 01 2C give 300 and FF FF FF FF give -1.
		int value = 0;
		value |= (buffer[(offset + 0)] & 0xFF) << 24;
		value |= (buffer[(offset + 1)] & 0xFF) << 16;
		value |= (buffer[(offset + 2)] & 0xFF) << 8;
		value |= (buffer[(offset + 3)] & 0xFF) << 0;
		return value;
	}

	/**
	 * Escribe un entero en un array de "byte"
	 * 
	 * @param buffer
	 *            array de bytes
	 * @param offset
	 *            posicion donde empieza a escribir
	 * @param value
	 *            valor a escribir
	 */
	private static void writeIntAt(byte[] buffer, int offset, int value)
	{
		buffer[(offset + 0)] = (byte) (value >> 24 & 0xFF);
		buffer[(offset + 1)] = (byte) (value >> 16 & 0xFF);
		buffer[(offset + 2)] = (byte) (value >> 8 & 0xFF);
		buffer[(offset + 3)] = (byte) (value >> 0 & 0xFF);
	}

	/**
	 * Guarda una entrada en el "RecordStore"
	 * 
	 * @param score
	 *            total
	 * @param bonus
	 *            bonus
	 * @return true si no hubo error al salvar
	 */
	public final boolean saveEntry(int score, int bonus)
	{
		writeIntAt(this.entryBuffer, 5, score);
		writeIntAt(this.entryBuffer, 9, bonus);
		try
		{
			// The first save of a new entry adds it and keeps the id. Later saves overwrite that
			// record.
			if (this.entryRecordId == 0)
			{
				this.entryRecordId = this.store.addRecord(this.entryBuffer, 0, this.entryBuffer.length);
			}
			else
			{
				this.store.setRecord(this.entryRecordId, this.entryBuffer, 0, this.entryBuffer.length);
			}
			return true;
		}
		catch (RecordStoreException err)
		{
			err.printStackTrace();
		}
		return false;
	}

	/**
	 * Metodo que devuelve el puntaje total
	 * 
	 * @return el puntaje total
	 */
	public final int getScore()
	{
		// Reads the buffer, not the store, so the value comes from the last findEntry or
		// saveEntry.
		return readIntAt(this.entryBuffer, 5);
	}

	/**
	 * Metodo que devuelve el puntaje por Wave
	 * 
	 * @return el puntaje por Wave
	 */
	public final int getBonus()
	{
		return readIntAt(this.entryBuffer, 9);
	}
}
