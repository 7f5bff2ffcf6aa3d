/*
 * Runs screen transitions chosen by start(type), advanced by update and painted by paintFrame each
 * frame. Types 5 to 8 use the phase machine in draw: types 5 and 6 wipe a row of staggered tiles
 * across the screen, and types 7 and 8 move two bars between the top and bottom edges. Types 1 to
 * 4 grow or shrink black squares in a grid of cellSpan cells, and types 12 and 13 step through
 * frames of image 2 over that grid. update returns true once the type reaches 10 or 11 or flag
 * 0x02 is set. bind must supply the canvas and images before paintFrame runs.
 */
package obvavik;

import javax.microedition.lcdui.Image;
import sony20.Character;

final class TransitionEffect 
{
	int type;
	/**
	 * Added to each cell per update in types 1 to 4; with cellSpan 32, a cell fills in four calls.
	 */
	int rate = 8;
	
	/**
	 * Pixel size of one grid cell and of each frame drawn from image 2 in types 12 and 13.
	 */
	int cellSpan = 32;
	
	int rows;
	int columns;
	
	int active;			// rows in play (types 1-2) or animation frame (types 12-13)
	
	
	/**
	 * Per-cell progress, indexed [row][column]; only 10 rows are allocated.
	 */
	int[][] grid;
	/**
	 * Visible columns per row for types 1 and 2, starting at 1.
	 */
	int[] counts;
	/**
	 * Pixel start of row or column i, i*cellSpan, used for both axes.
	 */
	int[] positions;
	
	public int originX;
	public int originY;
	
	public int width;
	public int speed;
	public int color;
	/**
	 * Bit 0x01 draws the edge lines, 0x02 marks the animation finished, and 0x04 freezes offset.
	 */
	int flags;
	
	/**
	 * Band or tile progress in pixels, moved by speed on each draw until it passes limit or drops
	 * below 0.
	 */
	public int offset;
	public int tileHeight;
	public int tileWidth;
	public int limit;
	
	public int stagger;
	public int phase;

	int lineColor;
	
	/**
	 * Lower edge that the bottom band in phases 6, 8 and 9 grows up from.
	 */
	int bottom;

	static ImageCache assets;
	static Character canvas;
	
	
	/**
	 * Must run before paintFrame, which draws through these statics rather than through a passed
	 * graphics object.
	 */
	static void bind(Character g, ImageCache res)
	{
		canvas = g;
		assets = res;
	}
	
	private void resetState()
	{
		originY = 0;
		originX = 0;
		stagger = 2;
		speed = 2;
		tileWidth = 22;
		phase = 0;
	}
	
	/**
	 * Advances, then paints one frame chosen by phase. Setup phases reset offset and step to a
	 * moving phase. Moving phases add or subtract speed until limit or 0 is passed, then set flag
	 * 0x02 and land in a resting phase: 15 and 9 keep drawing, and 0 draws nothing.
	 */
	final void draw(Character g)
	{
		int tileCount = 0;
        
        // Tile phases need tileWidth for the tile count: width 176 and tileWidth 32 give 6 tiles,
        // one more than fits, so the right edge is covered.
        if (phase < 5 || phase == 15) 
        {
            if (phase == 0 || tileWidth == 0) 
                return;
            tileCount = width / tileWidth + 1;
        }
     
        switch (phase) 
        {
        case 1: 
        case 3: 
            offset = 0;
            phase++;
            break;
            
        case 7: 
        case 10: 
        case 12: 
            offset = tileHeight;
            phase++;
            break;
            
        case 2: 
            if ((flags & 0x04) != 0) 
                break;
            offset += speed;
            if (offset > limit) 
            {
                offset = limit;
                phase = 15;
                markFinished();
            }
            break;
            
        case 4: 
            if ((flags & 0x04) != 0) 
                break;
            offset += speed;
            if (offset > limit) 
            {
                offset = limit;
                phase = 0;
                markFinished();
            }
            break;
            
        case 6: 
            if ((flags & 0x04) != 0) 
                break;
            offset += speed;
            if (offset > limit) 
            {
                offset = limit;
                phase = 9;
                markFinished();
            }
            break;
            
        case 8: 
        case 13: 
            if ((flags & 0x04) != 0) 
                break;
            offset -= speed;
            if (offset < 0) 
            {
                offset = 0;
                phase = 0;
                markFinished();
            }
            break;
            
        case 11: 
            if ((flags & 0x04) != 0) 
                break;
            offset += speed;
            if (offset > limit) 
            {
                offset = limit;
                phase = 14;
                markFinished();
            }
            break;
        }
     
        int fillWidth; 
        switch (phase) 
        {
        case 2: 
        case 15: 
            for (int i = 0; i < tileCount; ++i) 
            {
                int x0 = i * tileWidth;
                // Each tile starts at a third of its width and lags its left neighbour by stagger.
                // It is capped at full width. With tileWidth 32 and stagger 10, tile 0 is 10+offset
                // wide.
                fillWidth = tileWidth / 3 - i * stagger + offset;
                if (fillWidth > tileWidth) 
                    fillWidth = tileWidth;
                
                g.fillRect( originX + x0, originY, fillWidth, tileHeight, color);
            }
            return;
            
        case 4: 
            for (int i = 0; i < tileCount; ++i) 
            {
                // Tiles shrink from the left as offset grows. Tile i's left edge moves right by
                // offset-i*stagger and its width drops by the same amount, clamped at 0.
                int x0 = i * tileWidth - i * stagger + offset;
                fillWidth = tileWidth + i * stagger - offset;
                if (fillWidth < 0) 
                    fillWidth = 0;
                
                g.fillRect( originX + x0, originY, fillWidth, tileHeight, color);
            }
            return;
            
        case 6: 
            // Two bands of height offset grow down from the top and up from bottom. For type 8,
            // limit is half the screen height plus 3, so the two bands overlap by 6 pixels when
            // closed.
            g.fillRect( originX, originY, width, offset, color);
            if ((flags & 0x01) != 0) 
                g.drawLine( originX, originY + offset - 3, originX + width, originY + offset - 3, lineColor);
            
            g.fillRect( originX, this.bottom - offset, width, offset, color);
            if ((flags & 0x01) != 0) 
                g.drawLine( originX, (this.bottom - offset) + 3, width, (this.bottom - offset) + 3, lineColor);
            break;
            
        case 8: 
        case 9: 
            g.fillRect( originX, originY, width, offset, color);
            if ((flags & 0x01) != 0) 
                g.drawLine( originX, originY + offset - 3, originX + width, originY + offset - 3, lineColor);
            
            g.fillRect( originX, this.bottom - offset, width, offset, color);
            if ((flags & 0x01) != 0) 
                g.drawLine( originX, (this.bottom - offset) + 3, width, (this.bottom - offset) + 3, lineColor);
            break;
            
        case 11: 
        case 13: 
        case 14: 
            // Shift binds looser than minus, so the band's top is (bottom - offset) >> 1.
            g.fillRect( originX, this.bottom - offset >> 1, width, offset, color);
            break;
        }
    }
	
	/**
	 * Sets type and defaults. Types 5 to 8 configure the band animation and return, while the grid
	 * types fall through to build the cell arrays.
	 */
	final void start(int type)
	{
		this.type = type;
		active = 1;
		
		resetState();
		
		
		switch(type)
		{
		case 5:
			// Type 5 starts at phase 3 and shrinks the tiles to reveal the screen; type 6 starts
			// at phase 1 and grows them to cover it.
			setupTiles(0, 0, Character.screenWidth, Character.screenHeight, cellSpan, 0x03, 6, cellSpan/3, 0);
			return;
		case 6:
			setupTiles(0, 0, Character.screenWidth, Character.screenHeight, cellSpan, 0x01, 6, cellSpan/3, 0);
			return;
		case 7:
			// Type 7 starts at phase 7 with offset set to tileHeight, half the screen plus 3, and
			// shrinks both bands to open the screen; type 8 starts at phase 6 and grows them to
			// close it.
			setParams(0, 0, Character.screenWidth, (Character.screenHeight>>1)+3, 7, 24, 0, 0, 0x00, 0x01, 0xFFFFFF, Character.screenWidth, Character.screenHeight);
			return;
		case 8:
			setParams(0, 0, Character.screenWidth, Character.screenHeight, 0x06, 24, 0, (Character.screenHeight>>1)+3, 0x00, 0x01, 0xFFFFFF, Character.screenWidth, Character.screenHeight);
			return;
			
		case 12:
		case 13:
			if( type == 12 )
				active = 4;
			else
				active = 0;
			break;
		}
		
		// Columns and rows round up so a partial cell at the edge is covered; width 176 gives 6
		// columns.
		columns = Character.screenWidth / cellSpan;
		if( (Character.screenWidth % cellSpan) > 0)
			columns++;
		
		rows = Character.screenHeight / cellSpan;
		if( (Character.screenHeight % cellSpan) > 0)
			rows++;
		
		counts = new int[10];
		grid = new int[10][columns];
		positions = new int[10];
		
		// Cell progress starts at 0, and every row shows one cell.
		for (int i=0; i<10; i++ )
		{
			counts[i] = 1;
			positions[i] = i * cellSpan;
			
			for (int j=0; j<columns; j++ )
				grid[i][j] = 0;
		}
	}
	
	private void setParams(int x, int y, int width, int tileHeight, int phase, int speed, int stagger, int limit, int color, int flags, int lineColor, int width2, int bottom) 
	{
		this.color = color;
		this.phase = phase;
		this.limit = limit;
		this.width = width;
		this.tileHeight = tileHeight;
		this.speed = speed;
		this.originX = x;
		this.originY = y;
		this.stagger = stagger;
		this.flags = flags;
		this.lineColor = lineColor;
		this.bottom = bottom;
	}

	
	private void setupTiles(int x, int y, int width, int height, int tileSize, int phase, int speed, int stagger, int color) 
	{
        flags = 0;
        if (stagger > tileSize) 
            stagger = tileSize;
        
        // For width 176, span 32 and stagger 10 this gives (5-1)*(32-10) = 88.
        this.limit = (width / tileSize - 1) * (tileSize - stagger);
        tileWidth = tileSize;
        setParams(x, y, width, height, phase, speed, stagger, this.limit, color, 0, 0, 0, 0);
    }
	
	
	final boolean update()
	{
		int i, j;
		
		switch(type)
		{
		case 0x01:
		case 0x02:
			for(i=0; i<active; i++)
			{
				for(j=0; j<counts[i]; j++)
				{
					grid[i][j] += rate;
					
					if( grid[i][j] > cellSpan )
						grid[i][j] = cellSpan;
				}
				
				// Once a row's last visible cell is half full, the row reveals its next column,
				// and a row gaining its second cell brings in one more row. With rate 8 and span
				// 32, this happens every second update.
				if( grid[i][counts[i]-1] >= (cellSpan/2) )
				{
					// show new cells
					if( counts[i] < columns )
					{
						if( counts[i] == 1 )		// another row
						{
							active++;
							if( active >= rows)
								active = rows;
						}
						
						counts[i]++;
					}
				}
			}
			break;
		case 0x03:
		case 0x04:
			for(i=0; i<rows; i++)
			{
				for(j=0; j<columns; j++)
					grid[i][j] += rate;
			}
			break;
			
		case 5:
		case 6:
		case 7:
		case 8:
			// Types 5 to 8 finish when draw has set flag 0x02, so update only reports the progress
			// that painting made.
			if( isFinished() )
			{
				release();
				return true;
			}
			break;
			
		// 10 and 11 are the finished states set below and in paintFrame.
		case 10:
		case 11:
			return true;
			
		case 12:
			// Type 12 plays frames 4 down to 0 and type 13 plays frames 0 up to 4, one per call,
			// then each releases its arrays.
			if( --active < 0 )
			{
				release(); 
				type = 10;	// finished 
				return true;
			}
			break;
		case 13:
			if( ++active > 4 )
			{
				release(); 
				type = 11;	// finished 
				return true;
			}
			break;
		}
		
		return false;
	}
	
	
	/**
	 * With the arrays dropped, paintFrame returns early for the grid types.
	 */
	private void release()
	{
		counts = null;
		grid = null;
		positions = null;
		
		System.gc();
	}
	
	
	// draws the current transition frame
	final void paintFrame()
	{
		// Types 12 and 13 draw image 2's current frame in every cell, and band types defer to
		// draw. Type 11 keeps the screen black, type 10 draws nothing, and the rest fall through
		// to the square cells.
		switch(type)
		{
		case 12:
		case 13:
			if( positions == null )
				return;
			
			int lastCol = columns-1;
			int lastRow = rows-1;
			
			Image img = assets.getImage(2);
			int frame = active;
			
			for(int i=lastCol; i>=0; i--)
			{
				for(int j=lastRow; j>=0; j--)
					canvas.drawFrame(img, frame, cellSpan, cellSpan, positions[i], positions[j] );
			}
			
				
			return;
	
			
		case 5:
		case 6:
		case 7:
		case 8:
			draw( canvas );
			return;

		case 11:
            canvas.fillArea(0, 0, Character.screenWidth, Character.screenHeight, 0);
            return;
		case 10:
			return;
		default:
			if( counts == null )
				return;
			break;
		}
		
		
		int cellX, cellY;
		int i, j, size, inset;
		
		for(i=0; i<rows; i++)
		{
			cellY = positions[i];
			
			for(j=0; j<columns; j++)
			{
				cellX = positions[j];
				
				// Covering types 2 and 4 draw a square that grows with the cell's progress;
				// revealing types 1 and 3 draw what is left of cellSpan.
				if( type == 0x02 ||
					type == 0x04 )
				{
					size = grid[i][j];
				}
				else
				{
					if( type == 0x01 ||
						type == 0x03 )
						size = cellSpan - grid[i][j];
					else
						size = 0;
				}
				
				// The square is centred in its cell: span 32 and size 12 give inset 10.
				inset = (cellSpan - size) >> 1;	// corner for this cell
				
				canvas.fillArea(cellX + inset, cellY + inset, (cellX + inset) + size, (cellY + inset) + size, 0);
			}
		}
		
		// When the bottom-right cell is done, covering types end as 11, which keeps the screen
		// black, and revealing types end as 10, which draws nothing.
		if( grid[rows-1][columns-1] >= cellSpan )
		{
			if( type == 0x02 ||
				type == 0x04 )
				type = 11;
			else
				type = 10;
			
			release();
		}
	}
	
	
	private boolean isFinished()
	{
		if( (flags & 0x02) != 0 )
			return true;
		
		return false;
	}
	
	
	private void markFinished()
	{
		flags |= 0x02;
	}

}
