import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Tables of names and scores, best first, kept in record 1 of a record store: table by table, each
 * entry's name (UTF) and score (int).
 */
public class HallOfFame
{
	private String storeName;
	private boolean higherFirst;
	private String[][] names;
	private int[][] scores;

	public HallOfFame(String storeName, String defaultName, int defaultScore, int tables, int count, boolean higherFirst) throws Exception
	{
		this.storeName = storeName;
		this.higherFirst = higherFirst;
		names = new String[tables][count];
		scores = new int[tables][count];

		RecordStore db = RecordStore.openRecordStore(storeName, true);

		try
		{
			DataInputStream dis = null;

			// Only an empty store gives the defaults. A record holding fewer than tables × count
			// entries makes readUTF or readInt throw EOFException, and the finally still closes
			// the store.
			if (db.getNumRecords() > 0)
				dis = new DataInputStream(new ByteArrayInputStream(db.getRecord(1)));

			for (int t = 0; t < tables; t++)
			{
				for (int i = 0; i < count; i++)
				{
					names[t][i] = dis != null ? dis.readUTF() : defaultName;
					scores[t][i] = dis != null ? dis.readInt() : defaultScore;
				}
			}
		}
		finally
		{
			db.closeRecordStore();
		}
	}

	public int getCount()
	{
		// All tables have the same length, so table 0 answers for all; with zero tables this
		// throws.
		return scores[0].length;
	}

	public String getName(int table, int index)
	{
		return names[table][index];
	}

	public int getScore(int table, int index)
	{
		return scores[table][index];
	}

	// A score ranks above an entry only when it is strictly better, so a tie ranks below it.
	private boolean ranksAbove(int score, int other)
	{
		return higherFirst ? score > other : score < other;
	}

	public boolean qualifies(int table, int score)
	{
		// Beating the last entry is enough to get in. With count 0 the index is -1 and throws.
		return ranksAbove(score, scores[table][getCount() - 1]);
	}

	public void addEntry(int table, String name, int score)
	{
		// Ties go below, so a new 50 among 50, 50, 40 lands at index 2. A score that ranks above
		// no entry leaves the table unchanged.
		for (int i = 0; i < getCount(); i++)
		{
			if (ranksAbove(score, scores[table][i]))
			{
				// The entries below move down one place and the last one drops out.
				for (int j = getCount() - 1; j > i; j--)
				{
					names[table][j] = names[table][j - 1];
					scores[table][j] = scores[table][j - 1];
				}

				names[table][i] = name;
				scores[table][i] = score;
				return;
			}
		}
	}

	public void save() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);

		for (int t = 0; t < scores.length; t++)
		{
			for (int i = 0; i < getCount(); i++)
			{
				dos.writeUTF(names[t][i]);
				dos.writeInt(scores[t][i]);
			}
		}

		byte[] data = bytes.toByteArray();
		RecordStore db = RecordStore.openRecordStore(storeName, true);

		try
		{
			// The table always sits in record 1, the id the first addRecord of an empty store
			// gets; later saves overwrite it.
			if (db.getNumRecords() == 0)
				db.addRecord(data, 0, data.length);
			else
				db.setRecord(1, data, 0, data.length);
		}
		finally
		{
			db.closeRecordStore();
		}
	}
}
