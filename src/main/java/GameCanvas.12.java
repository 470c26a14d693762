import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements GameData, Runnable {
	private String			message;
	private static int[]	colorTable;
	private static Sprite[]	effectSprites;
	private Random			random;
	PlayerState				playerState;
	private static int		gameState;
	private int				cursorY;
	private int				cursorIndex ;
	private byte			mode;
	private byte[]			optionsData;
	private static int			bytesRead;
	private static int			stringCount;
	private static byte[]		stringData;
	private static int[]		stringOffsets;
	private static String[]	stringCache;
	private static String ENCODING = "UTF-8";
	private static RecordStore recordStore;
	
	private static int readByte(InputStream input)  throws IOException {
		int value;
		if ((value = input.read()) >= 0) {
			++bytesRead;
		}
		return value;
	}
	
	private static int readShort(InputStream input) throws IOException {
		// Little-endian: the first byte is the low one, so bytes 0x34, 0x12 give 0x1234.
		return (readByte(input) & 0xFF) | ((readByte(input) & 0xFF) << 8);
	}
	
	private static int readInt(InputStream input) throws IOException {
		return (readByte(input) & 0xFF) | ((readByte(input) & 0xFF) << 8) | ((readByte(input) & 0xFF) << 16) | ((readByte(input) & 0xFF) << 24);
	}
	
	// Always fills the buffer from its start; the offset argument is not used.
	private static int readFully(InputStream input, byte[] buffer, int offset, int length) {
		int offsetRemaining = length;
		int pos = 0;
		try {
			while (offsetRemaining > 0) {
				int readSize = input.read(buffer, pos, offsetRemaining);
				offsetRemaining -= readSize;
				pos += readSize;
			}
		} catch (Exception e) {
		}
		bytesRead += length;
		return length;
	}
	
	// Reads a string count, the end offset of each string and the packed string bytes.
	private static int readStringTable(InputStream input) {
		try {
			stringCount = readInt(input);
			stringOffsets = new int[stringCount + 1];
			for (int i = 1; i < stringCount + 1; ++i) {
				stringOffsets[i] = readInt(input);
			}
			// The last end offset is the total byte length of all strings; entry 0 stays 0, so
			// string i spans offsets[i] to offsets[i+1].
			stringData = new byte[stringOffsets[stringCount]];
			readFully(input, stringData, 0, stringData.length);
		} catch (Exception e) {
		}
		// Bytes consumed: string data plus four bytes for each of the count and the stringCount
		// offsets, e.g. 3 strings over 20 bytes give 20 + 16 = 36.
		return stringData.length + ((stringCount + 1) << 2);
	}
	
	private static String getString(int index) {
		if (stringCache != null) {
			return stringCache[index];
		} else {
			try {
				int stringLength;
				// A string whose start and end offsets match yields null rather than an empty
				// string.
				if ((stringLength = stringOffsets[index + 1] - stringOffsets[index]) == 0) {
					return null;
				}
				return new String(stringData, stringOffsets[index], stringLength, ENCODING);
			} catch (Exception e) {
				return null;
			}
		}
	}
	
	private static void buildStringCache() {
		String[] stringTable = new String[stringCount];
		for (int i = 0; i < stringCount; ++i) {
			stringTable[i] = getString(i);
		}
		stringCache = stringTable;
		// Once cached, the raw table is dropped, so getString must read the cache from then on.
		stringOffsets = null;
		stringData = null;
		System.gc();
	}
	
	private static void clearStringCache()  {
		if (stringCache != null) {
			for (int i = 0; i < stringCount; ++i) {
				stringCache[i] = null;
			}
			stringCache = null;
		}
		stringOffsets = null;
		stringData = null;
		stringCount = 0;
	}
	
	// Replaces each "%s0".."%s9" in the format with the argument of that index.
	private static String formatString(String format, String[] args) {
		String result = "";
		int argPos;
		if ((argPos = format.indexOf('%')) >= 0) {
			int start = 0, next = 0;
			// A '%' as the last character cannot start a placeholder and ends the scan.
			while ((next = format.indexOf('%', next)) >= 0 && next != format.length() - 1) {
				if (format.charAt(next + 1) == 's') {
					int argNum = -1;
					if (next + 2 < format.length()) {
						argNum = format.charAt(next + 2) - '0';
					}
					if (argNum >= 0 && argNum <= 9) {
						result += format.substring(start, next);
						result += args[argNum];
						// Skips the three placeholder characters; an argument text is never
						// rescanned for placeholders.
						start = next = next +  3;
					} else {
						++next;
					}
				} else {
					++next;
				}
			}
			result += format.substring(start);
		} else {
			return format;
		}
		return result;
	}
	
	private static void closeRecordStore() {
		if (recordStore == null) {
			return;
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		recordStore = null;
		
	}
	
	private static void openRecordStore(String saveName) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(saveName, true);
	}
	
	private static byte[] readRecord(String saveName) {
		byte[] outData = null;
		try {
			openRecordStore(saveName);
			// Only record 1 is ever read or written, so a store holds at most one save.
			if (recordStore.getNumRecords() > 0) {
				outData = recordStore.getRecord(1);
			}
		} catch (RecordStoreException e) {
			new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
			outData = null;
		}
		closeRecordStore();
		return outData;
	}
	
	// Stores the data as the first record; the offset argument is not used.
	private static void writeRecord(String saveName, byte[] data, int dataOffset, int dataLength) {
		try {
			openRecordStore(saveName);
			if (recordStore.getNumRecords() > 0) {
				// Overwrites the existing save in place; a new store gets its first record through
				// addRecord, which receives id 1.
				recordStore.setRecord(1, data, 0, dataLength);
			} else {
				recordStore.addRecord(data, 0, dataLength);
			}
		} catch (RecordStoreException e) {
		}
		closeRecordStore();
	}
	
	private Graphics canvasGraphics;
	
	private static int fillColor;
	private static int[] fillBuffer;
	
	public static void fillLookup(int color) {
		// The buffer is refilled only when the color changes or on first use.
		if (color != fillColor || fillBuffer == null) {
			fillColor = color;
			if (fillBuffer == null) {
				fillBuffer = new int[256];
			}
			// Fills all 256 entries, enough for one 16x16 block.
			for (int i = 256; i > 0; fillBuffer[--i] = color);
		}
	}
	
	// Fills the rectangle, clipped to the current clip, with the color from the fill buffer in 16x16 blocks.
	public static void drawTiledFill(Graphics g,  int x,  int y,  int width,  int height) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int minX = x > clipX ? x : clipX;
		int minY = y > clipY ? y : clipY;
		int clipWidth = (x + width < clipX + clipW ? x + width : clipX + clipW) - minX;
		int clipHeight = (y + height < clipY + clipH ? y + height : clipY + clipH) - minY;
		if (clipWidth <= 0 || clipHeight <= 0) {
			return;
		}
		setClip(g, minX, minY, clipWidth, clipHeight);
		// Areas under 256 pixels fit the buffer in one draw, with the clipped width as the row
		// stride.
		if (clipWidth * clipHeight < 256) {
			drawTile(g, fillBuffer, 0, clipWidth, minX, minY, clipWidth, clipHeight, true, true, 0);
		} else {
			// From here the width and height hold the right and bottom edges.
			clipWidth += minX;
			clipHeight += minY;
			for (int fillX = minX; fillX < clipWidth; fillX += 16) {
				for (int fillY = minY; fillY < clipHeight; fillY += 16) {
					// Blocks at the edges overrun the area; the clip set above trims them.
					drawTile(g, fillBuffer, 0, 16, fillX, fillY, 16, 16, true, true, 0);
				}
			}
		}
		// Restores the caller's clip as it was on entry.
		setClip(g, clipX, clipY, clipW, clipH);
	}
}
