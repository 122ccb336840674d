import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class RecordCodec
{
	/**
	 * Metodo para convertir un record en un array de bytes
	 * 
	 * @param record
	 *            el record que se quiere convertir
	 * @return el array de bytes del record
	 */
	public static byte[] encode(Record record)
	{
		// Stays null if writing throws, so callers can get null.
		byte[] data = null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bytes);
			// Only state 2 writes data. Any other state gives an empty array.
			switch (record.state)
			{
			case 2:
				dout.writeInt(record.value);
			}
			data = bytes.toByteArray();
			dout.close();
			bytes.close();
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		return data;
	}

	/**
	 * Metodo para convertir un array de bytes en un record del tipo especificado
	 * 
	 * @param data
	 *            array de bytes
	 * @param recordId
	 *            tipo de record a leer
	 * @return un "Record" con todos sus datos extraidos del array de bytes
	 */
	public static Record decode(byte[] data, int recordId)
	{
		Record record = null;
		try
		{
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(bytes);
			// Only id 2 builds a Record. Other ids, or data shorter than four bytes, return null.
			switch (recordId)
			{
			case 2:
				record = new Record(din.readInt());
			}
			din.close();
			bytes.close();
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		return record;
	}
}
