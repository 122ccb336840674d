/*
 * Checks RecordCodec: a state-2 Record encodes to 4 bytes and decodes back with id 2, negative
 * values included. Decoding with id 1, or from 3 bytes, gives null, and a state-1 record encodes
 * to nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 15. */
public class RecordCodecTest
{
	@Test
	public void encodeAndDecodeRoundTrip()
	{
		assertEquals(300, RecordCodec.decode(RecordCodec.encode(new Record(300)), 2).value);
		byte[] data = RecordCodec.encode(new Record(-7));
		assertEquals(4, data.length);
		assertEquals(-7, RecordCodec.decode(data, 2).value);
	}

	@Test
	public void otherIdsShortDataAndOtherStatesGiveNothing()
	{
		assertNull(RecordCodec.decode(new byte[] { 0, 0, 1, 44 }, 1));
		assertNull(RecordCodec.decode(new byte[] { 0, 0, 1 }, 2));
		Record record = new Record(5);
		record.state = 1;
		assertEquals(0, RecordCodec.encode(record).length);
	}
}
