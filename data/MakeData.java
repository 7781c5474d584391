/*
 * Writes the game's resource files in their plainest working form (the layouts are those the
 * readers in GameScreen demand): game/D0 ... game/D12, the sprite sheets /Z/BS0.png ... /Z/BS10.png
 * and the silent sounds /Z/S0.mid ... /Z/S2.mid. The build runs it before the tests:
 *
 *   java data/MakeData.java <output folder>
 *
 * Art is a blank placeholder: plain squares, a one-colour tile sheet and background layers.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MakeData
{
	static File out;

	public static void main(String[] args) throws IOException
	{
		out = new File(args[0]);
		writeSprites();
		writeTileSheet("D4", 5814);
		writeTileSheet("D6", 5425);
		// Layer 0 (D1, D2) is as tall as the screen, since nothing else clears the view behind the map.
		writeLayer("D1", 4423, 64, 128, 0xA0C8F0);
		writeLayer("D2", 3376, 64, 128, 0xA0C8F0);
		writeLayer("D3", 797, 32, 16, 0xE0E8F0);
		writeBlocks("D5");
		writeBlocks("D8");
		write("game/D7", new Data().ints(new int[42]));
		writeLevels();
		writeTexts();
		Data endTexts = new Data();
		for (int i = 0; i < 19; i++)
		{
			endTexts.int32(0x20000 | (16 + i));
		}
		write("game/D11", endTexts);
		// Scene flag words. The title's 0x80 ends its intro on its first frame, the only frame on which
		// it paints its picture, and so the frame count that starts its music reaches 10 after it.
		write("game/D12", new Data().ints(new int[] { 0, 0xA00, 0x880, 0x22, 0x4A, 0x22, 0x4A, 0x4A, 0x22, 0, 0x32, 0x22, 0x800, 0x4A,
				0x22, 0x22, 0x800, 0x32, 0x4A, 0, 0x32, 0x22, 0x0A, 0x0A, 0x4A, 0x0A, 0x20, 0x20, 0x08, 0 }));
		// A MIDI file with one empty track: MMAPI plays it as silence.
		Data midi = new Data().text("MThd").be32(6).be16(0).be16(1).be16(96).text("MTrk").be32(4).bytes(0, 0xFF, 0x2F, 0);
		for (int i = 0; i < 3; i++)
		{
			write("Z/S" + i + ".mid", midi);
		}
	}

	/** Cells per sprite slot 0..10; 151 in all, so the cell records end at 1834. */
	static final int[] CELL_COUNTS = { 51, 29, 8, 14, 11, 25, 3, 5, 3, 1, 1 };
	/** Key bits per mapKeyToIndex index 0..34: menus and play share one table. */
	static final int[] MENU_AND_PLAY_KEYS = { 0x2000, 0, 4, 0, 1, 0x10, 2, 0, 8, 0, 0x2000, 0x2000, 0x10, 0, 0x80, 0x10, 0x80, 0,
			4, 8, 1, 2, 0, 4, 8, 1, 2, 0x10, 0x2000, 0, 0, 0, 0, 0, 0 };
	static final int[] TEXT_ENTRY_KEYS = { 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 8, 4, 0x10, 0, 1, 0x10, 0x80, 0,
			4, 8, 1, 2, 0, 4, 8, 1, 2, 0x10, 0, 0, 0, 0, 0, 0, 0 };

	/** D0: cell tables of the 11 sprite slots and the three key tables; one sheet per slot. */
	static void writeSprites() throws IOException
	{
		Data d0 = new Data();
		for (int count : CELL_COUNTS)
		{
			d0.int16(count);
		}
		for (int slot = 0; slot < CELL_COUNTS.length; slot++)
		{
			for (int cell = 0; cell < CELL_COUNTS[slot]; cell++)
			{
				if (slot == 0 && cell == 24)
				{
					d0.int16(0).int16(0).int16(14).int16(2).int16(7).int16(1); // the player's shadow
				}
				else if (slot == 5 || slot == 7 || slot == 8)
				{
					d0.int16(0).int16(0).int16(8).int16(8).int16(0).int16(0); // HUD and menu art
				}
				else if (slot == 6)
				{
					d0.int16(0).int16(0).int16(16).int16(16).int16(8).int16(8); // logo pictures
				}
				else if (slot == 9 || slot == 10)
				{
					d0.int16(0).int16(0).int16(128).int16(128).int16(64).int16(64); // full-screen pictures
				}
				else
				{
					d0.int16(0).int16(0).int16(16).int16(16).int16(8).int16(16); // standing on its base point
				}
			}
			int colour = slot == 8 ? 0xE00000 : 0x303030 + slot * 0x141008; // the menu cursor in red
			int size = slot == 9 || slot == 10 ? 128 : 16;
			write("Z/BS" + slot + ".png", png(size, size, new int[] { colour, 0 }, square(size, size)));
		}
		d0.ints(MENU_AND_PLAY_KEYS).ints(MENU_AND_PLAY_KEYS).ints(TEXT_ENTRY_KEYS);
		write("game/D0", d0);
	}

	/** Pixels of a square of colour 0 with a one-pixel outline of colour 1. */
	static byte[][] square(int width, int height)
	{
		byte[][] rows = new byte[height][width];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				rows[y][x] = (byte) (x == 0 || y == 0 || x == width - 1 || y == height - 1 ? 1 : 0);
			}
		}
		return rows;
	}

	/** An 8x8 tile sheet: tile 0 empty (transparent), tile 1 ground, tile 2 wall. */
	static void writeTileSheet(String name, int size) throws IOException
	{
		byte[][] rows = new byte[8][24];
		for (int y = 0; y < 8; y++)
		{
			for (int x = 0; x < 24; x++)
			{
				rows[y][x] = (byte) (x / 8);
			}
		}
		packed(name, size, 24, 8, new int[] { 0, 0x806040, 0x707070 }, rows);
	}

	static void writeLayer(String name, int size, int width, int height, int colour) throws IOException
	{
		packed(name, size, width, height, new int[] { colour }, new byte[height][width]);
	}

	/**
	 * A packed image: the PNG up to its IEND, the IDAT after it, zero padding and a trailer of three
	 * offsets (the palette, the IDAT, the IEND), so that the reader splices them into one PNG.
	 */
	static void packed(String name, int size, int width, int height, int[] palette, byte[][] rows) throws IOException
	{
		Data file = header(width, height);
		int paletteOffset = file.size();
		file.chunk("PLTE", plte(palette));
		if (palette[0] == 0)
		{
			file.chunk("tRNS", new Data().bytes(0));
		}
		int tailOffset = file.size();
		file.chunk("IEND", new Data());
		int listOffset = file.size();
		file.chunk("IDAT", idat(rows));
		if (file.size() > size - 16)
		{
			throw new IllegalStateException(name + " does not fit in " + size + " bytes");
		}
		file.bytes(new byte[size - 16 - file.size()]);
		file.int32(paletteOffset).int32(listOffset).int32(tailOffset).int32(0);
		write("game/" + name, file);
	}

	/** The PNG signature and the IHDR of an 8-bit indexed image. */
	static Data header(int width, int height)
	{
		Data file = new Data().bytes(0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A);
		return file.chunk("IHDR", new Data().be32(width).be32(height).bytes(8, 3, 0, 0, 0));
	}

	static byte[] png(int width, int height, int[] palette, byte[][] rows)
	{
		Data file = header(width, height);
		file.chunk("PLTE", plte(palette));
		file.chunk("IDAT", idat(rows));
		file.chunk("IEND", new Data());
		return file.toByteArray();
	}

	static Data plte(int[] palette)
	{
		Data data = new Data();
		for (int rgb : palette)
		{
			data.bytes(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
		}
		return data;
	}

	static Data idat(byte[][] rows)
	{
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (byte[] row : rows)
		{
			raw.write(0);
			raw.write(row, 0, row.length);
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		byte[] buffer = new byte[65536];
		return new Data().bytes(java.util.Arrays.copyOf(buffer, deflater.deflate(buffer)));
	}

	/** Block library: blocks 0 empty, 1 ground, 2 wall (4x4 tiles each); tile attributes 0, 1, 8. */
	static void writeBlocks(String name) throws IOException
	{
		Data data = new Data().bytes(3);
		for (int block = 0; block < 3; block++)
		{
			for (int i = 0; i < 16; i++)
			{
				data.bytes(block);
			}
		}
		write("game/" + name, data.bytes(2).bytes(0, 1, 8));
	}

	static final int[] LEVEL_RECORDS = { 0, 308, 1338, 2446, 3680, 5052, 6448 };
	static final int[] LEVEL_MAPS = { 6638, 6888, 7230, 7642, 8120, 8598, 9080 };

	// Objects: x, y (base point: 128 stands on the floor, 120 floats above it, where the player's box
	// meets it) and the 8 record bytes: animation, kind, type low, flags, saved bit, collected bit,
	// hit-box frame, type high (sprite slot).
	static final int[] START = { 64, 100, 0, 0, -1, 0, 0, 0, 0, 0 };
	static final int[] SIGN = { 0, 128, 0, 0, 28, 0, 0, 0, 0, 1 };
	static final int[] GOAL = { 0, 120, 0, 0, 1, 0, 0, 0, 0, 3 };

	/** D9: each level's object, path and trigger records, then each level's block map. */
	static void writeLevels() throws IOException
	{
		Data d9 = new Data();
		for (int level = 1; level <= 7; level++)
		{
			d9.bytes(new byte[LEVEL_RECORDS[level - 1] - d9.size()]);
			if (level == 1)
			{
				// One of each kind the play code handles, a patroller's path and two story triggers. The
				// weapon key is 327682, the one taken first (a key count of 1 hides it).
				level(d9, new int[][] { START, { 96, 120, 0, 1, 0, 0, 0, 0, 0, 1 }, { 128, 120, 0, 5, 4, 0, 0, 0, 0, 1 },
						{ 160, 120, 0, 6, 8, 0, 0, 0, 0, 1 }, { 192, 120, 0, 0, 23, 0, 0, 0, 0, 1 }, { 224, 128, 0, 5, 12, 0, 0, 0, 0, 1 },
						{ 288, 128, 0, 0, 1, 0, 0, 0, 0, 2 }, { 352, 128, 0, 0, 7, 0, 0, 0, 0, 3 }, { 384, 120, 0, 0, 2, 0, 0, 0, 0, 5 },
						at(GOAL, 416), at(SIGN, 448) },
						new int[][] { { 6, 256, 320 } }, NONE, NONE, new int[][] { { 136, 96, 16, 40, 14, 1 }, { 240, 96, 16, 40, 14, 2 } });
			}
			else if (level == 2)
			{
				level(d9, new int[][] { START, at(GOAL, 128), at(SIGN, 192) }, NONE, NONE, NONE, new int[][] { { 96, 96, 16, 40, 14, 1 } });
			}
			else if (level == 7)
			{
				// The staged entity in four stages, alternating between the two halves of the level:
				// each stage's entity walks to its carryable object (65551), and standing on one of
				// those with attack switches halves. Weapon 1 hurts the entity in the first half,
				// weapon 2 in the second, so both weapon keys lie at the start. The last stage ends
				// the game, so level 7 has no goal item and no sign.
				level(d9, new int[][] { START, { 96, 120, 0, 0, 2, 0, 0, 0, 0, 5 }, { 112, 120, 0, 0, 1, 0, 0, 0, 0, 5 }, entity(176),
						carryable(272), carryable(400), entity(336), entity(440) }, new int[][] { { 3, 144, 240 }, { 6, 304, 400 } },
						new int[][] { carryable(304), carryable(432), entity(240), entity(368) }, new int[][] { { 10, 208, 300 }, { 11, 336, 430 } },
						NONE);
			}
			else
			{
				level(d9, new int[][] { START, at(GOAL, 128), at(SIGN, 192) }, NONE, NONE, NONE, NONE);
			}
		}
		for (int level = 1; level <= 7; level++)
		{
			d9.bytes(new byte[LEVEL_MAPS[level - 1] - d9.size()]);
			int width = level == 1 || level == 7 ? 16 : 8;
			d9.bytes(width, 5);
			for (int row = 0; row < 5; row++)
			{
				for (int column = 0; column < width; column++)
				{
					d9.bytes(row == 4 ? 1 : column == 0 || column == width - 1 ? 2 : 0);
				}
			}
		}
		write("game/D9", d9);
	}

	static final int[][] NONE = {};

	static int[] at(int[] object, int x)
	{
		int[] copy = object.clone();
		copy[0] = x;
		return copy;
	}

	/** The staged entity (262144), hit-box frame 13. */
	static int[] entity(int x)
	{
		return new int[] { x, 128, 0, 0, 0, 0, 0, 0, 13, 4 };
	}

	/** A carryable object (65551). */
	static int[] carryable(int x)
	{
		return new int[] { x, 128, 0, 0, 15, 0, 0, 0, 0, 1 };
	}

	/** One level record: the objects and paths of its first and second range, then its triggers. */
	static void level(Data d9, int[][] objects, int[][] paths, int[][] objects2, int[][] paths2, int[][] triggers)
	{
		d9.int16(objects.length).int16(paths.length).int16(objects2.length).int16(paths2.length);
		objects(d9, objects, paths);
		objects(d9, objects2, paths2);
		d9.int16(triggers.length);
		for (int[] trigger : triggers)
		{
			d9.int16(trigger[0]).int16(trigger[1]).bytes(trigger[2], trigger[3], trigger[4], trigger[5]);
		}
	}

	static void objects(Data d9, int[][] objects, int[][] paths)
	{
		for (int[] object : objects)
		{
			d9.int16(object[0]).int16(object[1]);
			for (int i = 2; i < 10; i++)
			{
				d9.bytes(object[i]);
			}
		}
		for (int[] path : paths)
		{
			d9.int16(path[0]).int16(path[1]).int16(path[2]);
		}
	}

	static final String[] LANGUAGES = { "English", "Francais", "Deutsch", "Italiano", "Espanol" };
	static final String[][] TEXTS = {
			{ "Menu", "Start", "Exit", "Select", "Back", "&1", "&2", "&3", "&4", "&5", "Play", "Options", "Help", "About", "Exit",
					"How to play", "Info", "Language", "Sound", "No", "Yes", "Continue", "New game", "Start a new game?", "Enable sound?",
					"Off", "On", "&1 &2", "Level &1", "Resume", "Main menu", "Quit", "Game over" },
			{ null, null, null, null, null, null, null, null, null, "Enter your name", null, "Info text.", "Page one.", "Page two.",
					"Empty", "Info", "Level failed", "Level complete", "Game complete", "Thanks for playing", null, "Choose a slot", null,
					null, null, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7",
					"TUV8", "WXYZ9", null, null, null, null, null, null, null, null, null, "&1" },
			{ null, null, null, null, null, null, "Suffix A", "Suffix B", "Suffix C" },
			{} };
	static final int STRINGS_PER_CELL = 64;
	/** Menu code tables, as cell 0 text indices. */
	static final int[][] CODE_TABLES = { { 10, 11, 12, 13, 14 }, { 0 }, { 15, 16 }, { 17, 18 }, { 19, 20 }, { 21, 22 }, { 23, 19, 20 },
			{ 27 }, { 24, 25, 26 }, { 25, 26 }, { 0 }, { 0 }, { 28 }, { 29, 30, 31 }, { 32 }, { 5, 6, 7, 8, 9 } };

	/**
	 * D10: 16 hit boxes, the five language names and the four text cells (every language reads the
	 * same strings), the text index at 9106 and the code tables at 9171.
	 */
	static void writeTexts() throws IOException
	{
		Data d10 = new Data();
		for (int i = 0; i < 16; i++)
		{
			d10.bytes(-8, -16, 16, 16);
		}
		for (String language : LANGUAGES)
		{
			d10.string(language);
		}
		int[] cellOffsets = new int[TEXTS.length];
		for (int cell = 0; cell < TEXTS.length; cell++)
		{
			cellOffsets[cell] = d10.size();
			for (int i = 0; i < STRINGS_PER_CELL; i++)
			{
				String text = i < TEXTS[cell].length ? TEXTS[cell][i] : null;
				if (text == null && cell == 2 && i >= 16 && i < 35)
				{
					text = i == 33 ? "All items found" : "Hint " + (i - 15);
				}
				d10.string(text != null ? text : cell + "." + i);
			}
		}
		d10.bytes(new byte[9106 - d10.size()]);
		d10.bytes(10);
		for (int cell = 0; cell < TEXTS.length; cell++)
		{
			d10.bytes(STRINGS_PER_CELL);
			for (int language = 0; language < LANGUAGES.length; language++)
			{
				d10.bytes(10).int16(cellOffsets[cell]);
			}
		}
		for (int[] table : CODE_TABLES)
		{
			d10.int16(table.length);
			for (int index : table)
			{
				d10.int16(index);
			}
		}
		write("game/D10", d10);
	}

	static void write(String name, Data data) throws IOException
	{
		write(name, data.toByteArray());
	}

	static void write(String name, byte[] bytes) throws IOException
	{
		File file = new File(out, name);
		file.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(file))
		{
			stream.write(bytes);
		}
	}

	/** A byte buffer with the writers the formats need: little-endian numbers, PNG chunks, strings. */
	static class Data extends ByteArrayOutputStream
	{
		Data bytes(int... values)
		{
			for (int value : values)
			{
				write(value);
			}
			return this;
		}

		Data bytes(byte[] values)
		{
			write(values, 0, values.length);
			return this;
		}

		Data int16(int value)
		{
			return bytes(value, value >> 8);
		}

		Data int32(int value)
		{
			return bytes(value, value >> 8, value >> 16, value >> 24);
		}

		Data ints(int[] values)
		{
			for (int value : values)
			{
				int32(value);
			}
			return this;
		}

		Data be16(int value)
		{
			return bytes(value >> 8, value);
		}

		Data be32(int value)
		{
			return bytes(value >> 24, value >> 16, value >> 8, value);
		}

		Data text(String text)
		{
			for (char c : text.toCharArray())
			{
				write(c);
			}
			return this;
		}

		/** A 0-terminated Latin-1 string. */
		Data string(String text)
		{
			return text(text).bytes(0);
		}

		/** A PNG chunk: big-endian length, type, data and the CRC of type and data. */
		Data chunk(String type, Data data)
		{
			Data body = new Data().text(type).bytes(data.toByteArray());
			CRC32 crc = new CRC32();
			crc.update(body.toByteArray());
			return be32(data.size()).bytes(body.toByteArray()).be32((int) crc.getValue());
		}
	}
}
