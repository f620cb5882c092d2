/*
 * Parses a chunked sprite stream into frame images and per-frame geometry, then draws the frames,
 * either single or tiled over the clip area. Frame bitmaps are rebuilt as PNG byte buffers: a
 * stored IHDR and image body have a palette spliced in between them and a trailer appended. When
 * several palettes are supplied, this sprite gets the first palette's images and one sub-sprite
 * per extra palette gets the rest. The sub-sprites share every geometry array by reference. Frames
 * are addressed 1-based, where 0 means nothing and a negative index means the same frame mirrored.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite loaded from a chunked resource format; frame images are rebuilt
 * as PNG data, optionally once per palette.
 */

public final class Sprite
{
	/**
	 * The fixed 8-byte PNG file signature, written at the start of every rebuilt image buffer.
	 */
	private static final byte[] pngSignature = { (byte)0x89, (byte)'P', (byte)'N', (byte)'G', (byte)13, (byte)10, (byte)26, (byte)10 };

	// empty IEND chunk
	private static final byte[] pngTrailer = { 0, 0, 0, 0, (byte)'I', (byte)'E', (byte)'N', (byte)'D', (byte)0xae, (byte)0x42, (byte)0x60, (byte)0x82 };
	
    // palette data starts after the signature and the 25-byte IHDR chunk
    private static final int dataOffset = pngSignature.length + 25;

    /**
     * One sprite per palette after the first, filled by readData; null when at most one palette is
     * given.
     */
    public Sprite[] subSprites;
	
	private Image[] frames;
	private Image[] maskFrames;
	
	/**
	 * Whole-frame box as {x, y, width, height}, or the shared GameView.bounds array when the
	 * stream gives a zero width or height.
	 */
	public short[] frameSize;
	/**
	 * Per-frame {x, y, width, height}; null means "use frameSize", and GameView.bounds marks an
	 * empty frame that drawFrame skips.
	 */
	private short[][] frameBounds;
	/**
	 * Per-frame rectangles from frame sub-blocks 0x01/0x08; null until some frame has one.
	 */
	private short[][] frameAnchors;
	private short[] baseBounds;

    public byte[][] imageData;

    public byte[] imageIndex;

	public short[][] points;
    
	/**
	 * Per-frame lists of {x, y} pairs from the frame-level anchor blocks, indexed like frames.
	 */
	private short[][][] frameRegions;
	
	public int frameCount;

    /**
     * Width and height of one cell when all frames sit in a single sheet image; cleared once
     * sliceFrames has cut it.
     */
    private short[] cellSize;
    private int[] indexTable;

    /**
     * Static, so each loaded sprite with a 0xfd block overwrites the value for all.
     */
    public static String text;
	
	/**
	 * Sub-sprites are also built with this constructor; readData then assigns their frame arrays
	 * directly.
	 */
	public Sprite()
	{
		subSprites = null;
		frames = null;
        maskFrames = null;

        imageData = null;
        imageIndex = null;
        frameBounds = null;
        frameAnchors = null;

        frameSize = null;
        baseBounds = null;
        frameCount = 0;
        points = null;
		frameRegions = null;

        cellSize = null;
        indexTable = null;
	}
	
	/**
	 * Reads the header, its sub-blocks, then one record per frame, in exactly that order, because
	 * the stream has no offsets. The progress budget is spread over the frames, and whatever
	 * remains is reported at the end.
	 */
	private void readData( final InputStream is, final byte[][] palettes, int progress )
		throws IOException
	{
		GameView.lastLoopMillis = 0;
		int colors = palettes == null ? 1 : palettes.length;
        // Frame count is a single byte, so at most 255 frames.
        frameCount = Archive.readByte( is );

        short sW = (short) Archive.readUnsignedShort(is);
        short sH = (short) Archive.readUnsignedShort(is);
        if ( sW != 0 && sH != 0 )
        {
            frameSize = new short[] { 0, 0, sW, sH };
        }
        else
        {
            frameSize = GameView.bounds;
        }

        byte[] colorTable = null;
        int transparentColor = 0;

        // Each sub-block is a signed type byte, a size, then the payload; unknown types are
        // skipped by that size, so new types don't break parsing.
        short subBlockCount = Archive.readByte( is );
        int subBlockType;
        int subBlockSize;
        for ( int b = 0; b < subBlockCount; ++b )
        {
            subBlockType = (byte) is.read();
            // negative block types carry a 16-bit size
            subBlockSize = subBlockType < 0 ? Archive.readUnsignedShort( is ) : Archive.readByte( is );
            if ( subBlockType == 0x03 /*CELL_SIZE*/ )
            {
                cellSize = new short[2];
                cellSize[0] = Archive.readByte( is );
                cellSize[1] = Archive.readByte( is );
            }
            else if ( subBlockType == 0x02 /*ANCHORS*/ )
            {
                // Size counts bytes, so 8 bytes give 4 byte-sized {x, y} pairs; the 0xf8 form
                // below uses 4 bytes per pair.
                points = new short[subBlockSize / 2][2];
                for (int i = 0; i < points.length; ++i)
                {
                    points[i][0] = Archive.readByte( is );
                    points[i][1] = Archive.readByte( is );
                }
            }
            else if ( subBlockType == (byte) 0xf8 /** ANCHORS */)
            {
                points = new short[subBlockSize / 4][2];
                for (int i = 0; i < points.length; ++i)
                {
                    points[i][0] = (short) Archive.readUnsignedShort( is );
                    points[i][1] = (short) Archive.readUnsignedShort( is );
                }
            }
            else if ( subBlockType == 0x01 /** POS AND DIMENSION */)
            {
                baseBounds = new short[] {Archive.readByte( is ), Archive.readByte( is ), Archive.readByte( is ), Archive.readByte( is )};
            }
            else if ( subBlockType == 0x08 /** POS AND DIMENSION */)
            {
                baseBounds = new short[] {(short) Archive.readUnsignedShort( is ), (short) Archive.readUnsignedShort( is ), (short) Archive.readUnsignedShort( is ), (short) Archive.readUnsignedShort( is ) };
            }
            else if ( subBlockType == (byte) 0xff /*IMAGE BODIES*/ )
            {
				// Entry count, then for each entry an index byte, a length byte and that many
				// bytes; a zero length stores null.
				short cacheLen = Archive.readByte(is);
				imageIndex = new byte[cacheLen];
				imageData = new byte[cacheLen][];
				for (int i = 0; i < cacheLen; i++) {
					imageIndex[i] = (byte) Archive.readByte(is);
					short len = Archive.readByte(is);
					if (len > 0) {
						imageData[i] = new byte[len];
						Archive.readWithProgress(is, imageData[i], 0, imageData[i].length, 0);
					} else {
						imageData[i] = null;
					}
				}
            }
            else if ( subBlockType == (byte) 0xfe /*COLOR TABLE*/ )
            {
                // The whole payload is kept raw and later spliced between IHDR and the image body
                // of every frame.
                colorTable = new byte[subBlockSize];
                Archive.readWithProgress( is, colorTable, 0, colorTable.length, 0 );
            }
            else if ( /** ANIMATION */subBlockType == 0x05 )
            {
                Archive.skipFully(is, subBlockSize);
            }
            else if ( subBlockType == 0x06 /*COLORS*/ )
            {
                // Only checks that every supplied palette has the declared size; the block's own
                // bytes are read and discarded.
                Archive.readByte( is );
                int colorSize = Archive.readUnsignedShort( is );
				if (palettes == null) {
					throw new IllegalArgumentException("Palette error");
				}
                for (int i = 0; i < palettes.length; ++i)
                {
                    if ( palettes[i].length != colorSize )
                    {
                        throw new IllegalArgumentException("Palette size error");
                    }
                }
            }
            else if (subBlockType == (byte) 0xfd)
            {
                StringBuffer sb = new StringBuffer(subBlockSize >> 1);
                for (int i = 0; i < subBlockSize; i += 2)
                {
                    // Each character is two bytes, low byte first.
                    sb.append((char) (is.read() + (is.read() << 8)));
                }
                text = sb.toString();
            }
            else
            {
                Archive.skipFully(is, subBlockSize);
            }
        }
        frames = new Image[frameCount];
		if (colors > 1) {
			// Example: 3 palettes give 2 sub-sprites; palette 0 stays with this sprite.
			subSprites = new Sprite[colors - 1];
			for (int i = 0; i < subSprites.length; ++i)
			{
				subSprites[i] = new Sprite();
				subSprites[i].frames = new Image[frames.length];
			}
		}
        // Scratch array that createImage fills with the extra-palette images; it is copied into
        // the sub-sprites right after each call, before the next call reuses it.
        Image[] otherFrames = palettes != null&&palettes.length>1 ? new Image[palettes.length - 1] : null;
        frameBounds = new short[frameCount][];
        for (int i = 0; i < frameBounds.length; ++i)
        {
            frameBounds[i] = null;
        }
        for (int i = 0; i < frameCount; ++i)
        {
            // Without a cell sheet the remaining budget is split evenly: 90 over 3 frames gives
            // 30, 30, 30. With a cell sheet the first frame takes all of it, leaving 0 for the
            // rest.
            int frameProgress = cellSize == null ? progress / (frameCount - i) : progress;

            progress -= frameProgress;

            short xpos = Archive.readByte(is);
            short ypos = Archive.readByte(is);
            
            // A nonzero offset creates the bounds early; its size is filled by a 0x04 block or by
            // the decoded image.
            if ((xpos | ypos) != 0) frameBounds[i] = new short[] {xpos, ypos, 0, 0};

            short[] base = null;

            // Frame sub-blocks use the same type/size layout as the header blocks.
            subBlockCount = Archive.readByte( is );
            for ( int b = 0; b < subBlockCount; ++b )
            {
                subBlockType = (byte) is.read();
                subBlockSize = subBlockType < 0 ? Archive.readUnsignedShort( is ) : Archive.readByte( is );
                if ( subBlockType == 0x04 )
                {
                    int w = Archive.readByte( is );
                    int h = Archive.readByte( is );
                    if (frameBounds[i] == null)
                    {
                        frameBounds[i] = new short[] { 0, 0, (short) w, (short) h };
                    }
                    else
                    {
                        frameBounds[i][2] = (short) w;
                        frameBounds[i][3] = (short) h;
                    }
                }
                else if ( subBlockType == 0x02 /*ANCHORS*/ )
                {
                    short[][] reg  = new short[subBlockSize / 2][2];
                    for (int j = 0; j < reg.length; ++j)
                    {
                        reg[j][0] = Archive.readByte( is );
                        reg[j][1] = Archive.readByte( is );
                    }
                    if (frameRegions == null)
                    {
                        frameRegions = new short[frameCount][][];
                        for (int j = 0; j < frameRegions.length; ++j)
                        {
                            // Fresh arrays already hold nulls, so this loop changes nothing beyond
                            // the allocation.
                            frameRegions[i] =   null;
                        }
                    }
                    frameRegions[i] = reg;
                }
                else if ( subBlockType == (byte) 0xf8 /** ANCHORS */)
                {
                    short[][] reg  = new short[subBlockSize / 4][2];
                    for (int j = 0; j < reg.length; ++j)
                    {
                        reg[j][0] = (short) Archive.readUnsignedShort( is );
                        reg[j][1] = (short) Archive.readUnsignedShort( is );
                    }
                    if (frameRegions == null)
                    {
                        frameRegions = new short[frameCount][][];
                        for (int j = 0; j < frameRegions.length; ++j)
                        {
                            frameRegions[i] =   null;
                        }
                    }
                    frameRegions[i] = reg;
                }
                else if ( subBlockType == 0x01 /** POS AND DIMENSION */)
                {
                    base = new short[] {Archive.readByte( is ), Archive.readByte( is ), Archive.readByte( is ), Archive.readByte( is )};
                }
                else if ( subBlockType == 0x08 /** POS AND DIMENSION */)
                {
                    base = new short[] {(short) Archive.readUnsignedShort( is ), (short) Archive.readUnsignedShort( is ), (short) Archive.readUnsignedShort( is ), (short) Archive.readUnsignedShort( is )  };
                }
                else if ( subBlockType == (byte) 0xfc /** IMAGE */)
                {
                    // Mask arrays are allocated only when a frame actually carries a mask, for
                    // this sprite and every sub-sprite.
                    if (maskFrames == null)
                    {
                        maskFrames = new Image[frames.length];
                        if (subSprites != null) for (int j = 0; j < subSprites.length; ++j)
                        {
                            subSprites[j].maskFrames = new Image[frames.length];
                        }
                    }
                    // The mask takes half of this frame's budget and the main image the rest: 31
                    // becomes 15 for the mask and 16 for the image.
                    int maskProgress = frameProgress / 2;
                    frameProgress -= maskProgress;
                    maskFrames[i] = createImage( is, subBlockSize, colorTable, palettes, otherFrames, maskProgress);
                    if (maskFrames[i] != null && otherFrames != null) for (int j = 0; j < otherFrames.length; ++j)
                    {
                        subSprites[j].maskFrames[i] = otherFrames[j];
                    }
                }
                else
                {
                    Archive.skipFully(is, subBlockSize);
                }

            }


            // Anchors are stored per frame only when present, so frameAnchors stays null for
            // sprites without any.
            if (base != null)
            {
                if (frameAnchors == null)
                {
                    frameAnchors = new short[frameCount][];
                    for (int j = 0; j < frameCount; ++j)
                    {
                        frameAnchors[j] = null;
                    }
                }
                frameAnchors[i] = base;
            }
            // a cell sheet stores all frames in the first image
            if (cellSize != null && i > 0)
                continue;

            int len;
            // A length of zero or less marks an empty frame with no image body.
            if ( (len = Archive.readInt( is )) > 0 )
            {
                frames[i] = createImage( is, len, colorTable, palettes, otherFrames, frameProgress);
                if (otherFrames != null) for (int j = 0; j < otherFrames.length; ++j)
                {
                    subSprites[j].frames[i] = otherFrames[j];
                }
                // Bounds are recorded only when the frame is offset or its image differs from
                // frameSize. Example: a 20×12 image in a 32×32 frame gets {0, 0, 20, 12}, while an
                // unoffset 32×32 image keeps null and falls back to frameSize.
                if (cellSize == null)
                    if (frameBounds[i] != null || frames[i].getWidth() != frameSize[2] || frames[i].getHeight() != frameSize[3])
                    {
                        if (frameBounds[i] == null)
                        {
                            frameBounds[i] = new short[] {0, 0, (short)frames[i].getWidth(), (short)frames[i].getHeight()};
                        }
                        else
                        {
                            frameBounds[i][2] = (short) frames[i].getWidth();
                            frameBounds[i][3] = (short) frames[i].getHeight();
                        }
                    }
            }
            else
            {
                if (subSprites != null) for (int j = 0; j < subSprites.length; ++j)
                {
                    subSprites[j].frames[i] = null;
                }
                frames[i] = null;
                // The sentinel makes getBounds return GameView.bounds, which drawFrame treats as
                // "draw nothing".
                frameBounds[i] = GameView.bounds;
                GameView.addProgress(frameProgress);
            }
        }
        // Sub-sprites get the same array objects, not copies, so scaling or editing one sprite's
        // geometry changes all of them.
        if (subSprites != null) for (int j = 0; j < subSprites.length; ++j)
        {
            subSprites[j].frameSize         = frameSize;
            subSprites[j].frameBounds       = frameBounds;
            subSprites[j].frameAnchors      = frameAnchors;
            subSprites[j].imageData         = imageData;
            subSprites[j].imageIndex        = imageIndex;
            subSprites[j].points            = points;
            subSprites[j].frameRegions      = frameRegions;
            subSprites[j].frameCount        = frameCount;
            subSprites[j].cellSize          = cellSize;
        }
        // Runs after the sharing above because each sub-sprite needs cellSize to slice its own
        // sheet, and sliceFrames clears it.
        if ( cellSize != null )
        {
            sliceFrames();
            if (subSprites != null) for (int j = 0; j < subSprites.length; ++j)
            {
                subSprites[j].sliceFrames();
            }
        }
        // Reports whatever budget the frames did not use.
        GameView.addProgress(progress);
	}
	
	public final static Sprite read( final InputStream is, final byte[][] palettes, int progress)
		throws IOException
	{
		Sprite s = new Sprite();
		s.readData(is, palettes, progress);
		return s;
	}
	
	/**
	 * The stream is closed in the finally block even when parsing throws; a missing resource
	 * raises IOException instead of returning null.
	 */
	public final static Sprite fromResource(String path, final byte[][] palettes, final int progress)
			throws IOException
	{
		Sprite s = new Sprite();
		final InputStream is;
        if (( is = path.getClass().getResourceAsStream( path ) ) == null )
        {
            throw new IOException( path + " not found" );
        }
		try {
			s.readData(is, palettes, progress);
		} finally {
			is.close();
		}
		return s;
	}
	

    /**
     * Rebuilds one PNG from the stream: signature, the 25-byte IHDR chunk, palette space, the
     * remaining length − 25 bytes, then the IEND trailer. The bytes put into the palette space
     * must already be complete PNG chunk bytes, because the whole buffer is decoded as a PNG.
     */
    public final static Image createImage( final InputStream is, int length, byte[] colorTable,  byte[][] colors, Image[] otherColors, int progress)
		throws IOException
	{
        Image image = null;
		int colorReplace = 0;
        // Palette space is sized from the color table if there is one, else from the first
        // palette, else 0.
        int colorLen = colorTable != null ? colorTable.length : (colors != null ? colors[colorReplace].length : 0);
        int halfProgress = progress / 2;
        // Example: length 200 and a 40-byte palette give 200 + 8 + 12 + 40 = 260 bytes.
        byte[] buffer = new byte[length + pngSignature.length + pngTrailer.length + colorLen];
		System.arraycopy( pngSignature, 0, buffer, 0, pngSignature.length );
		int pos = pngSignature.length;
        Archive.readWithProgress( is, buffer, pos, 25, 0); pos += 25;
        if (colorTable != null) {
            System.arraycopy( colorTable, 0, buffer, pos, colorTable.length );
        }
        // The gap is kept even when no color table is copied, so each palette below has room at
        // dataOffset.
        pos += colorLen;
        // Half of the budget is charged to reading the body; the other half goes to decoding.
        Archive.readWithProgress( is, buffer, pos, length - 25, halfProgress); pos += length - 25;
        progress -= halfProgress;
        System.arraycopy( pngTrailer, 0, buffer, pos, pngTrailer.length );
		if ( colors != null )
		{
			// The decoding half is split per palette: 5 units over 3 palettes gives 1 each, and
			// the remainder is reported at the end.
			int share = progress / colors.length;
			for (int i = 0; i < colors.length; ++i)
			{
				// Each palette overwrites the same slot in the one buffer, so every decode must
				// finish before the next copy.
				System.arraycopy( colors[i], 0, buffer, Sprite.dataOffset, colors[i].length );
				Image t = Image.createImage( buffer, 0, buffer.length );
				if ( i == colorReplace )
				{
					image = t;
				}
				else
				{
					// Palette 0 is returned, and the others are packed into otherColors from index
					// 0: palette 2 lands in slot 1.
					otherColors[i > colorReplace ? (i - 1) : i] = t;
				}
				progress -= GameView.addProgress(share);
			}
		}
		else
		{
			image = Image.createImage( buffer, 0, buffer.length );
		}
        GameView.addProgress(progress);
		return image;
	}

    /**
     * Cuts the sheet in frames[0] into per-frame images, row by row, using each frame's stored
     * width and height. Example: a 64-pixel-wide sheet with 16×16 cells has 4 per row, so frame
     * index 5 starts at (16, 16).
     */
    private void sliceFrames()
    {
        Image source = frames[0];
        for (int i = 0; i < frameCount; ++i)
        {
            // A zero width marks an empty cell, which gets no image.
            if (frameBounds[i][2] != 0)
            {
                int framesInRow = source.getWidth() / cellSize[0];
                int fx = (i % framesInRow) * cellSize[0];
                int fy = (i / framesInRow) * cellSize[1];
                frames[i] = Image.createImage(source, fx, fy, frameBounds[i][2], frameBounds[i][3], 0);
            }
            else
            {
                frames[i] = null;
            }
        }
        // Clearing it marks the sheet as sliced.
        cellSize = null;
    }	

    /**
     * Walks nested arrays recursively and multiplies every short by a/b with truncating integer
     * division: 10 × 3 / 4 gives 7. Null entries are skipped.
     */
    private static void scaleArrays(Object o, int a, int b)
	{
		if (o != null)
		{
			if (o instanceof short[])
			{
                short[] arr = (short[]) o;
				for (int i = 0; i < arr.length; ++i)
				{
					arr[i] = (short) ((arr[i] * a) / b);
				}
			}
			else
			{
				Object[] array = (Object[]) o;
				for (int i = 0; i < array.length; ++i)
				{
					scaleArrays(array[i], a, b);
				}
			}
		}
	}

	/**
	 * Only the anchor and region arrays are scaled; frameSize and frameBounds keep their original
	 * values.
	 */
	public final void scale(int a, int b)
	{
		scaleArrays(baseBounds, a, b);
		scaleArrays(frameAnchors, a, b);
		scaleArrays(points, a, b);
		scaleArrays(frameRegions, a, b);
	}

	/**
	 * Index 0 returns the GameView.bounds sentinel. Otherwise the absolute value is 1-based, so 3
	 * and -3 both read frameBounds[2], falling back to frameSize when that entry is null.
	 */
	public final short[] getBounds(int index) 
    {
        if (index != 0 )
        {
            if (index < 0)
                index = -index;
            --index;
            short[] bounds;
            if (frameBounds != null && (bounds = frameBounds[index]) != null)
            {
                return bounds;
            }
            else
            {
                return frameSize;
            }
        }
        else
        {
            return GameView.bounds;
        }
	}
	
	/**
	 * Uses the same 1-based, sign-insensitive indexing as getBounds; returns null for index 0 or
	 * when no frame has regions.
	 */
	public final short[][] getRegions(int index)
	{
		if ( index != 0 && frameRegions != null )
        {
            if (index < 0)
                index = -index;
            --index;
            return frameRegions[index];
		}
		return null;
	}

	/**
	 * Draws the frame repeatedly on a grid of frameSize cells anchored at (x, y), but only over
	 * the cells that meet the current clip. A positive scroll count limits the grid to cells 0 to
	 * n−1 on that axis, a negative count to cells n to −1, and 0 leaves that axis unbounded.
	 */
	public final void drawTiled(Graphics graphics, int x, int y, final int frame, int mode, final int scrollX, final int scrollY)
	{
        int left = GameView.clipX - x;
        int right = left + GameView.clipWidth;
        int top = GameView.clipY - y;
        int bottom = top + GameView.clipHeight;
		
        int left3, top3, right3, bottom3;
        if (scrollX > 0)
        {
            // Example with 16-pixel cells: a clip starting 40 pixels right of x gives (40 − 15) /
            // 16 = 1, and a clip ending at 100 gives 99 / 16 = 6, so columns 1 to 6 are drawn.
            left3 = ((left - (frameSize[2] - 1 )) / frameSize[2]);
            right3   = (( right - 1) / frameSize[2]);
            if (left3 < 0) left3 = 0;
            if (right3 > scrollX - 1) right3 = scrollX - 1;
        }
        else if (scrollX < 0)
        {
            left3 = ((left - (frameSize[2] - 1 )) / frameSize[2]);
            right3   = (( right - 1) / frameSize[2]);
            if (left3 < scrollX) left3 = scrollX;
            if (right3 > -1) right3 = -1;
        }
        else
        {
            left3 = ((left - (frameSize[2] - 1 )) / frameSize[2]);
            right3 = ( right - 1) / frameSize[2];
        }
        if (scrollY > 0)
        {
            top3 = ((top - (frameSize[3] - 1 ))	/ frameSize[3]);
            bottom3  = ((bottom - 1) / frameSize[3]);
            if (top3 < 0) top3 = 0;
            if (bottom3 > scrollY - 1) bottom3 = scrollY - 1;
        }
        else if (scrollY < 0)
        {
            top3 = ((top - (frameSize[3] - 1 ))	/ frameSize[3]);
            bottom3  = ((bottom - 1) / frameSize[3]);
            if (top3 < scrollY) top3 = scrollY;
            if (bottom3 > -1) bottom3 = -1;
        }
        else
        {
            top3 = ((top - (frameSize[3] - 1 ))	/ frameSize[3]);
            bottom3  = ((bottom - 1) / frameSize[3]);
        }

		// Rows and columns are inclusive, and both may be negative, which draws tiles above and
		// left of the origin.
		for (int row = top3; row <= bottom3; row++)
		{
			for (int column = left3; column <= right3; column++)
			{
				drawFrame(graphics, (x + column * frameSize[2]), (y + row * frameSize[3]), frame, mode);
			}
		}
	}
	
	/**
	 * Draws nothing for frame 0 or for empty frames. Mode 2 mirrors the frame, and a negative
	 * frame toggles mirroring, so mode 2 with a negative frame draws it unmirrored.
	 */
	public final void drawFrame(Graphics graphics, int x, int y, int frame, int mode)
	{
        if (frame != 0)
        {
			short[] bounds;
			if ((bounds = getBounds(frame)) == GameView.bounds)
				return;
            
			boolean mirrored = mode == 2;
            
            // a negative frame index draws the frame mirrored
            if (frame < 0)
            {
                frame = -frame;
                mirrored = !mirrored;
            }
            --frame;

            y += bounds[1];
            if (mirrored)
			{
				// Mirroring reflects the offset inside the frame box: a 32-wide frame with bounds
				// x 4 and width 10 is drawn at 32 − 14 = 18. Without a frame box the plain offset
				// is used.
				int xshift = frameSize == GameView.bounds ? bounds[0] : (frameSize[2] - (bounds[0] + bounds[2]));
				// Transform 2 is the MIDP horizontal mirror, and anchor 0 places the region's
				// top-left corner at the given point.
				graphics.drawRegion(frames[frame], 0, 0, bounds[2], bounds[3], 2, x + xshift, y, 0);
			}
			else
			{
				x += bounds[0];
				graphics.drawImage(frames[frame], x, y, 0);
			}
		}
	}
}
