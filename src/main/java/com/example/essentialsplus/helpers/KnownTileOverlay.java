/*
 * Draws remembered tiles as translucent filled quads over the game scene, using its own
 * flat-ground perspective projection built from the camera's yaw, pitch, position and scale. Each
 * frame, render takes one snapshot of remembered chunks and, for the current plane, picks a detail
 * level by distance from the player: single tiles outside the loaded scene when near, one averaged
 * quad per 16x16 chunk up to the medium distance, and 128-tile coarse blocks beyond it.
 * coarseChunksFor builds those blocks and caches them until the snapshot map instance or the plane
 * changes. Colours arrive as 16-bit RGB565 values and are expanded into a shared cache.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.WorldView;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

public class KnownTileOverlay extends Overlay
{
	private static final int COARSE_TILE_SIZE = 128; // Width in world tiles of one coarse block.
	private static final int TILE_UNITS = 128; // RuneScape local units per tile.
	private static final double MIN_TILE_DETAIL_PIXELS = 2.0; // Per-tile detail must be at least this wide on the client canvas.
	private static final int COLOR_ALPHA = 168; // Alpha of every drawn tile colour.
	private static final Color[] COLORS = new Color[1 << 16];


	private final Client client;
	private final EssentialsPlusConfig config;
	private final KnownTileMemory memory;
	/**
	 * Identity of the last snapshot map the coarse blocks were built from; a different instance
	 * forces a rebuild.
	 */
	private Map<Integer, KnownTileMemory.ChunkData> coarseSource;
	/**
	 * Starts at -1, so the cache never matches a real plane before the first build.
	 */
	private int coarsePlane = -1;
	private Map<Long, CoarseChunk> coarseChunks = new HashMap<>();

	@Inject
	KnownTileOverlay(Client client, EssentialsPlusConfig config, KnownTileMemory memory)
	{
		this.client = client;
		this.config = config;
		this.memory = memory;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_SCENE);
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		// Nothing is drawn unless tracking is active, the feature is enabled and the client is
		// logged in.
		if (!memory.isActive() || !config.knownTileMemory() || client.getGameState() != GameState.LOGGED_IN)
		{
			return null;
		}

		Player player = client.getLocalPlayer();
		WorldPoint playerLocation = player == null ? null : player.getWorldLocation();
		WorldView worldView = player == null ? null : player.getWorldView();
		Scene scene = worldView == null ? null : worldView.getScene();
		if (playerLocation == null || scene == null)
		{
			return null;
		}

		// Taken once per frame, so the per-chunk pass and the coarse pass read the same data.
		Map<Integer, KnownTileMemory.ChunkData> chunks = memory.snapshotChunks();
		if (chunks.isEmpty())
		{
			return null;
		}

		int plane = worldView.getPlane();
		Map<Long, CoarseChunk> coarse = coarseChunksFor(chunks, plane);
		// Clamped so near is 0..300 and medium is above near and at most 6000; for example,
		// settings of 400 and 50 become 300 and 301.
		int nearTileDetail = Math.max(0, Math.min(300, config.knownTileNearDistance()));
		int mediumTileDetail = Math.max(nearTileDetail + 1, Math.min(6000, config.knownTileMediumDistance()));
		long nearTileDetailSquared = (long) nearTileDetail * nearTileDetail;
		long mediumTileDetailSquared = (long) mediumTileDetail * mediumTileDetail;
		int playerX = playerLocation.getX();
		int playerY = playerLocation.getY();
		int baseX = scene.getBaseX();
		int baseY = scene.getBaseY();

		// Camera values are read once and passed to every projection, so all quads in the frame
		// share one view.
		int yaw = client.getCameraYaw();
		int pitch = client.getCameraPitch();
		// The sine and cosine tables are fixed-point values scaled by 65536; dividing gives
		// ordinary doubles.
		double sinYaw = Perspective.SINE[yaw] / 65536.0;
		double cosYaw = Perspective.COSINE[yaw] / 65536.0;
		double sinPitch = Perspective.SINE[pitch] / 65536.0;
		double cosPitch = Perspective.COSINE[pitch] / 65536.0;
		int cameraX = client.getCameraX();
		int cameraY = client.getCameraY();
		int cameraZ = client.getCameraZ();
		int scale = client.getScale();
		int viewportX = client.getViewportXOffset();
		int viewportY = client.getViewportYOffset();
		int viewportWidth = client.getViewportWidth();
		int viewportHeight = client.getViewportHeight();
		Rectangle viewport = new Rectangle(viewportX, viewportY, viewportWidth, viewportHeight);

		for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet())
		{
			int key = entry.getKey();
			// Keys pack the plane above bit 20, the chunk X in bits 10-19 and the chunk Y in bits
			// 0-9. For example, (1 << 20) | (200 << 10) | 50 is plane 1 with world tile origin
			// 3200, 800.
			if (key >>> 20 != plane)
			{
				continue;
			}

			int chunkX = ((key >>> 10) & 0x03ff) << 4;
			int chunkY = (key & 0x03ff) << 4;
			KnownTileMemory.ChunkData chunk = entry.getValue();
			int averageColor = chunk.averageColor();
			// A negative average marks a chunk with nothing to draw.
			if (averageColor < 0)
			{
				continue;
			}

			int groupX = Math.floorDiv(chunkX, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
			int groupY = Math.floorDiv(chunkY, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
			int groupDx = groupX + (COARSE_TILE_SIZE / 2) - playerX;
			int groupDy = groupY + (COARSE_TILE_SIZE / 2) - playerY;
			// This tests the centre of the chunk's 128-tile block, the same test the coarse pass
			// inverts. Each block is therefore drawn either as chunks here or as one coarse quad
			// below, never both.
			if ((long) groupDx * groupDx + (long) groupDy * groupDy > mediumTileDetailSquared)
			{
				continue;
			}

			int centerDx = chunkX + 8 - playerX;
			int centerDy = chunkY + 8 - playerY;
			int localCenterX = (chunkX + 8 - baseX) * TILE_UNITS;
			int localCenterY = (chunkY + 8 - baseY) * TILE_UNITS;
			// A near distance of 0 turns per-tile detail off; per-tile detail also needs the chunk
			// to be within the near radius and its tiles to be wide enough on screen.
			if (nearTileDetail == 0 || (long) centerDx * centerDx + (long) centerDy * centerDy > nearTileDetailSquared
				|| !tileDetailHasEnoughPixels(localCenterX, localCenterY, cameraX, cameraY, cameraZ, scale,
					sinYaw, cosYaw, sinPitch, cosPitch))
			{
				// Farther chunks: one projected quad per 16x16 chunk in its average colour.
				drawChunk(graphics, viewport, chunkX, chunkY, 16, averageColor, baseX, baseY, cameraX, cameraY, cameraZ,
					scale, viewportX, viewportY, viewportWidth, viewportHeight, sinYaw, cosYaw, sinPitch, cosPitch);
				continue;
			}

			// Close up: draw each known tile that lies outside the loaded scene.
			for (int index = chunk.nextKnownIndex(0); index >= 0; index = chunk.nextKnownIndex(index + 1))
			{
				// Indices run row by row: the low four bits are the X offset and the rest the Y
				// offset, so index 37 is tile (5, 2) in the chunk.
				int tileX = chunkX + (index & 15);
				int tileY = chunkY + (index >>> 4);
				if (!WorldPoint.isInScene(worldView, tileX, tileY))
				{
					drawTile(graphics, viewport, tileX, tileY, chunk.colorAt(index), baseX, baseY, cameraX, cameraY,
						cameraZ, scale, viewportX, viewportY, viewportWidth, viewportHeight, sinYaw, cosYaw,
						sinPitch, cosPitch);
				}
			}
		}

		// Coarse blocks are only drawn beyond the medium detail distance.
		for (CoarseChunk chunk : coarse.values())
		{
			int centerDx = chunk.worldX + COARSE_TILE_SIZE / 2 - playerX;
			int centerDy = chunk.worldY + COARSE_TILE_SIZE / 2 - playerY;
			if ((long) centerDx * centerDx + (long) centerDy * centerDy <= mediumTileDetailSquared)
			{
				continue;
			}

			drawChunk(graphics, viewport, chunk.worldX, chunk.worldY, COARSE_TILE_SIZE, chunk.color,
				baseX, baseY, cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth, viewportHeight,
				sinYaw, cosYaw, sinPitch, cosPitch);
		}
		return null;
	}

	private Map<Long, CoarseChunk> coarseChunksFor(Map<Integer, KnownTileMemory.ChunkData> chunks, int plane)
	{
		// The cached result is reused only for the same map instance and plane.
		if (coarseSource == chunks && coarsePlane == plane)
		{
			return coarseChunks;
		}

		Map<Long, CoarseAccumulator> accumulators = new HashMap<>();
		for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet())
		{
			int key = entry.getKey();
			if (key >>> 20 != plane)
			{
				continue;
			}

			int chunkX = ((key >>> 10) & 0x03ff) << 4;
			int chunkY = (key & 0x03ff) << 4;
			int groupX = Math.floorDiv(chunkX, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
			int groupY = Math.floorDiv(chunkY, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
			// groupX goes in the high 32 bits and groupY in the low 32, masked so a negative Y
			// can't sign-extend over the X half.
			long groupKey = ((long) groupX << 32) | (groupY & 0xffffffffL);
			accumulators.computeIfAbsent(groupKey, ignored -> new CoarseAccumulator(groupX, groupY))
				.add(entry.getValue());
		}

		Map<Long, CoarseChunk> result = new HashMap<>(accumulators.size());
		for (Map.Entry<Long, CoarseAccumulator> entry : accumulators.entrySet())
		{
			CoarseChunk chunk = entry.getValue().toChunk();
			// Blocks with no known tiles produce no entry.
			if (chunk != null)
			{
				result.put(entry.getKey(), chunk);
			}
		}
		coarseSource = chunks;
		coarsePlane = plane;
		coarseChunks = result;
		return result;
	}

	private static void drawChunk(Graphics2D graphics, Rectangle viewport, int worldX, int worldY, int sizeTiles, int color,
		int baseX, int baseY, int cameraX, int cameraY, int cameraZ, int scale, int viewportX, int viewportY,
		int viewportWidth, int viewportHeight, double sinYaw, double cosYaw, double sinPitch, double cosPitch)
	{
		Polygon polygon = projectQuad(viewport, worldX, worldY, sizeTiles, baseX, baseY, cameraX, cameraY, cameraZ, scale,
			viewportX, viewportY, viewportWidth, viewportHeight, sinYaw, cosYaw, sinPitch, cosPitch);
		if (polygon != null)
		{
			graphics.setColor(color(color));
			graphics.fillPolygon(polygon);
		}
	}

	private static void drawTile(Graphics2D graphics, Rectangle viewport, int worldX, int worldY, int color, int baseX,
		int baseY, int cameraX, int cameraY, int cameraZ, int scale, int viewportX, int viewportY, int viewportWidth,
		int viewportHeight, double sinYaw, double cosYaw, double sinPitch, double cosPitch)
	{
		// A tile is a quad one tile wide, which is 128 local units.
		Polygon polygon = projectQuad(viewport, worldX, worldY, 1, baseX, baseY, cameraX, cameraY, cameraZ, scale,
			viewportX, viewportY, viewportWidth, viewportHeight, sinYaw, cosYaw, sinPitch, cosPitch);
		if (polygon != null)
		{
			graphics.setColor(color(color));
			graphics.fillPolygon(polygon);
		}
	}

	private static boolean tileDetailHasEnoughPixels(int localX, int localY, int cameraX, int cameraY, int cameraZ,
		int scale, double sinYaw, double cosYaw, double sinPitch, double cosPitch)
	{
		// Estimate the projected on-screen width of one tile at this depth.
		double dx = localX - cameraX;
		double dy = localY - cameraY;
		// Rotates by yaw only, then tilts by pitch to get depth at ground height 0. This is the
		// same depth that project uses.
		double yawY = dy * cosYaw - dx * sinYaw;
		double depth = yawY * cosPitch - cameraZ * sinPitch;
		// The on-screen width is about 128 * scale / depth. With scale 512 a depth of 32768 gives
		// exactly 2 pixels and passes. The depth floor of 50 matches the near clip in project.
		return depth > 50.0 && (double) TILE_UNITS * scale / depth >= MIN_TILE_DETAIL_PIXELS;
	}

	private static Polygon projectQuad(Rectangle viewport, int worldX, int worldY, int sizeTiles, int baseX, int baseY,
		int cameraX, int cameraY, int cameraZ, int scale, int viewportX, int viewportY, int viewportWidth,
		int viewportHeight, double sinYaw, double cosYaw, double sinPitch, double cosPitch)
	{
		// World tiles become local units relative to the scene base. Tiles west or south of the
		// base give negative values, which the projection handles the same way.
		int x = (worldX - baseX) * TILE_UNITS;
		int y = (worldY - baseY) * TILE_UNITS;
		int size = sizeTiles * TILE_UNITS;
		// The centre is checked first with a tighter 64-pixel margin, so quads whose middle is off
		// screen or too close are dropped before four corner projections.
		if (project(x + size / 2, y + size / 2, cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth,
			viewportHeight, sinYaw, cosYaw, sinPitch, cosPitch, 64) == null)
		{
			return null;
		}
		// Project only the quad's four corners.
		Point southWest = project(x, y, cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth,
			viewportHeight, sinYaw, cosYaw, sinPitch, cosPitch, 128);
		Point southEast = project(x + size, y, cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth,
			viewportHeight, sinYaw, cosYaw, sinPitch, cosPitch, 128);
		Point northEast = project(x + size, y + size, cameraX, cameraY, cameraZ, scale, viewportX, viewportY,
			viewportWidth, viewportHeight, sinYaw, cosYaw, sinPitch, cosPitch, 128);
		Point northWest = project(x, y + size, cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth,
			viewportHeight, sinYaw, cosYaw, sinPitch, cosPitch, 128);
		// If any corner is behind the near plane or past the 128-pixel margin, the whole quad is
		// skipped rather than drawn with a wrong edge.
		if (southWest == null || southEast == null || northEast == null || northWest == null)
		{
			return null;
		}

		Polygon polygon = new Polygon(
			new int[] {southWest.getX(), southEast.getX(), northEast.getX(), northWest.getX()},
			new int[] {southWest.getY(), southEast.getY(), northEast.getY(), northWest.getY()},
			4);
		// The corner margins let a quad overlap the viewport edge. Only quads whose bounds reach
		// the viewport are returned.
		return polygon.getBounds().intersects(viewport) ? polygon : null;
	}

	private static Point project(int worldX, int worldY, int cameraX, int cameraY, int cameraZ, int scale,
		int viewportX, int viewportY, int viewportWidth, int viewportHeight, double sinYaw, double cosYaw,
		double sinPitch, double cosPitch, int margin)
	{
		double dx = worldX - cameraX;
		double dy = worldY - cameraY;
		// Every point is placed at height 0, so terrain height is ignored and quads lie on a flat
		// plane below the camera.
		double dz = -cameraZ;
		double yawX = dx * cosYaw + dy * sinYaw;
		double yawY = dy * cosYaw - dx * sinYaw;
		double depth = yawY * cosPitch + dz * sinPitch;
		// Points at depth under 50 units are rejected, which also avoids dividing by zero or a
		// negative depth.
		if (depth < 50)
		{
			return null;
		}

		double vertical = dz * cosPitch - yawY * sinPitch;
		// The offset from the viewport centre is the camera-space coordinate times scale divided
		// by depth.
		int screenX = viewportX + viewportWidth / 2 + (int) (yawX * scale / depth);
		int screenY = viewportY + viewportHeight / 2 + (int) (vertical * scale / depth);
		if (screenX < viewportX - margin || screenX > viewportX + viewportWidth + margin
			|| screenY < viewportY - margin || screenY > viewportY + viewportHeight + margin)
		{
			return null;
		}
		return new Point(screenX, screenY);
	}

	private static Color color(int packed)
	{
		// The table has one slot for every 16-bit value, so packed must lie in 0..65535. Each
		// Color is created once and then reused.
		Color cached = COLORS[packed];
		if (cached == null)
		{
			int red5 = (packed >>> 11) & 31;
			int green6 = (packed >>> 5) & 63;
			int blue5 = packed & 31;
			// Copying the high bits into the low bits spreads each channel over 0..255. For
			// example, red5 31 gives 255 and red5 16 gives 132.
			int red = (red5 << 3) | (red5 >>> 2);
			int green = (green6 << 2) | (green6 >>> 4);
			int blue = (blue5 << 3) | (blue5 >>> 2);
			cached = new Color(red, green, blue, COLOR_ALPHA);
			COLORS[packed] = cached;
		}
		return cached;
	}

	/**
	 * Sums channel totals and tile counts over the chunks of one 128-tile block, so the block's
	 * colour is weighted by known tiles rather than by chunk.
	 */
	private static final class CoarseAccumulator
	{
		private final int worldX;
		private final int worldY;
		private long red;
		private long green;
		private long blue;
		private long count;

		private CoarseAccumulator(int worldX, int worldY)
		{
			this.worldX = worldX;
			this.worldY = worldY;
		}

		private void add(KnownTileMemory.ChunkData chunk)
		{
			red += chunk.redTotal();
			green += chunk.greenTotal();
			blue += chunk.blueTotal();
			count += chunk.knownTileCount();
		}

		private CoarseChunk toChunk()
		{
			// A block with no known tiles yields null rather than dividing by zero.
			if (count == 0)
			{
				return null;
			}

			// Each channel total is divided by the tile count, truncating, and packed as 0xRRGGBB.
			// For example, a red total of 2550 over 10 tiles gives 255. The packed value is then
			// reduced to RGB565 and widened as unsigned so it can index the colour cache.
			int rgb = ((int) (red / count) << 16) | ((int) (green / count) << 8) | (int) (blue / count);
			return new CoarseChunk(worldX, worldY, Short.toUnsignedInt(KnownTileMemory.rgb565(rgb)));
		}
	}

	/**
	 * One precomputed coarse block: its south-west world tile and its RGB565 colour.
	 */
	private static final class CoarseChunk
	{
		private final int worldX;
		private final int worldY;
		private final int color;

		private CoarseChunk(int worldX, int worldY, int color)
		{
			this.worldX = worldX;
			this.worldY = worldY;
			this.color = color;
		}
	}
}
