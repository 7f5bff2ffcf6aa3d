package obvavik;

import sony20.MainCanvas;

public final class DataLoader 
{
	public static byte[] data = null;

	public static int offset = 0;
	public static int total = 0;
	public static int baseIndex = 0;

	public static short[] shortValues;

	public static int[] values;


	public static int entryCount = 0;
	public static byte[][] entries;

	public static int rowCount = 1;
	public static byte[][] scripts;

	public static String[] texts;
	public static String[] names;
	public static String[] labels;

	/**
	 * Parses the misc.dat resource. Header shorts at bytes 2, 8, 14, 16 and 18 are section
	 * offsets. Each section has its record count at +2, and records start at +3, each behind a
	 * 2-byte tag.
	 */
	final void load(MainCanvas owner, TextBox textBox)
	{
		data = null;
		data = owner.readResource( "/misc.dat" );

		int count;
		int offset;
		int i;

		offset = MainCanvas.readShort(data, 2);
		i=0;

		count = MainCanvas.unsignedByte(data[offset + i + 2]);
		entryCount = count;
		i += 3;

		entries = new byte[count][];
		for(int j=0; j<count; j++)
		{
			// A wrong tag stops parsing early. The remaining entries stay null while entryCount
			// still holds the full count.
			if(MainCanvas.readShort(data, offset + i ) != 0x0001)
				break;
			i += 2;

			entries[j]=new byte[11];
			entries[j][0] = data[offset + i + 0];
			entries[j][1] = data[offset + i + 1];
			entries[j][2] = data[offset + i + 2];
			entries[j][3] = data[offset + i + 3];
			entries[j][4] = data[offset + i + 4];
			entries[j][5] = data[offset + i + 5];
			entries[j][6] = data[offset + i + 6];
			entries[j][7] = data[offset + i + 7];
			entries[j][8] = data[offset + i + 8];
			entries[j][9] = data[offset + i + 9];
			entries[j][10] = data[offset + i + 10];

			i += 11;
		}


		// These header shorts, and the one at 12, are plain values, not offsets.
		baseIndex = MainCanvas.readShort(data, 0+4);
		DataLoader.offset = MainCanvas.readShort(data, 0+6);


		offset = MainCanvas.readShort(data, 0+8);
		i = 0;

		count = MainCanvas.unsignedByte(data[offset + i + 2]);
		i += 3;

		scripts = new byte[count][];
		for(int j =0; j<count; j++ )
		{
			if(MainCanvas.readShort(data, offset + i ) != 0x0014 )
				break;
			i += 2;

			scripts[j] = new byte[3];

			scripts[j][0] = data[offset + i + 0];
			scripts[j][1] = data[offset + i + 1];
			scripts[j][2] = data[offset + i + 2];

			i += 3;
		}


		total = MainCanvas.readShort(data, 0+12);


		offset = MainCanvas.readShort(data, 0+14);
		i=0;

		// Skips the 3-byte section header and the 2-byte tag, then reads 4 pairs of shorts.
		i += 3;
		shortValues = new short[8];
		i+=2;
		for(int j = 0; j<4; j++ )
		{
			shortValues[j+j] = MainCanvas.readShort(data, offset + i );
			shortValues[j+j+1] = MainCanvas.readShort(data, offset + i+2 );
			i += 4;
		}

		offset = MainCanvas.readShort(data, 0+16);
		i=0;

		i += 3;
		values = new int[10];
		i+=2;

		for(int j = 0; j<10; j++ )
		{
			values[j] = MainCanvas.readInt(data, offset + i );

			i += 4;
		}



		/* message 3: parts separated by %Q */
		String s = textBox.loadMessage(3);
		if( s != null )
		{
			char[] values = s.toCharArray();

			count = 0;

			// The first pass counts %Q separators and the second cuts the text before each one.
			// Text after the last %Q is dropped, and a trailing '%' ends the scan.
			for(i =0; i<values.length; i++ )
			{
				if( values[i] == '%' )	// %
				{
					if( i+1 >= values.length )
						break;
					else
						if( values[i+1] == 'Q' )
						{
							count++;
							i++;
						}
				}
			}


			// count is never negative, so texts is always rebuilt, possibly as an empty array.
			if( count >= 0 )
			{
				int idx = 0;
				texts = new String[count];
				int start = 0;

				for(i=0; i<values.length; i++ )
				{
					if( values[i] == '%' )	// %
					{
						if( i+1 >= values.length )
						{
							break;
						}
						else
							if( values[i+1] == 'Q' )
							{
								texts[idx] = s.substring(start, i);
								idx++;

								i++;
								start = i+1;
							}
					}
				}
			}

		}


		s = textBox.loadMessage(4);
		// names and labels accept %Q or %N as terminators. They keep their previous arrays if the
		// message has none.
		count = countFields(s);

		if( count > 0 )
		{
			names = new String[count];

			for(i=0; i<count; i++ )
				names[i] = splitField(s, i);
		}

		s = textBox.loadMessage(5);
		count = countFields(s);

		if( count > 0 )
		{
			labels = new String[count];

			for(i=0; i<count; i++ )
				labels[i] = splitField(s, i);
		}
	}


	/**
	 * Records are 12 bytes, each after a 2-byte tag, and only the first 10 are read as 5 shorts.
	 * id 2 starts at byte 29 of the section. rowCount is updated even when null is returned.
	 */
	public static short[] loadRecord(MainCanvas owner, int id)
	{
		if( data == null )
			data = owner.readResource( "/misc.dat");


		int idx = 0;
		int size = 0;
		int offset = MainCanvas.readShort(data, 0 + 18 );
		int i = 0;

		size = MainCanvas.unsignedByte(data[offset + i + 2]);
		DataLoader.rowCount = size;

		if( id >= size )
			return null;


		idx = 3;
		idx += 2 + id * 12;
		short[] tempData = new short[5];

		tempData[0] = MainCanvas.readShort(data, offset + idx);
		tempData[1] = MainCanvas.readShort(data, offset + idx + 2);
		tempData[2] = MainCanvas.readShort(data, offset + idx + 4);
		tempData[3] = MainCanvas.readShort(data, offset + idx + 6);
		tempData[4] = MainCanvas.readShort(data, offset + idx + 8);

		return tempData;
	}


	/**
	 * Returns the text before the index-th %Q or %N. Returns null if there are fewer terminators
	 * or s is null.
	 */
	private static String splitField(String s, int index)
	{
		int field = 0;
		int start = 0;

		if( s == null )
			return null;

		char[] data = s.toCharArray();

		int i;
		for(i=0; i<data.length; i++ )
		{
			if( data[i] == '%' )	// %
			{
				if( i+1 >= data.length )
				{
					break;
				}
				else
					if( data[i+1] == 'Q' ||
							data[i+1] == 'N')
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


	private static int countFields(String s)
	{
		if( s == null )
			return 0;

		char[] data = s.toCharArray();

		int count = 0;

		int i;
		for(i=0; i<data.length; i++ )
		{
			if( data[i] == '%' )	// %
			{
				if( i+1 >= data.length )
				{
					break;
				}
				else
					if( data[i+1] == 'Q' ||
							data[i+1] == 'N')
					{
						count++;

						i++;
					}
			}
		}

		return count;
	}
}
