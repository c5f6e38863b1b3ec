/*
 * Remembers the colour of every map tile the player has seen while logged in, packing tiles into
 * 16x16 chunks that live in memory and are saved as small compressed files. Each game tick walks
 * the loaded scene and records unseen tiles as 16-bit colours. Touched chunks are marked dirty,
 * and a background task flushes them to disk every five seconds. On load, chunk files are read
 * back and an older line-per-tile JSON file is converted once. Readers on other threads use a
 * read-only map snapshot that is swapped whenever a chunk is created.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.gson.Gson;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Scene;
import net.runelite.api.SceneTileModel;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.client.RuneLite;
import net.runelite.client.chat.ChatMessageBuilder;
import net.runelite.client.chat.ChatMessageManager;
import net.runelite.client.chat.QueuedMessage;
import net.runelite.client.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class KnownTileMemory 
{
	private static final Logger log = LoggerFactory.getLogger(KnownTileMemory.class);
	
	/**
	 * One file per chunk is kept here, named plane_chunkX_chunkY.ktc by chunkFile.
	 */
	private static final Path TILE_DIR = RuneLite.RUNELITE_DIR.toPath()
		.resolve("plugin-data").resolve("essentialsplus").resolve("known-tiles");
	private static final Path LEGACY_FILE = RuneLite.RUNELITE_DIR.toPath()
		.resolve("plugin-data").resolve("essentialsplus").resolve("known-tiles.jsonl");
	/**
	 * Header value written first in every chunk file; readChunk rejects any file whose first int
	 * differs.
	 */
	private static final int MAGIC = 0x4B544331; // KTC1
	private static final int CHUNK_SIZE = 16;
	private static final int CHUNK_TILE_COUNT = CHUNK_SIZE * CHUNK_SIZE;
	/**
	 * 256 tiles at one bit each gives 32 bytes, the fixed size of the known-tile bitmap in each
	 * file.
	 */
	private static final int BITSET_BYTES = CHUNK_TILE_COUNT / 8;
	private static final int FALLBACK_COLOR = 0x71845A;
	
	private final Client client;
	private final EssentialsPlusConfig config;
	private final ChatMessageManager chatMessageManager;
	private final ScheduledExecutorService executor;
	private final Gson gson;
	
	/**
	 * Guarded by this object's monitor, as is dirtyChunks; keys come from chunkKey.
	 */
	private final Map<Integer, ChunkData> chunks = new HashMap<>();
	private final Set<Integer> dirtyChunks = new HashSet<>();
	private final Object saveLock = new Object();
	/**
	 * Replaced as a whole rather than mutated, so a thread reading it without locking sees a
	 * complete map. The map is copied, but the ChunkData values inside it are the live objects.
	 */
	private volatile Map<Integer, ChunkData> chunkSnapshot = Collections.emptyMap();
	
	private ScheduledFuture<?> saveTask;
	private long knownTileCount;
	
	@Inject
	public KnownTileMemory(Client client, EssentialsPlusConfig config, ChatMessageManager chatMessageManager,
		ScheduledExecutorService executor, Gson gson)
	{
		this.client = client;
		this.config = config;
		this.chatMessageManager = chatMessageManager;
		this.executor = executor;
		this.gson = gson;
	}
	
	/**
	 * Reads chunk files before migrating so that legacy rows already stored are skipped by
	 * remember instead of counted twice. A bad file is logged and skipped, so one corrupt chunk
	 * never stops the rest from loading.
	 */
	public synchronized void load()
	{
		long loaded = 0;
		if (Files.isDirectory(TILE_DIR))
		{
			try (Stream<Path> files = Files.list(TILE_DIR))
			{
				for (Path file : (Iterable<Path>) files.filter(path -> path.getFileName().toString().endsWith(".ktc"))::iterator)
				{
					try
					{
						int key = readChunk(file);
						if (key >= 0)
						{
							// Each set bit is one remembered tile, so the bitmap cardinality adds
							// straight to the running total.
							loaded += chunks.get(key).known.cardinality();
						}
					}
					catch (IOException | RuntimeException e)
					{
						log.warn("Ignoring unreadable known-tile chunk {}", file, e);
					}
				}
			}
			catch (IOException e)
			{
				log.warn("Failed to list known-tile chunks in {}", TILE_DIR, e);
			}
		}
		
		knownTileCount = loaded;
		// readChunk fills chunks directly without touching the snapshot, so it is refreshed once
		// here after all files are in.
		refreshSnapshot();
		if (Files.isRegularFile(LEGACY_FILE))
		{
			migrateLegacyFile();
		}
		log.info("Loaded {} known map tiles from {}", knownTileCount, TILE_DIR);
	}
	
	public void start()
	{
		if (saveTask != null)
		{
			saveTask.cancel(false);
		}
		// Any earlier task is cancelled first so repeated starts never run two savers. Fixed delay
		// means a slow save pushes the next one back rather than overlapping it.
		saveTask = executor.scheduleWithFixedDelay(this::savePending, 5, 5, TimeUnit.SECONDS);
	}
	
	public void stop()
	{
		// Clears the field before cancelling, then saves once more so changes made since the last
		// scheduled save are not lost.
		ScheduledFuture<?> task = saveTask;
		saveTask = null;
		if (task != null)
		{
			task.cancel(false);
		}
		savePending();
	}
	
	Map<Integer, ChunkData> snapshotChunks()
	{
		return chunkSnapshot;
	}
	
	@Subscribe
	public void onGameTick(GameTick event)
	{
		// Does nothing unless the feature is enabled in config and the player is logged in.
		if (!config.knownTileMemory() || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		
		Scene scene = client.getScene();
		Tile[][][] tiles = scene == null ? null : scene.getTiles();
		if (tiles == null)
		{
			return;
		}
		
		int added = 0;
		long total;
		// The scene scan and total run under one lock so the count reported matches the tiles
		// added in this pass. The chat message is queued after the lock is released.
		synchronized (this)
		{
			for (Tile[][] planeTiles : tiles)
			{
				if (planeTiles == null)
				{
					continue;
				}
				for (Tile[] row : planeTiles)
				{
					if (row == null)
					{
						continue;
					}
					for (Tile tile : row)
					{
						if (tile == null)
						{
							continue;
						}
						
						WorldPoint point = tile.getWorldLocation();
						// isRemembered reports out-of-range points as already known, so those
						// tiles are skipped here before their colour is computed.
						if (point == null || isRemembered(point.getX(), point.getY(), point.getPlane()))
						{
							continue;
						}
						
						short color = rgb565(tileColor(tile));
						if (remember(point.getX(), point.getY(), point.getPlane(), color))
						{
							added++;
						}
					}
				}
			}
			total = knownTileCount;
		}
		
		if (added > 0)
		{
			String message = new ChatMessageBuilder()
				.append(new Color(0x66CCFF), "Tile Memory: +" + added + " tiles (" + total + " total)")
				.build();
			
			chatMessageManager.queue(QueuedMessage.builder()
				.type(ChatMessageType.CONSOLE)
				.runeLiteFormattedMessage(message)
				.build());
		}
	}
	
	private boolean remember(int x, int y, int plane, short color)
	{
		// Coordinates must fit 10-bit chunk fields (16384 / 16 = 1024) and planes 0 to 3; anything
		// else is refused and not counted.
		if (x < 0 || y < 0 || x >= 16384 || y >= 16384 || plane < 0 || plane > 3)
		{
			return false;
		}
		
		int chunkX = x >> 4;
		int chunkY = y >> 4;
		int key = chunkKey(chunkX, chunkY, plane);
		ChunkData chunk = chunks.get(key);
		if (chunk == null)
		{
			chunk = new ChunkData();
			chunks.put(key, chunk);
			// Only a new chunk changes the key set, so the snapshot is rebuilt here and not on
			// every added tile.
			refreshSnapshot();
		}
		
		// Low four bits of x give the column and of y the row within the chunk. For example,
		// x=3205 and y=3218 fall in chunk (200, 201) at index 5 | (2 << 4) = 37.
		int index = (x & 15) | ((y & 15) << 4);
		if (!chunk.add(index, color))
		{
			return false;
		}
		// The chunk is marked dirty only when a tile is new, so rediscovering known tiles causes
		// no disk writes.
		dirtyChunks.add(key);
		knownTileCount++;
		return true;
	}
	
	private boolean isRemembered(int x, int y, int plane)
	{
		if (x < 0 || y < 0 || x >= 16384 || y >= 16384 || plane < 0 || plane > 3)
		{
			return true;
		}
		
		ChunkData chunk = chunks.get(chunkKey(x >> 4, y >> 4, plane));
		// Stored colours unpack to 0..65535, so any non-negative result means the tile is known.
		return chunk != null && chunk.colorAt((x & 15) | ((y & 15) << 4)) >= 0;
	}
	
	/**
	 * Returns the key of the chunk it stored; it throws rather than returning a negative value, so
	 * load's key check never sees one.
	 */
	private int readChunk(Path file) throws IOException
	{
		try (DataInputStream input = new DataInputStream(new BufferedInputStream(
			new InflaterInputStream(Files.newInputStream(file)))))
		{
			if (input.readInt() != MAGIC)
			{
				throw new IOException("Invalid chunk header");
			}
			
			int key = input.readInt();
			int plane = key >>> 20;
			// The header key must name this exact file. This also rejects a plane above 3, which
			// chunkFile would still turn into a name.
			if (plane > 3 || !file.equals(chunkFile(key)))
			{
				throw new IOException("Chunk filename/header mismatch");
			}
			
			byte[] bitBytes = new byte[BITSET_BYTES];
			input.readFully(bitBytes);
			BitSet known = BitSet.valueOf(bitBytes);
			ChunkData chunk = new ChunkData();
			// Colours are stored in ascending order of set bits, one short each, so they are read
			// back in the same order.
			for (int i = known.nextSetBit(0); i >= 0; i = known.nextSetBit(i + 1))
			{
				chunk.add(i, input.readShort());
			}
			
			chunks.put(key, chunk);
			return key;
		}
	}
	
	private void migrateLegacyFile()
	{
		// Cleared by any row that fails to parse, so the legacy file is kept until every row has
		// been converted.
		boolean complete = true;
		long migrated = 0;
		try (BufferedReader reader = Files.newBufferedReader(LEGACY_FILE, StandardCharsets.UTF_8))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				try
				{
					LegacyTile tile = gson.fromJson(line, LegacyTile.class);
					if (tile != null)
					{
						synchronized (this)
						{
							if (remember(tile.x, tile.y, tile.plane, rgb565(legacyColor(tile))))
							{
								migrated++;
							}
						}
					}
				}
				catch (RuntimeException e)
				{
					complete = false;
					log.warn("Keeping legacy tile file after malformed row", e);
				}
			}
		}
		catch (IOException e)
		{
			log.warn("Could not migrate legacy known-tile file {}", LEGACY_FILE, e);
			return;
		}
		
		// The legacy file is deleted only after every row parsed and every dirty chunk was
		// written, so a failed save leaves the source data on disk.
		if (complete && flushDirty())
		{
			try
			{
				Files.deleteIfExists(LEGACY_FILE);
				log.info("Migrated {} legacy tiles to compact chunks", migrated);
			}
			catch (IOException e)
			{
				log.warn("Compact tile cache saved; could not remove legacy file {}", LEGACY_FILE, e);
			}
		}
	}
	
	private boolean flushDirty()
	{
		// saveLock lets only one flush write files at a time, while the instance lock is held just
		// long enough to copy dirty chunks, so game ticks are not blocked by disk I/O.
		synchronized (saveLock)
		{
			Map<Integer, ChunkData> snapshots = new HashMap<>();
			synchronized (this)
			{
				for (int key : dirtyChunks)
				{
					ChunkData chunk = chunks.get(key);
					if (chunk != null)
					{
						// Copies are written so tiles added during the write cannot change a chunk
						// mid-save; those tiles mark the chunk dirty again for the next flush.
						snapshots.put(key, chunk.copy());
					}
				}
				dirtyChunks.clear();
			}
			
			Set<Integer> failed = new HashSet<>();
			for (Map.Entry<Integer, ChunkData> entry : snapshots.entrySet())
			{
				try
				{
					writeChunk(entry.getKey(), entry.getValue());
				}
				catch (IOException e)
				{
					failed.add(entry.getKey());
					log.warn("Failed to save known-tile chunk {}", entry.getKey(), e);
				}
			}
			if (!failed.isEmpty())
			{
				synchronized (this)
				{
					// Failed keys go back into the dirty set so the next scheduled save retries
					// them.
					dirtyChunks.addAll(failed);
				}
				return false;
			}
			return true;
		}
	}
	
	private void writeChunk(int key, ChunkData chunk) throws IOException
	{
		Files.createDirectories(TILE_DIR);
		Path target = chunkFile(key);
		Path temp = target.resolveSibling(target.getFileName() + ".tmp");
		byte[] bits = new byte[BITSET_BYTES];
		// BitSet.toByteArray drops trailing zero bytes, so the result is copied into a full
		// 32-byte buffer to keep the file layout fixed.
		byte[] usedBits = chunk.known.toByteArray();
		System.arraycopy(usedBits, 0, bits, 0, Math.min(bits.length, usedBits.length));
		
		try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
			new DeflaterOutputStream(Files.newOutputStream(temp,
				StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)))))
		{
			output.writeInt(MAGIC);
			output.writeInt(key);
			output.write(bits);
			for (int i = chunk.known.nextSetBit(0); i >= 0; i = chunk.known.nextSetBit(i + 1))
			{
				output.writeShort(chunk.colors[i]);
			}
		}
		
		// Data goes to a temp file that then replaces the target, so a crash mid-write leaves the
		// old chunk file intact. A plain replacing move is used where the file system cannot move
		// atomically.
		try
		{
			Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (AtomicMoveNotSupportedException e)
		{
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	private void savePending()
	{
		flushDirty();
	}
	
	private synchronized void refreshSnapshot()
	{
		chunkSnapshot = Collections.unmodifiableMap(new HashMap<>(chunks));
	}
	
	/**
	 * Reverses chunkKey. For example, key 205001 gives plane 0, chunk x 200 and chunk y 201, saved
	 * as 0_200_201.ktc.
	 */
	private static Path chunkFile(int key)
	{
		int plane = key >>> 20;
		int chunkX = (key >>> 10) & 0x3ff;
		int chunkY = key & 0x3ff;
		return TILE_DIR.resolve(plane + "_" + chunkX + "_" + chunkY + ".ktc");
	}
	
	// Packs plane into bits 20+, chunk x into bits 10-19 and chunk y into bits 0-9
	private static int chunkKey(int chunkX, int chunkY, int plane)
	{
		return (plane << 20) | (chunkX << 10) | chunkY;
	}
	
	/**
	 * A painted tile uses its flat colour, or the average of its four corner colours when that
	 * colour is zero. A modelled tile averages every triangle vertex colour. FALLBACK_COLOR covers
	 * tiles with neither, or with no vertex colours.
	 */
	private static int tileColor(Tile tile)
	{
		SceneTilePaint paint = tile.getSceneTilePaint();
		if (paint != null)
		{
			int rgb = paint.getRBG() & 0xFFFFFF;
			return rgb == 0 ? averageHsl(
				paint.getSwColor(),
				paint.getSeColor(),
				paint.getNwColor(),
				paint.getNeColor()
			) : rgb;
		}
		
		SceneTileModel model = tile.getSceneTileModel();
		if (model != null)
		{
			int[] colorsA = model.getTriangleColorA();
			int[] colorsB = model.getTriangleColorB();
			int[] colorsC = model.getTriangleColorC();
			long red = 0;
			long green = 0;
			long blue = 0;
			int count = 0;
			for (int[] colors : new int[][] { colorsA, colorsB, colorsC })
			{
				if (colors == null)
				{
					continue;
				}
				for (int hsl : colors)
				{
					int rgb = hslToRgb(hsl);
					red += rgb >> 16 & 0xFF;
					green += rgb >> 8 & 0xFF;
					blue += rgb & 0xFF;
					count++;
				}
			}
			if (count > 0)
			{
				// Channels are averaged separately in RGB after converting each packed colour, not
				// averaged in packed HSL form.
				return (int) (red / count) << 16 | (int) (green / count) << 8 | (int) (blue / count);
			}
		}
		
		return FALLBACK_COLOR;
	}
	
	/**
	 * Same averaging as tileColor, applied to the corner and triangle colours saved in legacy
	 * rows.
	 */
	private static int legacyColor(LegacyTile tile)
	{
		if (tile.paint != null)
		{
			return averageHsl(tile.paint.southWestColor, tile.paint.southEastColor,
				tile.paint.northWestColor, tile.paint.northEastColor);
		}
		if (tile.model != null)
		{
			long red = 0;
			long green = 0;
			long blue = 0;
			int count = 0;
			for (int[] colors : new int[][] { tile.model.triangleColorA, tile.model.triangleColorB, tile.model.triangleColorC })
			{
				if (colors == null)
				{
					continue;
				}
				for (int hsl : colors)
				{
					int rgb = hslToRgb(hsl);
					red += rgb >> 16 & 0xFF;
					green += rgb >> 8 & 0xFF;
					blue += rgb & 0xFF;
					count++;
				}
			}
			if (count > 0)
			{
				return (int) (red / count) << 16 | (int) (green / count) << 8 | (int) (blue / count);
			}
		}
		return FALLBACK_COLOR;
	}
	
	private static int averageHsl(int... colors)
	{
		long red = 0;
		long green = 0;
		long blue = 0;
		int count = 0;
		for (int color : colors)
		{
			int rgb = hslToRgb(color);
			red += rgb >> 16 & 0xFF;
			green += rgb >> 8 & 0xFF;
			blue += rgb & 0xFF;
			count++;
		}
		return count == 0 ? FALLBACK_COLOR :
			(int) (red / count) << 16 | (int) (green / count) << 8 | (int) (blue / count);
	}
	
	/**
	 * Packed colours hold 6 bits of hue, 3 of saturation and 7 of lightness, each scaled to 0..1
	 * before the usual HSL-to-RGB formula. With saturation 0 every channel equals lightness, so
	 * lightness 64 gives 0.5 and 0x808080.
	 */
	private static int hslToRgb(int packed)
	{
		double hue = (packed >>> 10 & 0x3f) / 64.0;
		double saturation = (packed >>> 7 & 0x7) / 8.0;
		double lightness = (packed & 0x7f) / 128.0;
		double red = lightness;
		double green = lightness;
		double blue = lightness;
		if (saturation != 0.0)
		{
			double upper = lightness < 0.5 ? lightness * (1.0 + saturation) :
				lightness + saturation - lightness * saturation;
			double lower = 2.0 * lightness - upper;
			red = hueToRgb(lower, upper, hue + 1.0 / 3.0);
			green = hueToRgb(lower, upper, hue);
			blue = hueToRgb(lower, upper, hue - 1.0 / 3.0);
		}
		return (int) Math.round(red * 255.0) << 16 | (int) Math.round(green * 255.0) << 8 |
			(int) Math.round(blue * 255.0);
	}
	
	private static double hueToRgb(double lower, double upper, double t)
	{
		// Wraps the shifted hue back into 0..1, since hue + 1/3 and hue - 1/3 can leave that
		// range.
		if (t < 0.0)
		{
			t += 1.0;
		}
		else if (t > 1.0)
		{
			t -= 1.0;
		}
		if (t < 1.0 / 6.0)
		{
			return lower + (upper - lower) * 6.0 * t;
		}
		if (t < 1.0 / 2.0)
		{
			return upper;
		}
		if (t < 2.0 / 3.0)
		{
			return lower + (upper - lower) * (2.0 / 3.0 - t) * 6.0;
		}
		return lower;
	}
	
	/**
	 * Keeps the top 5 red, 6 green and 5 blue bits. For example, 0xFF8040 becomes 0xF800 | 0x0400
	 * | 0x0008 = 0xFC08, which is negative as a short, so callers unpack with Short.toUnsignedInt.
	 */
	static short rgb565(int rgb)
	{
		return (short) (((rgb >> 8) & 0xF800) | ((rgb >> 5) & 0x07E0) | ((rgb >> 3) & 0x001F));
	}
	
	/**
	 * Holds one chunk: a bitmap of known tiles, their 565 colours, and running channel sums for a
	 * chunk-wide average.
	 */
	static final class ChunkData
	{
		private final short[] colors = new short[CHUNK_TILE_COUNT];
		private final BitSet known = new BitSet(CHUNK_TILE_COUNT);
		private long redSum, greenSum, blueSum;
		private int count;
		
		private boolean add(int index, short color)
		{
			// A tile keeps its first recorded colour; later adds for the same index are ignored
			// and return false so nothing is double-counted.
			if (known.get(index))
			{
				return false;
			}
			known.set(index);
			colors[index] = color;
			int packed = Short.toUnsignedInt(color);
			int r5 = packed >>> 11 & 0x1f;
			int g6 = packed >>> 5 & 0x3f;
			int b5 = packed & 0x1f;
			// Rebuilds 8-bit channels by repeating the high bits into the low ones, so full 5-bit
			// red 31 becomes 248 | 7 = 255 rather than 248.
			redSum += r5 << 3 | r5 >>> 2;
			greenSum += g6 << 2 | g6 >>> 4;
			blueSum += b5 << 3 | b5 >>> 2;
			count++;
			return true;
		}
		
		int colorAt(int index)
		{
			return known.get(index) ? Short.toUnsignedInt(colors[index]) : -1;
		}
		
		int nextKnownIndex(int fromIndex)
		{
			return known.nextSetBit(fromIndex);
		}
		
		/**
		 * Returns -1 for a chunk with no tiles. Otherwise the channel sums are averaged and packed
		 * back to 565, returned as an unsigned value.
		 */
		int averageColor()
		{
			if (count == 0)
			{
				return -1;
			}
			int rgb = (int) (redSum / count) << 16 | (int) (greenSum / count) << 8 | (int) (blueSum / count);
			return Short.toUnsignedInt(rgb565(rgb));
		}
		
		private ChunkData copy()
		{
			ChunkData copy = new ChunkData();
			System.arraycopy(colors, 0, copy.colors, 0, colors.length);
			copy.known.or(known);
			copy.redSum = redSum;
			copy.greenSum = greenSum;
			copy.blueSum = blueSum;
			copy.count = count;
			return copy;
		}
	}
	
	/**
	 * Shape of one row in the legacy JSON file, filled in by Gson from matching field names.
	 */
	private static final class LegacyTile
	{
		private int x, y, plane;
		private LegacyPaint paint;
		private LegacyModel model;
	}
	
	private static final class LegacyPaint
	{
		private int southWestColor, southEastColor, northWestColor, northEastColor;
	}
	
	private static final class LegacyModel
	{
		private int[] triangleColorA, triangleColorB, triangleColorC;
	}
}
