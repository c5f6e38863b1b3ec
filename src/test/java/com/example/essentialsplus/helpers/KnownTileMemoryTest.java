/*
 * Drives the plug-in end to end through EssentialsPlusExample hosts on the stub client: each test
 * moves players over generated scenes, then checks the chunk files on disk, the memory's chunk
 * snapshot, the chat messages or rendered pixels. Before each test the plug-in's data folder under
 * the user's .runelite directory is emptied, so every test starts with no saved tiles; afterwards
 * each host's executor is shut down and the config property cleared. Messages from all hosts of
 * one test collect in a single list, stripped of tags.
 */
package com.example.essentialsplus.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.essentialsplus.EssentialsPlusExample;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.runelite.api.GameState;
import net.runelite.api.Scene;
import net.runelite.api.SceneTileModel;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.client.RuneLite;
import net.runelite.client.chat.ChatMessageManager;
import net.runelite.client.chat.QueuedMessage;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.ui.overlay.OverlayManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KnownTileMemoryTest
{
	private static final Path DATA = RuneLite.RUNELITE_DIR.toPath().resolve("plugin-data").resolve("essentialsplus");
	/**
	 * Folder of chunk files named by plane and then the two chunk coordinates, with .ktc, such as
	 * 0_200_200.ktc.
	 */
	private static final Path TILES = DATA.resolve("known-tiles");
	/**
	 * One JSON object per tile line; start converts it into chunk files and deletes it only if
	 * every row could be read.
	 */
	private static final Path LEGACY = DATA.resolve("known-tiles.jsonl");
	// Chunk (200, 200) on plane 0 holds tiles 3200..3215 by 3200..3215.
	private static final int CHUNK_3200 = 200 << 10 | 200;
	
	/**
	 * Plain text of every message queued by any host in the current test; JUnit builds a new
	 * instance, and so a new list, for each test.
	 */
	private final List<String> messages = new ArrayList<>();
	/**
	 * Every started host, so shutDownHosts can end their executors.
	 */
	private final List<EssentialsPlusExample> hosts = new ArrayList<>();
	
	@BeforeEach
	void emptyDataFolder() throws IOException
	{
		// Reverse path order puts each file before its folder, so folders are already empty when
		// their turn to be deleted comes.
		if (Files.exists(DATA))
		{
			try (Stream<Path> files = Files.walk(DATA))
			{
				for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
				{
					Files.delete(file);
				}
			}
		}
	}
	
	@AfterEach
	void shutDownHosts()
	{
		// Executors end without stopping the plug-ins, so shutDown and its final save never run
		// here for hosts a test left started.
		hosts.forEach(host -> host.executor.shutdownNow());
		// The stub ConfigManager reads this property on every call, so a switch left set would
		// carry into the next test.
		System.clearProperty("essentialsplus.knownTileMemory");
	}
	
	/**
	 * A host as in the example, its plug-in started, recording the text of each queued message.
	 */
	private EssentialsPlusExample startHost()
	{
		// Overrides queue to record messages instead of printing them.
		EssentialsPlusExample host = new EssentialsPlusExample(new ChatMessageManager()
		{
			@Override
			public void queue(QueuedMessage message)
			{
				// Strips tags such as the colour tags, leaving the text the assertions compare.
				messages.add(message.getRuneLiteFormattedMessage().replaceAll("<[^>]*>", ""));
			}
		});
		hosts.add(host);
		host.start();
		return host;
	}
	
	private static Map<Integer, KnownTileMemory.ChunkData> chunks(EssentialsPlusExample host)
	{
		// Asked of the child injector, where provideConfig's binding lives; keys are built like
		// CHUNK_3200.
		return host.pluginInjector.getInstance(KnownTileMemory.class).snapshotChunks();
	}
	
	private static long chunkFileCount() throws IOException
	{
		// Counts the entries directly inside the chunk folder; Files.list throws if the folder
		// does not exist.
		try (Stream<Path> files = Files.list(TILES))
		{
			return files.count();
		}
	}
	
	@Test
	void startLoadsSavedChunksAndStopSavesThemAndUnregisters() throws IOException
	{
		EssentialsPlusExample first = startHost();
		OverlayManager overlays = first.injector.getInstance(OverlayManager.class);
		// Starting adds exactly one overlay.
		assertEquals(1, overlays.getOverlays().size());
		first.moveTo(3200, 3200, 0);
		// Saving on stop covers chunks 3148 / 16 = 196 through 3251 / 16 = 203 on each axis.
		first.stop();
		// The scene spans tiles 3148..3251 each way: 8 by 8 chunks.
		assertEquals(64, chunkFileCount());
		// Stopping also removed the overlay.
		assertTrue(overlays.getOverlays().isEmpty());
		// The memory is off the bus after stop, so this tick records nothing and no second message
		// appears.
		first.moveTo(3400, 3200, 0);
		// 10816 = 104 × 104: every tile of the first scene was new.
		assertEquals(List.of("Tile Memory: +10816 tiles (10816 total)"), messages);
		
		// A second host starts from the files the first one saved.
		EssentialsPlusExample second = startHost();
		// The scene moves 10 tiles east, adding columns 3252..3261 of 104 tiles each: 1040 new,
		// and 10816 loaded + 1040 = 11856.
		second.moveTo(3210, 3200, 0);
		assertEquals("Tile Memory: +1040 tiles (11856 total)", messages.get(1));
	}
	
	@Test
	void gameTickRemembersEachTileOnceWhenOnAndLoggedIn()
	{
		EssentialsPlusExample host = startHost();
		host.moveTo(3200, 3200, 0);
		// The same scene again adds nothing, so no message is queued.
		host.moveTo(3200, 3200, 0);
		// One tile north brings in only row 3252, 104 tiles.
		host.moveTo(3200, 3201, 0);
		
		// Turned off through the config property, the memory skips this tick.
		System.setProperty("essentialsplus.knownTileMemory", "false");
		host.moveTo(3400, 3200, 0);
		System.clearProperty("essentialsplus.knownTileMemory");
		// The same new scene, now logged out.
		host.client.setGameState(GameState.LOGIN_SCREEN);
		host.injector.getInstance(EventBus.class).post(new GameTick());
		// Back on and logged in: the scene 3358..3461 overlaps none of the columns 3148..3251
		// remembered so far, so all 10816 count as new, which also shows neither tick at 3400
		// stored anything.
		host.moveTo(3410, 3200, 0);
		assertEquals(List.of("Tile Memory: +10816 tiles (10816 total)", "Tile Memory: +104 tiles (10920 total)",
			"Tile Memory: +10816 tiles (21736 total)"), messages);
	}
	
	/**
	 * Paint tiles coloured by rgb(x, y).
	 */
	private static Function<WorldPoint, Tile> painted(IntBinaryOperator rgb)
	{
		// Corner colours 0 and no model, so each tile's remembered colour comes from the RGB
		// alone, which these tests never set to 0.
		return point -> new Tile(point, new SceneTilePaint(rgb.applyAsInt(point.getX(), point.getY()), 0, 0, 0, 0), null);
	}
	
	private static void assertPixel(int rgb, BufferedImage image, int tileDx, int tileDy)
	{
		// The example's camera: 2 pixels a tile, the player's tile at the middle of 800 by 800;
		// rgb 0 stands for nothing drawn.
		int pixel = image.getRGB(400 + 2 * tileDx, 400 - 2 * tileDy);
		// Drawn pixels must have alpha exactly 168, undrawn ones 0.
		assertEquals(rgb == 0 ? 0 : 168, pixel >>> 24, "alpha");
		for (int shift = 0; shift < 24; shift += 8)
		{
			// Blue, green and red are checked from bit 0 upwards, each within 6 of the expected
			// channel.
			assertEquals(rgb >> shift & 255, pixel >> shift & 255, 6, "channel at bit " + shift);
		}
	}
	
	@Test
	void overlayFillsFarChunksWholeAndDrawsNearTilesOutsideTheSceneOnTheSamePlane()
	{
		EssentialsPlusExample host = startHost();
		// Each chunk's western half red, its eastern half blue.
		IntBinaryOperator halves = (x, y) -> (x & 15) < 8 ? 0xFF0000 : 0x0000FF;
		// Remembers the far chunk's tiles first; the later moves leave them outside the loaded
		// scene.
		host.moveTo(3200, 3200, 0, painted(halves));
		// Plane 1, far north: remembered, but absent from a view on plane 0.
		host.moveTo(3300, 3360, 1, painted((x, y) -> 0x00FF00));
		// The final scene spans 3248..3351 by 3148..3251, with the player's tile at the image's
		// middle.
		host.moveTo(3300, 3200, 0, painted(halves));
		BufferedImage image = host.render();
		
		// Far chunk 3200..3215: one quad in the average of red and blue, also over its red tiles.
		assertPixel(0x7F007F, image, -100, 0);
		// -85 is x 3215, a blue tile, drawn with the same average.
		assertPixel(0x7F007F, image, -85, 0);
		// Near chunk 3232..3247 lies outside the scene (3248..3351): tile by tile.
		assertPixel(0xFF0000, image, -68, 0);
		assertPixel(0x0000FF, image, -60, 0);
		// Inside the loaded scene, and the chunks of plane 1: nothing.
		assertPixel(0, image, -40, 0);
		assertPixel(0, image, 0, 130);
		
		// Tilted 45 degrees north, 256 tiles south of and above the far chunk's centre (scene base
		// 3248, 3148): that centre lies mid-view.
		host.client.setCamera((3208 - 3248) * 128, (3208 - 3148) * 128 - 32768, -32768, 0, 256, 512);
		// draw keeps this camera; render would reset it to the top-down one.
		assertPixel(0x7F007F, host.draw(), 0, 0);
	}
	
	@Test
	void legacyRowsBecomeTilesWithTheirHslColoursAndTheFileIsDeleted() throws IOException
	{
		Files.createDirectories(DATA);
		// Saturation 0: lightness 127 gives 0xFDFDFD and 0 gives black, so each averages 0x7E7E7E.
		Files.write(LEGACY, List.of(
			"{\"x\":3200,\"y\":3200,\"plane\":0,\"paint\":{\"southWestColor\":127,\"southEastColor\":127,"
				+ "\"northWestColor\":0,\"northEastColor\":0}}",
			"{\"x\":3201,\"y\":3200,\"plane\":0,\"model\":{\"triangleColorA\":[127],\"triangleColorB\":[0]}}"));
		// The legacy file is converted as the host starts, before any tick.
		KnownTileMemory.ChunkData chunk = chunks(startHost()).get(CHUNK_3200);
		
		// Colours are kept as RGB565, so the expected grey goes through the same conversion.
		int grey = KnownTileMemory.rgb565(0x7E7E7E);
		// Index 0 is tile 3200, 3200 and index 1 the tile east of it, the paint row and the model
		// row respectively.
		assertEquals(grey, chunk.colorAt(0));
		assertEquals(grey, chunk.colorAt(1));
		// Every row was read, so the legacy file is gone.
		assertFalse(Files.exists(LEGACY));
		// Both rows fall in one chunk, so conversion writes a single file.
		assertEquals(1, chunkFileCount());
	}
	
	@Test
	void malformedLegacyRowKeepsTheFileAndOutOfRangeRowsAreNotRemembered() throws IOException
	{
		Files.createDirectories(DATA);
		// A valid row without colours, a truncated one, then x 16384, x -1, y 16384 and plane 4.
		Files.write(LEGACY, List.of("{\"x\":3200,\"y\":3200,\"plane\":0}", "{\"x\":", "{\"x\":16384,\"y\":3200,\"plane\":0}",
			"{\"x\":-1,\"y\":3200,\"plane\":0}", "{\"x\":3200,\"y\":16384,\"plane\":0}", "{\"x\":3200,\"y\":3200,\"plane\":4}"));
		Map<Integer, KnownTileMemory.ChunkData> chunks = chunks(startHost());
		
		// Only the valid row made a chunk; the out-of-range rows made none.
		assertEquals(Set.of(CHUNK_3200), chunks.keySet());
		// No known tile is found from index 1 on in that chunk.
		assertEquals(-1, chunks.get(CHUNK_3200).nextKnownIndex(1));
		// The truncated row alone keeps the file, unlike in the previous test.
		assertTrue(Files.exists(LEGACY));
	}
	
	@Test
	void tileColourIsPaintRgbElseHslCornersElseModelElseFallback()
	{
		EssentialsPlusExample host = startHost();
		// Five tiles along x on plane 0, [0][i][0], for x 3200 up to 3203 and then the
		// out-of-range 16384.
		Tile[][][] tiles = new Tile[1][5][1];
		// A nonzero RGB wins over the corners.
		tiles[0][0][0] = new Tile(new WorldPoint(3200, 3200, 0), new SceneTilePaint(0x123456, 127, 127, 127, 127), null);
		// RGB 0 turns to the corners 127, 127, 0, 0, whose average is 0x7E7E7E; the black model is
		// not used.
		tiles[0][1][0] = new Tile(new WorldPoint(3201, 3200, 0), new SceneTilePaint(0, 127, 127, 0, 0),
			new SceneTileModel(new int[] { 0 }, null, null));
		// No paint: the model's colours 127 and 0 give the same grey, so the null third array adds
		// nothing to the average.
		tiles[0][2][0] = new Tile(new WorldPoint(3202, 3200, 0), null, new SceneTileModel(new int[] { 127 }, new int[] { 0 }, null));
		// Neither paint nor model: the tile is still remembered, with the fallback colour checked
		// below.
		tiles[0][3][0] = new Tile(new WorldPoint(3203, 3200, 0), null, null);
		// x 16384 is out of range and goes uncounted: the message reports 4 tiles.
		tiles[0][4][0] = new Tile(new WorldPoint(16384, 3200, 0), null, null);
		// show posts the tick directly, without moveTo's generated scene.
		host.show(new Scene(tiles, 3200, 3200), 3200, 3200, 0);
		KnownTileMemory.ChunkData chunk = chunks(host).get(CHUNK_3200);
		
		assertEquals(KnownTileMemory.rgb565(0x123456), chunk.colorAt(0));
		assertEquals(KnownTileMemory.rgb565(0x7E7E7E), chunk.colorAt(1));
		assertEquals(KnownTileMemory.rgb565(0x7E7E7E), chunk.colorAt(2));
		assertEquals(KnownTileMemory.rgb565(0x71845A), chunk.colorAt(3));
		assertEquals(List.of("Tile Memory: +4 tiles (4 total)"), messages);
	}
	
	@Test
	void savedColoursLoadBackAndUnreadableOrRenamedChunkFilesAreSkipped() throws IOException
	{
		EssentialsPlusExample first = startHost();
		first.moveTo(3200, 3200, 0);
		Map<Integer, KnownTileMemory.ChunkData> saved = chunks(first);
		first.stop();
		// Three bytes overwrite chunk 200, 200, making it unreadable.
		Files.write(TILES.resolve("0_200_200.ktc"), new byte[] { 1, 2, 3 });
		// Moved under another chunk's name; together with the broken file it is left out on load.
		Files.move(TILES.resolve("0_201_200.ktc"), TILES.resolve("0_220_200.ktc"));
		Map<Integer, KnownTileMemory.ChunkData> loaded = chunks(startHost());
		
		// 64 saved, less the broken and the renamed file, leaves 62.
		assertEquals(62, loaded.size());
		for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : loaded.entrySet())
		{
			for (int index = 0; index < 256; index++)
			{
				// All 256 tile colours of each loaded chunk match what was saved.
				assertEquals(saved.get(entry.getKey()).colorAt(index), entry.getValue().colorAt(index));
			}
		}
	}
}
