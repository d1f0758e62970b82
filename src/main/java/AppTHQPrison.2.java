import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable, PlayerListener
{
	private static int baseSpeed = 70;
	private static AppTHQPrison instance;
	private static Object syncLock = new Object();
	private static Graphics graphics;
	private static int screenWidth;
	private static int screenHeight;
	private static int cameraX2;
	private static int frameCount;
	private static int[] counters = new int[72];
	private static Object[] slots2 = new Object[54];
	private static int[] slotFlags = new int[54];
	private static final byte[] keyTable = new byte[54];
	private static boolean enabledFlag = true;
	private static boolean enabledFlag2 = true;
	private static int selectedIndex = -1;
	private static Object activePlayerObject;
	private static boolean paused3;
	private static boolean audioLoaded;
	private static int level2 = 1;
	private static int[] offsets;
	private static byte[] data;
	private static DataInputStream dataStream;
	private static int actionArg;
	private static int cursorX;
	private static int audioOffset;
	private static int[] cells;
	private static boolean soundOn;
	private static boolean paused;
	private static boolean paused2;
	private static boolean dirty;
	private static long startTime;
	private static boolean dirty2;
	private static boolean dirty3;
	private static byte[][] frameData;
	private static byte[][] imageInfo;
	private static byte[][] extraData;
	private static Image[] images;
	private static byte[] imageUsed;
	private static int imageCount;
	private static byte[] imageBuffer;
	private static int frameDelay;
	private static int dataSize;
	private static boolean demoRunning;
	private static byte[][][] frameSprites;
	private static byte[][][] frames;
	private static byte[][] charClassTable;
	private static byte[][][] animFrames3;
	private static Font[] fonts;
	private static int ammo;
	private static int score;
	private static byte[][] chunkData;
	private static byte[] animFrames;
	private static byte[] tempAnimFrames;
	private static boolean backgroundReady;
	private static int bonusScore;
	private static int charSize;
	private static byte[] colorBuffer;
	private static int loadFlag;
	private static int loadedMask;
	private static int loadMask;

	private static int readResource(String filename) { // load resource file
		DataInputStream is;
		int len = 0;
		try
		{
			is = new DataInputStream(instance.getClass().getResourceAsStream(filename));
			len = is.read(data);
			is.close();
		}
		catch(Exception e) {}
		return len;
	}

	private static int readFully(DataInputStream is, byte[] arr, int ptr, int size) throws IOException
	{
		is.readFully(arr, ptr, size);
		return size;
	}

	private static boolean hasFlag(int index, int mask) {
		if ((readPackedValue(8, index, 0) & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Loads resources in slices across repeated calls. The first call (dirty2 false) fills
	 * chunkData and the stage counters. Each later call with the same mode and an equal seq runs
	 * loading steps; any other mode or seq rebuilds the needed images, tracks and strings first.
	 * Returns true only once every stage is done.
	 */
	private static final boolean updateSequence(int mode, int[] seq, boolean fadeIn, boolean scrollLeft)
	{ // loads resources in steps; returns true once everything is loaded
		int i, j;
		long startTime2 = GameClock.getElapsedTime();
		if (!dirty2)
		{
			startTime = startTime2;
			int mode2 = mode;
			int n = mode == 0 ? ammo : score;
			int off = mode2 == 0 ? 0 : ammo;
			String filename = mode2 == 0 ? "/db" : "/dbgame";
			boolean flag = false;
			// Records start after a 4-byte header; each is a 2-byte length followed by that many
			// bytes.
			int ptr = 4;
			for (i = 0; i < n; i++)
			{
				boolean b = animFrames[i] == 0 || hasFlag(animFrames[i], mode2);
				if (chunkData[off + i] == null && b)
				{
					if (!flag)
					{
						readResource(toResourcePath(filename));
						flag = true;
						// skip to desired record
						for (j = 0; j < i; j++)
						{
							// Only the first missing record triggers the file read, so ptr is
							// walked past the i records before it.
							ptr += readUnsignedShort(data, ptr) + 2;
						}
					}
					byte[] record = new byte[readUnsignedShort(data, ptr)];
					System.arraycopy(data, ptr + 2, record, 0, record.length);
					chunkData[off + i] = record;
				}
				else if (!b)
				{
					chunkData[off + i] = null;
				}
				// Once the file is read, ptr steps past every record, copied or not, so it stays
				// on the record for index i + 1.
				if (flag)
				{
					ptr += readUnsignedShort(data, ptr) + 2;
				}
			}
			int top = 0;
			int icon = loadMask & 0xFFFFFF;
			if (icon != 0)
			{
				loadedMask = loadedMask | icon;
				int m = icon;
				// count the set bits
				while (m != 0)
				{
					m &= (m - 1);
					top++;
				}
			}
			dirty = (top == 0);
			if (!dirty)
			{
				offsets[0] = top;
				offsets[1] = 0;
			}
			else
			{
				offsets[0] = 1;
				offsets[1] = 0;
			}
			dirty2 = true;
		}
		else
		{
			if (!dirty3 && mode == actionArg)
			{
				int[] arr = cells;
				int[] arr2 = seq;
				boolean eq;
				if (arr == null && arr2 == null)
				{
					eq = true;
				}
				else if (arr != null && arr2 != null && arr.length == arr2.length)
				{
					eq = true;
					for(j = arr.length - 1; j >= 0; j--)
					{
						if (arr[j] != arr2[j])
						{
							eq = false;
							break;
						}
					}
				}
				else
				{
					eq = false;
				}
				if (eq)
				{
					if (soundOn && paused && paused2 && dirty)
					{
						// Completion is held back until at least 1000 ms after the first call,
						// even when every stage finished sooner.
						if (startTime2 - startTime < 1000)
						{
							return false;
						}
						dirty2 = false;
						return true;
					}
					boolean readMore = true;
					int maxTime = baseSpeed;
					// Stages run strictly in order: images, audio, strings, then flags. At least
					// one step runs per call, and more steps follow while under baseSpeed (70) ms
					// have passed since this call began.
					while (readMore)
					{
						boolean step = false;
						if (!paused)
						{
							paused = loadImages();
							step = true;
						}
						else if (!paused2)
						{
							if (dataStream == null)
							{
								dataStream = new DataInputStream(instance.getClass().getResourceAsStream(toResourcePath("/audio")));
								audioOffset = 0;
								cursorX = 0;
							}
							paused2 = loadTrackChunk();
							step = true;
						}
						else if (!soundOn)
						{
							openStringStream();
							soundOn = readNextString();
							step = true;
						}
						else if (!dirty)
						{
							dirty = instance.processFlags();
							step = true;
						}
						readMore = false;
						if (step && (GameClock.getElapsedTime() - startTime2) < maxTime)
						{
							readMore = true;
						}
					}
					return false;
				}
			}
			dirty3 = false;
			actionArg = mode;
			if (seq != null)
			{
				if (cells == null || cells.length != seq.length)
				{
					cells = new int[seq.length];
				}
				System.arraycopy(seq, 0, cells, 0, seq.length);
			}
			else
			{
				cells = null;
			}
			// Keeps the flag-stage count from the first phase in the new total.
			int progress = dirty ? 0 : offsets[0];
			int loading = 0;
			for (i = 0; i < imageCount; i++)
			{
				imageUsed[i] = 0;
			}
			// A frame's images are kept if its flags match actionArg, or if its index is listed in
			// seq.
			for (i = 0; i < 102; i++)
			{
				boolean visible = (frameData[i] != null);
				if (visible)
				{
					if (!hasFlag(readPackedValue(6, i, 0), actionArg))
					{
						boolean found = false;
						int val = i;
						if (cells != null)
						{
							for(j = cells.length - 1; j >= 0; j--)
							{
								if (cells[j] == val)
								{
									found = true;
									break;
								}
							}
						}
						visible = found;
					}
				}
				if (visible)
				{
					int k = getSubFrameCount(i);
					byte[] mapping = frameData[i];
					for (j = 0; j < k; j++)
					{
						int id = getSubImageIndex(mapping, j);
						imageUsed[id] = 1;
					}
				}
			}
			// Unused images are released; loading counts the needed ones not yet built.
			for (i = 0; i < imageCount; i++)
			{
				if (imageUsed[i] == 0)
				{
					images[i] = null;
				}
				else
				{
					if (images[i] == null)
					{
						loading++;
					}
				}
			}
			cursorX = 0;
			paused = loading == 0;
			int nTracks = 1;
			for (i = 0; i < 54; i++)
			{
				// A slot needing data borrows the object of a later slot whose slotFlags points
				// back to it; otherwise it counts as one more track to load.
				if (hasPendingTrackData(i))
				{
					for (j = i + 1; j < 54; j++)
					{
						if (slotFlags[j] == i)
						{
							if (slots2[j] != null)
							{
								slots2[i] = slots2[j];
								break;
							}
						}
					}
					if (slots2[i] == null)
					{
						nTracks++;
					}
				}
				else
				{
					slots2[i] = null;
					for (j = i + 1; j < 54; j++)
					{
						if (slotFlags[j] == i)
						{
							slots2[j] = null;
						}
					}
				}
			}
			paused2 = nTracks == 0;
			int m = countLoadedStrings();
			int nStr = m;
			soundOn = (m == 0);
			// Total step count for progress; offsets[1] counts images built so far.
			offsets[0] = progress + loading + nTracks + nStr;
			System.gc();
		}
		return false;
	}

	private static String toResourcePath(String name)
	{
		// Ensures exactly one leading slash: "db" and "/db" both give "/db".
		if (name.startsWith("/"))
		{
			name = name.substring(1);
		}
		return "/" + name;
	}

	private static void drawFrame(Graphics g, int index, int x, int y)
	{
		drawSprite(g, index, x, y, 0);
	}

	private static int getFrameWidth(int index)
	{
		return frameData[index][6] & 0xFF;
	}

	private static int getFrameHeight(int index)
	{
		return frameData[index][7] & 0xFF;
	}

	private static Image getFrameImage(int index, int dummy)
	{
		int a1 = getSubImageIndex(frameData[index], 0);
		return images[a1];
	}

	private static void loadOutfits()
	{
		try
		{
			int i, j, imageIndex, outfitCount, extraCount;
			byte[] tmp = null;
			byte[] baseRecord = null;
			byte[] tmpAnim = null;
			byte[] imageSequence = null;
			byte[] buffer2 = null;
			frameData = new byte[102][];
			DataInputStream is = new DataInputStream(instance.getClass().getResourceAsStream(toResourcePath("/outfits")));
			is.skipBytes(3);
			imageCount = is.readUnsignedShort();
			imageInfo = new byte[imageCount][];
			imageUsed = new byte[imageCount];
			images = new Image[imageCount];
			for (i = 0; i < imageCount; i++)
			{
				tmp = new byte[6];
				// Bytes 2 to 4 (format and the 16-bit image id) come from the file; bytes 0, 1 and
				// 5 are copied from the outfit header below.
				readFully(is, tmp, 2, 3);
				imageInfo[i] = tmp;
			}
			outfitCount = is.readUnsignedShort();
			is.readByte();
			for (i = 0; i < outfitCount; i++)
			{
				baseRecord = new byte[9];
				readFully(is, baseRecord, 0, 9);
				j = is.readByte() & 255;
				tmpAnim = new byte[j * 4];
				readFully(is, tmpAnim, 0, j * 4);
				int count = is.readUnsignedShort();
				imageSequence = new byte[count << 1];
				readFully(is, imageSequence, 0, count << 1);
				// record layout: 9 header bytes, part count, parts (4 bytes each), image count, image indices
				buffer2 = new byte[10 + j * 4 + 2 + (count << 1)];
				frameData[i] = buffer2;
				System.arraycopy(baseRecord, 0, buffer2, 0, 9);
				buffer2[9] = (byte)j;
				System.arraycopy(tmpAnim, 0, buffer2, 10, j * 4);
				int off = 10 + j * 4;
				buffer2[off] = (byte)(count >> 8);
				buffer2[off + 1] = (byte)count;
				System.arraycopy(imageSequence, 0, buffer2, off + 2, count << 1);
				int seqLen = getSubFrameCount(i);
				for (j = 0; j < seqLen; j++)
				{
					imageIndex = getSubImageIndex(buffer2, j);
					imageInfo[imageIndex][0] = baseRecord[0];
					imageInfo[imageIndex][1] = baseRecord[1];
					imageInfo[imageIndex][5] = baseRecord[8];
				}
			}
			extraCount = is.readUnsignedShort();
			extraData = new byte[extraCount][];
			for (i = 0; i < extraCount; i++)
			{
				// Each entry holds 3 bytes.
				byte[] chunk = new byte[is.readUnsignedShort() * 3];
				readFully(is, chunk, 0, chunk.length);
				extraData[i] = chunk;
			}
			is.close();
		}
		catch(Exception e)
		{
		}
	}

	private static boolean loadImages()
	{
		boolean flag = false;
		while (cursorX < imageCount && !flag)
		{
			flag = loadImageSlot();
		}
		// Done only when the cursor reaches imageCount; the shared stream is then closed.
		if (cursorX == imageCount)
		{
			try
			{
				dataStream.close();
			}
			catch(Exception e) {}
			dataStream = null;
			return true;
		}
		return false;
	}

	private static boolean loadImageSlot()
	{
		boolean flag = false;
		try
		{
			int m = getImageId(cursorX);
			if (cursorX != 0 && m != getImageId(cursorX - 1))
			{
				demoRunning = false;
			}
			// When consecutive entries share an image id and an earlier one in the run was built,
			// the stream is not reopened. The pixels already in imageBuffer are reused with this
			// entry's own palette and format.
			boolean reuse = isSharedImage(m, cursorX);
			if (imageUsed[cursorX] == 1 && images[cursorX] == null)
			{
				if (!reuse)
				{
					if (dataStream != null)
					{
						dataStream.close();
					}
					dataStream = new DataInputStream(instance.getClass().getResourceAsStream(toResourcePath("/images") + String.valueOf(m)));
					dataStream.skipBytes(5);
				}
				byte[] imgInfo = imageInfo[cursorX];
				int paletteIndex = ((imgInfo[0] & 255) << 8) | (imgInfo[1] & 255);
				int format = imgInfo[2] & 255;
				if (!reuse)
				{
					frameDelay = dataStream.readUnsignedShort();
					dataSize = dataStream.readUnsignedShort();
					demoRunning = true;
					// imageBuffer aliases data, the same array readResource fills, so reading a
					// resource in between overwrites the pixels kept for shared images.
					imageBuffer = data;
					readFully(dataStream, imageBuffer, 0, frameDelay * dataSize);
				}
				byte[] palette = extraData[paletteIndex];
				Image image = null;
				// A nonzero byte 5 leaves the image null but still counts it as loaded.
				if ((imgInfo[5] & 255) <= 0)
				{
					int len = encodePngImage(tempAnimFrames, imageBuffer, frameDelay, dataSize, palette, format);
					image = Image.createImage(tempAnimFrames, 0, len);
					System.gc();
				}
				offsets[1]++;
				images[cursorX] = image;
				flag = true;
			}
		}
		catch(Exception e) {}
		// The cursor advances even when loading throws, so a failing entry is skipped, not
		// retried.
		cursorX++;
		return flag;
	}

	private static boolean isSharedImage(int m, int cursorX)
	{
		if (demoRunning && cursorX > 0)
		{
			if (m == getImageId(cursorX - 1))
			{
				if (images[cursorX - 1] != null)
				{
					return true;
				}
				return isSharedImage(m, cursorX - 1);
			}
		}
		return false;
	}

	private static int getImageId(int index)
	{
		byte[] info = imageInfo[index];
		return ((info[3] & 255) << 8) | (info[4] & 255);
	}

	private static int getSubFrameCount(int index)
	{
		int off;
		byte[] arr = frameData[index];
		off = 10 + ((frameData[index][9] & 255) << 2);
		return ((arr[off] & 255) << 8) | (arr[off + 1] & 255);
	}

	private static int getSubImageIndex(byte[] animFrame, int num)
	{
		int off = 10 + ((animFrame[9] & 255) << 2);
		// Entry number wraps modulo the entry count, e.g. with 3 entries num 4 picks entry 1.
		int cur = off + 2 + ((num % (((animFrame[off] & 255) << 8) | (animFrame[off + 1] & 255))) << 1);
		return ((animFrame[cur] & 255) << 8) | (animFrame[cur + 1] & 255);
	}

	private static void drawSprite(Graphics g, int index, int x, int y, int num)
	{ // frame drawing
		byte[] desc = frameData[index];
		int offX = x + desc[4];
		int offY = y + desc[5];
		int xb = desc[6] & 255;
		int yb = desc[7] & 255;
		byte anchor = desc[2];
		int anchorOrigin = desc[9] & 255;
		int k = desc[8] & 255;
		if (k > 0)
		{ // frame drawn as nested boxes
			if (k == 1)
			{
				// Three fills from the same origin, each 4 pixels smaller in both dimensions.
				fillColoredRect(g, offX, offY, xb, yb, 8263941);
				fillColoredRect(g, offX, offY, xb - 4, yb - 4, 11417868);
				fillColoredRect(g, offX, offY, xb - 8, yb - 8, 14639373);
			}
		}
		else
		{ // frame drawn from images
			byte secondImage = 0;
			int magic = desc[3] & 255;
			// High bit set means the low 7 bits count in tens, e.g. 0x85 gives 50, 0x05 gives 5.
			int isX = (magic & 128) != 0 ? (magic & 127) * 10 : magic & 127;
			if (anchorOrigin > 0)
			{
				// The part is chosen by (num / isX) % parts; it supplies the frame number, the
				// transform and extra offsets.
				int i2 = 10 + (((num / isX) % anchorOrigin) << 2);
				secondImage = desc[i2 + 1];
				offX += desc[i2 + 2];
				offY += desc[i2 + 3];
				num = desc[i2 + 0] & 255;
			}
			boolean animated = false;
			Image image = null;
			// True only for records with at most one image entry (record length is 12 + 4 * parts
			// + 2 * entries).
			if (desc.length <= (15 + (anchorOrigin << 2)))
			{
				image = images[getSubImageIndex(desc, 0)];
				int xm = image.getWidth();
				int ym = image.getHeight();
				if (xb != 0 && yb != 0)
				{
					if (xm > xb || ym > yb)
					{
						// An image that fits the cell once its sides are swapped is drawn whole,
						// not cut as a grid.
						if (ym <= xb && xm <= yb)
						{
							animated = false;
						}
						else
						{
							animated = true;
						}
					}
					else
					{
						animated = false;
					}
				}
				else
				{
					animated = false;
				}
			}
			else
			{
				animated = false;
			}
			if (animated)
			{ // single image holding a grid of cells
				// Bits 8, 1, 32 and 2 are the Graphics RIGHT, HCENTER, BOTTOM and VCENTER anchors,
				// applied by hand because the cell is drawn with TOP | LEFT (20).
				if ((anchor & 8) > 0)
				{
					offX -= xb;
				}
				else if ((anchor & 1) > 0)
				{
					offX -= xb >> 1;
				}
				if ((anchor & 32) > 0)
				{
					offY -= yb;
				}
				else if ((anchor & 2) > 0)
				{
					offY -= yb >> 1;
				}
				int width = image.getWidth();
				// E.g. a 64-wide image with 16-wide cells has 4 columns, so num 5 draws the cell
				// at (16, 16).
				int cols = (xb > width ? xb : width) / xb;
				drawImageRegion(g, image, num % cols * xb, num / cols * yb, xb, yb, secondImage, offX, offY, 20);
			}
			else
			{
				Image img = images[getSubImageIndex(desc, num)];
				if (secondImage == 0)
				{
					g.drawImage(img, offX, offY, anchor);
				}
				else
				{
					drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), secondImage, offX, offY, anchor);
				}
			}
		}
	}

	private static void initTextStyle(int i, int color)
	{
		charClassTable[i] = new byte[] {
			0,                                                           // mode
			0,
			(byte)(color >> 16), (byte)(color >> 8), (byte)(color >> 0), // color
			0,                                                           // character spacing
			0                                                            // vertical offset
		};
		fonts[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	private static int drawText(int i, String text, int x, int y, int flags)
	{
		return drawTextString(i, graphics, text, x, y, flags);
	}

	private static int drawTextStyled(int i, Graphics g, Object obj, int off, int len, int x, int y, int flags)
	{
		byte mode = charClassTable[i][0];
		if (mode == 0)
		{ // system font
			if (len == 0)
			{
				return 0;
			}
			byte[] info = charClassTable[i];
			int col = ((info[2] & 255) << 16) | ((info[3] & 255) << 8) | (info[4] & 255);
			g.setColor(col);
			Font font = fonts[i];
			g.setFont(font);
			// MIDP text drawing does not accept VCENTER, so it becomes TOP with y raised by half
			// the font height.
			if ((flags & 2) != 0)
			{
				flags = flags ^ 2;
				flags = flags | 16;
				y -= getFontHeight(i) / 2;
			}
			y = y + info[6];
			boolean isString = (obj instanceof String);
			int spacing = info[5];
			int xsrc = x;
			int end = off + len;
			if (spacing != 0)
			{
				for(; off < end; off++)
				{
					char ch = isString ? ((String)obj).charAt(off) : ((char[])obj)[off];
					g.drawChar(ch, x, y, flags);
					x += font.charWidth(ch) + spacing;
				}
				// The spacing after the last character is excluded, e.g. three 6-wide characters
				// with spacing 1 give 20.
				return (x - xsrc) - spacing;
			}
			else
			{
				if (isString)
				{
					g.drawSubstring((String)obj, off, len, x, y, flags);
					return font.substringWidth((String)obj, off, len);
				}
				else
				{
					g.drawChars((char[])obj, off, len, x, y, flags);
					return font.charsWidth((char[])obj, off, len);
				}
			}
		}
		else if (mode == 1)
		{ // bitmap font
			if (len == 0)
			{
				return 0;
			}
			byte[] info = charClassTable[i];
			y += info[3];
			int eo = readFontDescent(info);
			int eh = getRowWidth(i);
			if ((flags & 8) > 0)
			{
				x -= wrappedTextWidth(i, obj, off, len);
			}
			else if ((flags & 1) > 0)
			{
				x -= wrappedTextWidth(i, obj, off, len) >> 1;
			}
			if ((flags & 32) > 0)
			{
				y -= eh;
			}
			else if ((flags & 2) > 0)
			{
				y -= eh >> 1;
			}
			else if ((flags & 64) > 0)
			{
				y -= eh - info[4];
			}
			int flagOffsetY = (info[6]);
			int startX = x;
			byte useFlags = (info[13]);
			boolean hyphens = (info[12] != 0);
			byte[][] useAdvances = frameSprites[useFlags];
			byte[][] kerning = animFrames3[i];
			byte[][] flagGlyphs = frames[useFlags];
			boolean hasFlagGlyphs = info[9] != 0;
			int flagCount = 0;
			if (hasFlagGlyphs)
			{
				flagCount = readFontAscent(info);
			}
			int flagSpacing = (info[14]);
			boolean isString = (obj instanceof String);
			String str = isString ? (String)obj : (String)null;
			char[] chars = isString ? (char[])null :(char[])obj;
			int end = off + len;
			int prevIndex = -1;
			for(int j = off; j < end; j++)
			{
				char ch = isString ? str.charAt(j) : chars[j];
				// soft hyphens are not drawn
				if (ch == 0x00AD)
				{
					continue;
				}
				int advance = getCharAdvance(info, kerning, ch, hyphens);
				int index = getGlyphIndex(useAdvances, ch);
				switch(index)
				{
					// No glyph: the spacing is added back only when following another character.
					case -1:
						if (prevIndex != -1)
						{
							x += flagSpacing;
						}
						break;
					// Index -2 draws a red box in place of the glyph.
					case -2:
						g.setColor(255, 0, 0);
						fillRectIfPositive(g, x, y, getFrameWidth(eo), eh);
						break;
					default:
						drawSprite(g, eo, x, y, index);
						if (hasFlagGlyphs)
						{
							char c = ch;
							byte[][] arr = flagGlyphs;
							byte glyph = (byte)-1;
							int k = 0;
							// Glyph table pages hold 64 characters: page c >> 6, slot c & 63.
							if ((k = c >> 6) < arr.length)
							{
								if (arr[k] != null)
								{
									glyph = arr[k][c & 0x3f];
								}
							}
							if (glyph != -1)
							{
								drawSprite(g, flagCount, x, y + flagOffsetY, glyph);
							}
						}
						// Spacing is subtracted between glyphs, not after the last one.
						if (j != end - 1)
						{
							x -= flagSpacing;
						}
						break;
				}
				x += advance;
				x += getCharOffset(info, useAdvances, ch);
				prevIndex = index;
			}
			return x - startX;
		}
		return 0;
	}

	private static int drawTextString(int i, Graphics g, String str, int x, int y, int flags)
	{
		return drawTextStyled(i, g, str, 0, str.length(), x, y, flags);
	}

	private static int getCharWidth(int i, char ch)
	{
		byte mode = charClassTable[i][0];
		if (mode == 0)
		{
			Font font = fonts[i];
			return font.charWidth(ch);
		}
		else if (mode == 1)
		{
			byte[] info = charClassTable[i];
			boolean hyphens = (info[12] != 0);
			byte[][] kerning = animFrames3[i];
			return getCharAdvance(info, kerning, ch, hyphens);
		}
		return 0;
	}
}
