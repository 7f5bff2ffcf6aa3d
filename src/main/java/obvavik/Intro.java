package obvavik;

import javax.microedition.lcdui.Image;
import sony20.Character;

/**
 * Drives the intro: shows the grid, runs the stripe effect, splits the image into two halves that
 * slide apart, then closes with transition type 8. It also matches an input sequence on the side.
 */
final class Intro 
{
	static int state = 0;
	static int pieceHeight = 5;
	static int pieceWidth = 5;
	static int splitX = 58;
	
	static int lastKey = 0;
	static int gridHeight = 100;
	
	static int[] positions; 

	public static TransitionEffect transition = new TransitionEffect();
	
	static StripeAnimator effect = new StripeAnimator();

	static int[] sequence = new int[] {56, 57, 54, 52, 50, 54, 57, 55};
	
	static int sequenceIndex;
	static int sequenceTimer;
	static int counter;
	
	public static int flags = 0;			//|0x01 transition done|0x02 sequence entered
	
	
	//----------------------------------------------------------------
	public static void reset()
	{
		Intro.state = 0;
		flags = 0;
		counter = 0;
	}


	//----------------------------------------------------------------
	public static void render(Character g, ImageCache images)
	{
		// On screens 128 px wide or narrower, the split point, stripe step and grid band all
		// shrink. For example, width 128 gives gridHeight 60.
		if( (Character.screenWidth <= 128) )
		{
			splitX = 35;
			pieceHeight = 3;
			pieceWidth = 4;

			gridHeight = Character.screenWidth-68;
		}

		// clear screen
		g.fillArea(0, 0, Character.clipWidth , Character.clipHeight, 0);
		
		// draw background grid
		int color = 0x262626;
		int y = (Character.screenHeight - gridHeight) >> 1;
		
		int cols = Character.screenWidth/5;
		int rows = gridHeight/5;

		int gridBottom = y + gridHeight;
		int x, j;
		for(j=cols; j>=0; j--)
		{
			// j+(j<<2) equals j*5, so grid lines fall every 5 px (j=3 gives x=15).
			x = j+(j<<2);
			g.drawLine(x, y, x, gridBottom, color);
		}
		for(j=rows; j>=0; j--)
		{
			x = y+j+(j<<2);
			g.drawLine( 0, x, Character.screenWidth, x, color);
		}
		
		
		transition.draw( g );
		
		
		Image img = images.getImage(1);
		
		switch(state)
		{
		case 0:
			// State 0 only sets up the stripe effect, centred on image 1, and advances. The effect
			// is first drawn on the next frame.
			effect.init( images, pieceWidth, pieceHeight, (Character.screenWidth - img.getWidth()) >> 1, (Character.screenHeight - img.getHeight()) >> 1, -(pieceHeight<<3), 0x01, 18, 28, 6);
			state = 1;
			
			break;
		case 1:
			if( effect.drawStrip( g, images) == 0 )
			{
				state = 2;
				counter = 0;
				
				// The left half ends at splitX and the right half starts there, so the two
				// pieces begin as one image.
				positions = new int[2];
				positions[0] = (Character.screenWidth - img.getWidth()) >> 1;
				positions[1] = positions[0] + splitX;
				
			}
			break;
		case 2:
			// Case 2 falls through into case 3, so the halves are drawn from the first frame of
			// state 2.
			if( counter == 5)
			{
				state = 3;
				effect = null;
			}
		case 3:
			// The halves move 24 px apart per frame until both are fully off screen. Only then
			// does the closing transition start.
			if( positions[0] < -img.getWidth() && positions[1] > Character.clipWidth )
			{
				state = 4;
				
				transition.start( 8 );
			}
			else
			{
				positions[0] -= 24;
				positions[1] += 24;
			}
			
			g.drawRegion(img, 0, 0, splitX, img.getHeight(), positions[0], (Character.screenHeight - img.getHeight()) >> 1);
			g.drawRegion(img, splitX, 0, img.getWidth()-splitX, img.getHeight(), positions[1], (Character.screenHeight - img.getHeight()) >> 1);
			break;
		case 4:
			// Flag 0x01 is set once, when the transition reports done. State 5 has no case, so
			// nothing more is drawn here.
			if( transition.update() )
			{
				flags |= 0x01;
				state = 5;
			}
			break;
		}

		// A matching lastKey advances the index and opens a 30-frame window. Any other nonzero
		// lastKey restarts the match. While lastKey is 0 the window counts down and restarts the
		// match when it expires. After all 8 values match, flag 0x02 stops checking.
		if( (flags & 0x02) == 0 )
		{
			if( lastKey == sequence[sequenceIndex] )
			{
				lastKey = 0;
				sequenceIndex++;
				sequenceTimer = 30;

				if( sequenceIndex == sequence.length )
				{
					flags |= 0x02;
					sequenceIndex = 0;
				}
			} else
				if( lastKey > 0 )
				{
					sequenceIndex = 0;
				}
				else
				{
					if( sequenceTimer > 0 )
					{
						sequenceTimer--;
					}
					if( sequenceTimer == 0 )
					{
						sequenceIndex = 0;
					}
				}
		}
	}
}
