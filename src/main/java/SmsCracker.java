import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The value-added services, bought by SMS. A row is paid once both of its messages went out, and
 * only then; every slot also holds an int value.
 */
public final class SmsCracker
{
	/**
	 * One row a purchase: 0 the SMS number, 1 the label while unpaid, 2 the label once paid, 3 and
	 * 4 the texts of its first and second message, 5 the description. The last row is "back".
	 */
	public static String[][]	messages	= {
			{ "10669500", "正版激活", "已激活", "WW1A", "WW1B", "激活后畅玩全部六个关卡" },
			{ "10669500", "购买续关", "已购续关", "WW2A", "WW2B", "获得三次从存档关卡继续的机会" },
			{ "10669500", "无敌模式", "已开无敌", "WW3A", "WW3B", "我方不再受到任何伤害" },
			{ "10669500", "无限魔法", "已开魔法", "WW4A", "WW4B", "施放法术不再消耗魔法" },
			{ null, "返回", "返回" } };
	/**
	 * Messages sent for each row, out of 2.
	 */
	public static int[]			counters	= new int[messages.length];
	/**
	 * Follow the rows of slot 3 (no damage to our side) and of the fourth row (spells cost no
	 * mana).
	 */
	public static boolean		enabled3;
	public static boolean		enabled4;
	private static boolean[]	paid		= new boolean[messages.length];
	private static int[]		values		= new int[Settings.slot5 + 1];

	public static boolean isEnabled(int slot)
	{
		return paid[slot];
	}

	public static int getValue(int slot)
	{
		return values[slot];
	}

	public static void setValue(int slot, int value)
	{
		values[slot] = value;
	}

	/**
	 * Envia el siguiente SMS de la fila; si falla, la fila queda sin pagar
	 * 
	 * @param row
	 *            fila de messages
	 */
	public void start2(int row)
	{
		try
		{
			MessageConnection conn = (MessageConnection) Connector.open("sms://" + messages[row][0]);
			TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(messages[row][3 + counters[row]]);
			conn.send(msg);
			conn.close();
		}
		catch (Exception err)
		{
			err.printStackTrace();
			return;
		}
		counters[row]++;
		if (counters[row] == 2)
		{
			paid[row] = true;
			// A paid continue row gives three continues.
			if (row == Settings.slot2)
			{
				values[row] += 3;
			}
			enabled3 = paid[Settings.slot3];
			enabled4 = paid[3];
		}
	}
}
