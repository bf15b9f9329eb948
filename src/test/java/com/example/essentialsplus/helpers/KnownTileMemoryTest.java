/*
 * Runs EssentialsPlusPlugin end to end against scenes written as JSON. Each test reads a Client
 * from such a scene, builds a Guice injector around it, and loads and starts the plugin through
 * PluginManager. It then posts GameTick events and stops the plugin, and checks the chat messages,
 * overlays, chunk snapshots and chunk files it leaves behind. The RuneLite directory is wiped
 * before every test, so settings and saved tiles come only from what the test itself writes. start
 * replaces the injector, plugin and memory fields, so a test that starts twice must stop the first
 * plugin before starting again. Tests that expect saved chunks poll for them with awaitLoaded
 * instead of reading snapshotChunks right after start.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusPlugin;
import com.google.inject.Guice;
import com.google.inject.Injector;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.events.GameTick;
import net.runelite.client.RuneLite;
import net.runelite.client.chat.ChatMessageManager;
import net.runelite.client.chat.QueuedMessage;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The plugin's jobs, joined as the client joins them: Guice, the plugin's own config, startUp, GameTick and shutDown.
 */
public class KnownTileMemoryTest
{
	/**
	 * The legacy known-tiles.jsonl sits directly in this folder.
	 */
	private static final Path DATA = RuneLite.RUNELITE_DIR.toPath().resolve("plugin-data").resolve("essentialsplus");
	/**
	 * Chunk files are named plane_chunkX_chunkY.ktc, with a chunk 16 tiles a side: tile 3201, 3202
	 * on plane 0 gives 3201 >> 4 = 200 and 3202 >> 4 = 200, so 0_200_200.ktc.
	 */
	private static final Path TILES = DATA.resolve("known-tiles");
	/**
	 * Plain 0xRRGGBB values written as a paint's rbg; tests compare them only after rgb565 packing
	 * through color.
	 */
	private static final int RED = 0xFF0000;
	private static final int GREEN = 0x00FF00;

	/**
	 * Every message the plugin queues, collected by the ChatMessageManager override bound in start
	 * instead of being printed.
	 */
	private final List<QueuedMessage> messages = new ArrayList<>();
	private Injector injector;
	private PluginManager pluginManager;
	private Plugin plugin;
	private KnownTileMemory memory;
	/**
	 * The world y the camera hovers over; scene reads it when the JSON is built, so a test must
	 * set it before start.
	 */
	private int cameraTileY = 3200;

	@Before
	public void clearRuneLiteDir() throws IOException
	{
		if (Files.exists(RuneLite.RUNELITE_DIR.toPath()))
		{
			try (Stream<Path> files = Files.walk(RuneLite.RUNELITE_DIR.toPath()))
			{
				// Reverse path order puts every entry before its parent folder, and Files.delete
				// fails on a folder that is not yet empty.
				for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator)
				{
					Files.delete(file);
				}
			}
		}
		// Recreated empty so a test can write chunk files, the legacy file or settings before it
		// starts the plugin.
		Files.createDirectories(TILES);
	}

	@After
	public void stopPlugin() throws Exception
	{
		// A test that already stopped its plugin left this null, so @After does not stop it a
		// second time.
		if (plugin != null)
		{
			pluginManager.stopPlugin(plugin);
			plugin = null;
		}
	}

	@Test
	public void startUpJoinsMemoryAndOverlayAndShutDownSaves() throws Exception
	{
		// The painted tile 3201, 3202 lies in the scene based at 3200, 3200, so the first tick
		// should record it.
		start(scene("LOGGED_IN", 3200, paint(3201, 3202, RED)));
		List<Overlay> overlays = injector.getInstance(OverlayManager.class).getOverlays();
		assertEquals(1, overlays.size());
		assertTrue(overlays.get(0) instanceof KnownTileOverlay);
		tick();
		assertEquals(1, knownTiles());

		stopPlugin();
		// Checks the list fetched before the stop, so it passes only if shutDown removed the
		// overlay from that same list.
		assertTrue(overlays.isEmpty());
		assertTrue(Files.exists(TILES.resolve("0_200_200.ktc")));
	}

	@Test
	public void tickQueuesOneMessageForNewTilesOnly() throws Exception
	{
		// Two tiles in different chunks, 200_200 and 203_206; the second tick finds nothing new
		// and should queue nothing.
		start(scene("LOGGED_IN", 3200, paint(3201, 3202, RED), paint(3250, 3300, GREEN)));
		tick();
		tick();
		assertEquals(1, messages.size());
		assertEquals(ChatMessageType.CONSOLE, messages.get(0).getType());
		assertTrue(messages.get(0).getRuneLiteFormattedMessage().contains("Tile Memory: +2 tiles (2 total)"));
	}

	@Test
	public void tileColourFromPaintHslCornersOrModel() throws Exception
	{
		int dark = 0; // HSL lightness 0
		int light = 127; // HSL lightness 127: grey 253
		start(scene("LOGGED_IN", 3200, paint(3200, 3200, RED),
			tile(3201, 3200, "\"sceneTilePaint\": {\"rbg\": 0, \"swColor\": " + dark + ", \"seColor\": " + dark
				+ ", \"nwColor\": " + light + ", \"neColor\": " + light + "}"),
			tile(3202, 3200, "\"sceneTileModel\": {\"triangleColorA\": [" + dark + "], \"triangleColorB\": [" + light
				+ "], \"triangleColorC\": [" + light + "]}"),
			tile(3203, 3200, "\"worldLocation\": {\"x\": 3203, \"y\": 3200, \"plane\": 0}")));
		tick();
		// Chunk key is chunkX << 10 | chunkY, with the plane from bit 20 up; tiles 3200 to 3203 on
		// y 3200 fill indexes 0 to 3.
		KnownTileMemory.ChunkData chunk = memory.snapshotChunks().get((200 << 10) | 200);
		assertEquals(color(RED), chunk.colorAt(0));
		// Two corners at lightness 0 (black) and two at 127 (grey 253) are expected to give 0x7E,
		// 126, the mean of 0 and 253 rounded down.
		assertEquals(color(0x7E7E7E), chunk.colorAt(1));
		// The model's corners are 0, 253 and 253, whose mean, 168, is the 0xA8 expected here.
		assertEquals(color(0xA8A8A8), chunk.colorAt(2));
		// -1 means no known tile past index 2: tile 3203, with neither paint nor model, should not
		// be recorded.
		assertEquals(-1, chunk.nextKnownIndex(3));
	}

	@Test
	public void nothingRecordedWhenLoggedOutOrTurnedOff() throws Exception
	{
		start(scene("LOGIN_SCREEN", 3200, paint(3201, 3202, RED)));
		tick();
		stopPlugin();
		// Written after the first stop and before the next start, so only the second run's config
		// reads it.
		settings("essentialsplus.knownTileMemory=false");
		start(scene("LOGGED_IN", 3200, paint(3201, 3202, RED)));
		tick();
		// Counts the second run's memory, which would also hold anything the logged-out first run
		// had saved.
		assertEquals(0, knownTiles());
		assertTrue(messages.isEmpty());
	}

	@Test
	public void savedTilesLoadBackWithTheirColours() throws Exception
	{
		start(scene("LOGGED_IN", 3200, paint(3201, 3202, RED), paint(3250, 3300, GREEN)));
		tick();
		Map<Integer, KnownTileMemory.ChunkData> saved = memory.snapshotChunks();
		stopPlugin();

		// Logged out, so nothing new is recorded and every chunk in memory must have come from a
		// file.
		start(scene("LOGIN_SCREEN", 3200));
		Map<Integer, KnownTileMemory.ChunkData> loaded = awaitLoaded();
		assertEquals(saved.keySet(), loaded.keySet());
		for (int key : saved.keySet())
		{
			assertEquals(saved.get(key).bitSet(), loaded.get(key).bitSet());
			// Colours are compared only at the first known tile of each chunk.
			int index = saved.get(key).nextKnownIndex(0);
			assertEquals(saved.get(key).colorAt(index), loaded.get(key).colorAt(index));
		}
	}

	@Test
	public void savingAChunkBeforeItsFileLoadsKeepsTheFilesTiles() throws Exception
	{
		List<String> tiles = new ArrayList<>();
		// Steps of 16 from 3200 to 3296 put one tile at the south-west corner of each chunk from
		// 200 to 206: 7 by 7, 49 chunks.
		for (int x = 3200; x < 3304; x += 16)
		{
			for (int y = 3200; y < 3304; y += 16)
			{
				tiles.add(paint(x, y, RED));
			}
		}
		start(scene("LOGGED_IN", 3200, tiles.toArray(new String[0])));
		tick();
		stopPlugin();

		// 49 chunk files load 10 ms apart, 0_206_206 last: the tile is seen and saved before it loads
		start(scene("LOGGED_IN", 3200, paint(3297, 3296, GREEN)));
		tick();
		stopPlugin();
		try (Stream<Path> files = Files.list(TILES))
		{
			// Only 0_206_206 is left, so the first chunk awaitLoaded sees is the one under test.
			for (Path file : (Iterable<Path>) files.filter(file -> !file.endsWith("0_206_206.ktc"))::iterator)
			{
				Files.delete(file);
			}
		}
		start(scene("LOGIN_SCREEN", 3200));
		// The red tile at index 0 from the first run plus the green one at index 1 (3297 - 3296,
		// 3296 - 3296) from the second; a count of 1 would mean the second save replaced the
		// file's tiles.
		assertEquals(2, awaitLoaded().get((206 << 10) | 206).knownTileCount());
	}

	@Test
	public void version1ChunkDropsFallbackTilesAndUnreadableChunkIsSkipped() throws Exception
	{
		// Three bytes that cannot be a chunk; the load is expected to skip this file and still
		// read the other.
		Files.write(TILES.resolve("0_100_100.ktc"), new byte[]{1, 2, 3});
		try (DataOutputStream output = new DataOutputStream(new DeflaterOutputStream(
			Files.newOutputStream(TILES.resolve("0_200_200.ktc")))))
		{
			// A header int and then the chunk key, written raw inside the deflate stream.
			output.writeInt(0x4B544331);
			output.writeInt((200 << 10) | 200);
			// Byte 3 sets bits 0 and 1, marking tiles 0 and 1 as known; with the 31 zero bytes
			// that follow, 32 bytes cover the 256 tiles of a 16 by 16 chunk.
			output.write(new byte[]{3});
			output.write(new byte[31]);
			// One colour per known tile in index order: tile 0 stored with 0x71845A is expected to
			// be dropped and tile 1 kept as green.
			output.writeShort(KnownTileMemory.rgb565(0x71845A));
			output.writeShort(KnownTileMemory.rgb565(GREEN));
		}
		start(scene("LOGIN_SCREEN", 3200));
		KnownTileMemory.ChunkData chunk = awaitLoaded().get((200 << 10) | 200);
		assertEquals(1, chunk.knownTileCount());
		assertEquals(color(GREEN), chunk.colorAt(1));
	}

	@Test
	public void legacyRowsMigrateToChunksAndTheFileGoes() throws Exception
	{
		Path legacy = DATA.resolve("known-tiles.jsonl");
		// Two whole rows and a cut-off third, which the migration is expected to skip.
		Files.write(legacy, List.of(
			"{\"x\": 3201, \"y\": 3202, \"plane\": 0, \"paint\": {\"southWestColor\": 127, \"southEastColor\": 127,"
				+ " \"northWestColor\": 127, \"northEastColor\": 127}}",
			"{\"x\": 3300, \"y\": 3202, \"plane\": 1, \"model\": {\"triangleColorA\": [0]}}",
			"{\"x\": 3203, \"y\":"));
		start(scene("LOGIN_SCREEN", 3200));
		Map<Integer, KnownTileMemory.ChunkData> loaded = awaitLoaded();
		// Index (2 << 4) | 1 comes from y 3202 - 3200 = 2 in the high four bits and x 3201 - 3200
		// = 1 in the low four; corners all at 127 give grey 253.
		assertEquals(color(0xFDFDFD), loaded.get((200 << 10) | 200).colorAt((2 << 4) | 1));
		// Plane 1 sits at bit 20 and 3300 >> 4 = 206, so this key names file 1_206_200; the index
		// is (3202 - 3200) << 4 | (3300 - 3296).
		assertEquals(color(0), loaded.get((1 << 20) | (206 << 10) | 200).colorAt((2 << 4) | 4));

		stopPlugin();
		assertFalse(Files.exists(legacy));
		assertTrue(Files.exists(TILES.resolve("0_200_200.ktc")));
		assertTrue(Files.exists(TILES.resolve("1_206_200.ktc")));
	}

	@Test
	public void overlayDrawsRememberedTilesOutsideTheSceneUnlessTurnedOff() throws Exception
	{
		BufferedImage image = renderRememberedTileAfterSceneMove();
		// Tile 3250, 3245 is 45 tiles north of the camera at 3250, 3200; at 4 pixels a tile that
		// is 180 pixels above the centre, y 20.
		assertTrue(isRed(image.getRGB(200, 20)));
		// 220, 40 is tile 3255, 3240, in the same chunk 203_202 as the red tile but never seen.
		assertEquals(0, image.getRGB(220, 40) & 0xFFFFFF); // tile by tile: not the rest of its chunk
		assertEquals(0, image.getRGB(100, 100) & 0xFFFFFF);
		stopPlugin();

		settings("essentialsplus.knownTileMemory=false");
		image = renderRememberedTileAfterSceneMove();
		assertEquals(0, image.getRGB(200, 20) & 0xFFFFFF);
	}

	@Test
	public void overlayDrawsOneBlockBeyondTheMediumDistance() throws Exception
	{
		settings("essentialsplus.knownTileNearDistance=0\nessentialsplus.knownTileMediumDistance=1");
		cameraTileY = 3264; // over the middle of the 128x128 block at 3200, 3200, which then fills the view
		BufferedImage image = renderRememberedTileAfterSceneMove();
		// Over 3250, 3264 the 400-pixel view spans 100 tiles, x 3200 to 3300 and y 3214 to 3314,
		// all inside the block; red at the centre and at a corner means the whole block is drawn,
		// not just its one known tile.
		assertTrue(isRed(image.getRGB(100, 100)));
		assertTrue(isRed(image.getRGB(390, 10)));
	}

	/**
	 * Remembers one red tile at 3250, 3245 in a scene based at 3200, 3200, then renders from a scene based at
	 * 3200, 3136, which leaves it out: a top-down camera over 3250, cameraTileY, 4 pixels a tile.
	 */
	private BufferedImage renderRememberedTileAfterSceneMove() throws Exception
	{
		start(scene("LOGGED_IN", 3200, paint(3250, 3245, RED)));
		tick();
		stopPlugin();
		// This scene covers y 3136 to 3239, so 3245 is outside it and can only come from the saved
		// chunk.
		start(scene("LOGGED_IN", 3136));
		// The chunk must be loaded before rendering, or the image would be empty for a timing
		// reason.
		awaitLoaded();
		BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		for (Overlay overlay : injector.getInstance(OverlayManager.class).getOverlays())
		{
			overlay.render(image.createGraphics());
		}
		return image;
	}

	private void start(String scene) throws Exception
	{
		// The test's own injector stands in for the client's: Client and the message-catching
		// ChatMessageManager are bound here, and the plugin's child injector inherits them.
		Client client = RuneLite.readScene(new StringReader(scene));
		injector = Guice.createInjector(binder ->
		{
			binder.bind(Client.class).toInstance(client);
			binder.bind(ChatMessageManager.class).toInstance(new ChatMessageManager()
			{
				@Override
				public void queue(QueuedMessage message)
				{
					messages.add(message);
				}
			});
		});
		pluginManager = injector.getInstance(PluginManager.class);
		plugin = pluginManager.loadPlugin(EssentialsPlusPlugin.class);
		pluginManager.startPlugin(plugin);
		// Taken from the plugin's child injector, where the plugin's own module bindings apply.
		memory = plugin.getInjector().getInstance(KnownTileMemory.class);
	}

	private void tick()
	{
		// The same singleton EventBus startPlugin registered the plugin with; post calls the
		// subscriber on this thread, so the tick is done when this returns.
		injector.getInstance(EventBus.class).post(new GameTick());
	}

	private Map<Integer, KnownTileMemory.ChunkData> awaitLoaded() throws InterruptedException
	{
		// Up to 500 waits of 10 ms, about 5 seconds; it returns once any chunk is there, not all
		// of them, and gives back an empty map on timeout so assertions fail instead of hanging.
		for (int wait = 0; wait < 500 && memory.snapshotChunks().isEmpty(); wait++)
		{
			Thread.sleep(10);
		}
		return memory.snapshotChunks();
	}

	private int knownTiles()
	{
		return memory.snapshotChunks().values().stream().mapToInt(KnownTileMemory.ChunkData::knownTileCount).sum();
	}

	private static void settings(String lines) throws IOException
	{
		// Replaces the whole file; keys are group.keyName, and the stub ConfigManager reads them
		// when the plugin's config is fetched, so this must come before start.
		Files.writeString(RuneLite.RUNELITE_DIR.toPath().resolve("settings.properties"), lines);
	}

	/**
	 * A scene based at 3200, baseY, the player at 3250, 3200 on plane 0, a top-down camera over 3250, cameraTileY.
	 */
	private String scene(String gameState, int baseY, String... tiles)
	{
		// Local units are 128 a tile, plus 64 for the tile centre: x 50 tiles from base 3200 is
		// 3250; y is taken from baseY, so base 3136 with cameraTileY 3200 gives 64 * 128 + 64 =
		// 8256 and the camera stays over the same world tile.
		return "{\"gameState\": \"" + gameState + "\", \"cameraX\": " + (50 * 128 + 64) + ", \"cameraY\": "
			+ ((cameraTileY - baseY) * 128 + 64) + ", \"cameraZ\": -16384, \"cameraYaw\": 0, \"cameraPitch\": 512,"
			+ " \"scale\": 512, \"viewportWidth\": 400, \"viewportHeight\": 400,"
			+ " \"localPlayer\": {\"worldLocation\": {\"x\": 3250, \"y\": 3200, \"plane\": 0}},"
			+ " \"scene\": {\"baseX\": 3200, \"baseY\": " + baseY + ", \"tiles\": [" + String.join(",", tiles) + "]}}";
	}

	private static String paint(int x, int y, int rgb)
	{
		// Only rbg is set; Gson leaves the four corner colours at 0.
		return tile(x, y, "\"sceneTilePaint\": {\"rbg\": " + rgb + "}");
	}

	private static String tile(int x, int y, String fields)
	{
		return "{\"worldLocation\": {\"x\": " + x + ", \"y\": " + y + ", \"plane\": 0}, " + fields + "}";
	}

	private static int color(int rgb)
	{
		// The packed short read as 0 to 65535, so a colour whose top bit is set compares equal to
		// colorAt's int instead of going negative.
		return Short.toUnsignedInt(KnownTileMemory.rgb565(rgb));
	}

	private static boolean isRed(int argb)
	{
		// Red channel above 100 with green and blue both zero, which accepts a dimmed red but
		// nothing mixed with another colour.
		return ((argb >> 16) & 0xFF) > 100 && (argb & 0xFFFF) == 0;
	}
}
