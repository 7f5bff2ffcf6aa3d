/*
 * Reads the "/misc.dat" resource into the shared static buffer data and fills static tables from
 * it. A header of shorts at the start of the file gives the offset of each section. load parses
 * level entries, item entries, eight skill values and ten extra-life scores, and keeps the offsets
 * of three more sections. It then splits text messages 3, 4 and 5 into name arrays at %Q and %N
 * markers. loadRecord reads one five-short record on demand and loads the file itself if data is
 * still null.
 */
package obvavik;

import sony20.MainCanvas;

public final class DataLoader 
{
	public static byte[] data = null;

	public static int statsOffset = 0;
	public static int boxOffset = 0;
	public static int regionOffset = 0;

	public static short[] skillValues;

	public static int[] extraLifeScores;


	public static int levelCount = 0;
	public static byte[][] levels;

	public static int recordCount = 1;
	public static byte[][] items;

	public static String[] skillNames;
	public static String[] rankNames;
	public static String[] levelTitles;

	final void load(MainCanvas owner, TextBox textBox)
	{
		data = null;
		data = owner.readResource( "/misc.dat" );

		int count;
		int offset;
		int i;

		// The header is a table of shorts: byte 2 locates the level section, and the shorts at
		// bytes 4 to 18 (all but 10) locate the sections read below and in loadRecord.
		offset = MainCanvas.readShort(data, 2);
		i=0;

		// Each section skips its first two bytes and holds an unsigned count byte at byte 2, so
		// its entries begin at section byte 3.
		count = MainCanvas.unsignedByte(data[offset + i + 2]);
		levelCount = count;
		i += 3;

		levels = new byte[count][];
		// Entries are 13 bytes each, a 2-byte tag plus 11 data bytes, so entry j's tag is at
		// section byte 3+13j; for example, entry 2's data starts at byte 31.
		for(int j=0; j<count; j++)
		{
			// A wrong tag stops parsing early. The remaining entries stay null while levelCount
			// still holds the full count.
			if(MainCanvas.readShort(data, offset + i ) != 0x0001)
				break;
			i += 2;

			levels[j]=new byte[11];
			levels[j][0] = data[offset + i + 0];
			levels[j][1] = data[offset + i + 1];
			levels[j][2] = data[offset + i + 2];
			levels[j][3] = data[offset + i + 3];
			levels[j][4] = data[offset + i + 4];
			levels[j][5] = data[offset + i + 5];
			levels[j][6] = data[offset + i + 6];
			levels[j][7] = data[offset + i + 7];
			levels[j][8] = data[offset + i + 8];
			levels[j][9] = data[offset + i + 9];
			levels[j][10] = data[offset + i + 10];

			i += 11;
		}


		// Header shorts 4, 6 and 12 are section offsets that GameCanvas reads itself.
		regionOffset = MainCanvas.readShort(data, 0+4);
		DataLoader.statsOffset = MainCanvas.readShort(data, 0+6);


		offset = MainCanvas.readShort(data, 0+8);
		i = 0;

		count = MainCanvas.unsignedByte(data[offset + i + 2]);
		i += 3;

		items = new byte[count][];
		// Item entries are 5 bytes, a 0x0014 tag plus 3 data bytes, so entry j's tag sits at
		// section byte 3+5j; a mismatch leaves the rest null, as with levels.
		for(int j =0; j<count; j++ )
		{
			if(MainCanvas.readShort(data, offset + i ) != 0x0014 )
				break;
			i += 2;

			items[j] = new byte[3];

			items[j][0] = data[offset + i + 0];
			items[j][1] = data[offset + i + 1];
			items[j][2] = data[offset + i + 2];

			i += 3;
		}


		boxOffset = MainCanvas.readShort(data, 0+12);


		offset = MainCanvas.readShort(data, 0+14);
		i=0;

		// The count byte and two more bytes are skipped, so the eight shorts come from section
		// bytes 5 to 20 in pairs, and pair j fills skillValues[2j] and [2j+1].
		i += 3;
		skillValues = new short[8];
		i+=2;
		for(int j = 0; j<4; j++ )
		{
			skillValues[j+j] = MainCanvas.readShort(data, offset + i );
			skillValues[j+j+1] = MainCanvas.readShort(data, offset + i+2 );
			i += 4;
		}

		offset = MainCanvas.readShort(data, 0+16);
		i=0;

		// Same layout as the skill section: ten ints from section byte 5, four bytes each, so the
		// last one is read at byte 41.
		i += 3;
		extraLifeScores = new int[10];
		i+=2;

		for(int j = 0; j<10; j++ )
		{
			extraLifeScores[j] = MainCanvas.readInt(data, offset + i );

			i += 4;
		}



		/* message 3: parts separated by %Q */
		String s = textBox.loadMessage(3);
		if( s != null )
		{
			char[] chars = s.toCharArray();

			count = 0;

			// The first pass counts %Q markers, and i++ steps over the Q, so "%Q%Q" counts 2; a
			// lone '%' as the last character ends the scan.
			for(i =0; i<chars.length; i++ )
			{
				if( chars[i] == '%' )	// %
				{
					if( i+1 >= chars.length )
						break;
					else
						if( chars[i+1] == 'Q' )
						{
							count++;
							i++;
						}
				}
			}


			// count is never negative, so skillNames is always rebuilt, possibly as an empty array.
			if( count >= 0 )
			{
				int idx = 0;
				skillNames = new String[count];
				int start = 0;

				// The second pass repeats the same tests, so idx never passes count. Each name
				// runs from just after the previous marker up to this one, and text after the last
				// %Q is dropped; "Run%QJump%Q" gives Run and Jump.
				for(i=0; i<chars.length; i++ )
				{
					if( chars[i] == '%' )	// %
					{
						if( i+1 >= chars.length )
						{
							break;
						}
						else
							if( chars[i+1] == 'Q' )
							{
								skillNames[idx] = s.substring(start, i);
								idx++;

								i++;
								start = i+1;
							}
					}
				}
			}

		}


		s = textBox.loadMessage(4);
		// rankNames and levelTitles accept %Q or %N as terminators. They keep their previous arrays
		// if the message has none.
		count = countFields(s);

		if( count > 0 )
		{
			rankNames = new String[count];

			for(i=0; i<count; i++ )
				rankNames[i] = splitField(s, i);
		}

		s = textBox.loadMessage(5);
		count = countFields(s);

		if( count > 0 )
		{
			levelTitles = new String[count];

			for(i=0; i<count; i++ )
				levelTitles[i] = splitField(s, i);
		}
	}


	/**
	 * Records are 12 bytes, each after a 2-byte tag, and only the first 10 are read as 5 shorts.
	 * id 2 starts at byte 29 of the section. recordCount is updated even when null is returned.
	 */
	public static short[] loadRecord(MainCanvas owner, int id)
	{
		if( data == null )
			data = owner.readResource( "/misc.dat");


		// The short at header byte 18 locates the record section, whose count byte is read
		// unsigned, 0 to 255.
		int offset = MainCanvas.readShort(data, 0 + 18 );

		int size = MainCanvas.unsignedByte(data[offset + 2]);
		DataLoader.recordCount = size;

		if( id >= size )
			return null;


		// The 2-byte tag before each record is stepped over, not checked as load does for its
		// sections.
		int idx = 3;
		idx += 2 + id * 12;
		short[] record = new short[5];

		record[0] = MainCanvas.readShort(data, offset + idx);
		record[1] = MainCanvas.readShort(data, offset + idx + 2);
		record[2] = MainCanvas.readShort(data, offset + idx + 4);
		record[3] = MainCanvas.readShort(data, offset + idx + 6);
		record[4] = MainCanvas.readShort(data, offset + idx + 8);

		return record;
	}


	/**
	 * Returns the text between the (index-1)th and index-th %Q or %N marker, or null if s is null
	 * or has too few markers. For "Ace%NPro%Q", index 1 gives "Pro" and index 2 gives null. Each
	 * call rescans from the start.
	 */
	private static String splitField(String s, int index)
	{
		int field = 0;
		int start = 0;

		if( s == null )
			return null;

		char[] chars = s.toCharArray();

		int i;
		for(i=0; i<chars.length; i++ )
		{
			if( chars[i] == '%' )	// %
			{
				if( i+1 >= chars.length )
				{
					break;
				}
				else
					if( chars[i+1] == 'Q' ||
							chars[i+1] == 'N')
					{
						if( index == field )
						{
							return s.substring(start, i);
						}
						else
						{
							field++;
							i++;
							start = i+1;
						}

					}
			}
		}

		return null;
	}


	/**
	 * Counts %Q and %N markers with the same scan as splitField, so every counted field can be
	 * fetched by its index; null gives 0.
	 */
	private static int countFields(String s)
	{
		if( s == null )
			return 0;

		char[] chars = s.toCharArray();

		int count = 0;

		int i;
		for(i=0; i<chars.length; i++ )
		{
			if( chars[i] == '%' )	// %
			{
				if( i+1 >= chars.length )
				{
					break;
				}
				else
					if( chars[i+1] == 'Q' ||
							chars[i+1] == 'N')
					{
						count++;

						i++;
					}
			}
		}

		return count;
	}
}
