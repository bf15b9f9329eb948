/*
 * Remembers a color for each world tile seen in the loaded scene, groups tiles into 16x16 chunks
 * per plane, and stores each chunk as its own compressed file. Game ticks add newly seen tiles to
 * copy-on-write ChunkData objects and mark their chunks dirty. A single low-priority worker thread
 * loads saved chunk files and then a line-based legacy file, one step at a time, merging them into
 * the same map, and every five seconds it writes dirty chunks to disk. Readers get an immutable
 * snapshot map that is swapped in whole after a tick adds tiles and periodically during loading.
 * start must come before loading and saving; pause and stop advance a run id, so tasks queued for
 * an earlier run return without effect.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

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

/**
 * Bound as a Guice singleton, so the chunk map, the run id and the worker are shared by everything
 * that injects this class.
 */
@Singleton
public class KnownTileMemory {
    private static final Logger log = LoggerFactory.getLogger(KnownTileMemory.class);
    /**
     * TILE_DIR holds one .ktc file per chunk, named plane_chunkX_chunkY. LEGACY_FILE is a single
     * JSON-lines file that is only read for migration and is deleted once all of its tiles have
     * been saved as chunk files.
     */
    private static final Path TILE_DIR = RuneLite.RUNELITE_DIR.toPath().resolve("plugin-data").resolve("essentialsplus").resolve("known-tiles");
    private static final Path LEGACY_FILE = RuneLite.RUNELITE_DIR.toPath().resolve("plugin-data").resolve("essentialsplus").resolve("known-tiles.jsonl");
    /**
     * Chunk files are always written with MAGIC. Files that start with MAGIC_V1 are still read,
     * but with the filtering done in readChunk.
     */
    private static final int MAGIC_V1 = 0x4B544331;
    private static final int MAGIC = 0x4B544332;
    /**
     * A chunk is 16 tiles per side, so it holds 256 tiles, and its known-bits header is (256 + 7)
     * / 8 = 32 bytes.
     */
    private static final int CHUNK_SIZE = 16;
    private static final int CHUNK_TILE_COUNT = CHUNK_SIZE * CHUNK_SIZE;
    private static final int BITSET_BYTES = (CHUNK_TILE_COUNT + 7) / 8;
    /**
     * averageHsl returns FALLBACK_COLOR when it gets no colors. LEGACY_FALLBACK_COLOR is the same
     * value packed to 16 bits, so it can be compared with colors read from version 1 files.
     */
    private static final int FALLBACK_COLOR = 0x71845A;
    private static final short LEGACY_FALLBACK_COLOR = rgb565(FALLBACK_COLOR);
    /**
     * Each load step reads one chunk file or one legacy line and then waits this long, so a large
     * cache loads over many short steps and the save task can run between them on the same thread.
     */
    private static final long LOAD_STEP_MILLIS = 10L;

    private final Client client;
    private final EssentialsPlusConfig config;
    private final ChatMessageManager chatMessageManager;
    private final Gson gson;
    /**
     * Keyed by chunkKey and guarded by this. Values are replaced with fresh copies instead of
     * being changed in place, so a ChunkData already published in chunkSnapshot never changes
     * underneath a reader.
     */
    private final Map<Integer, ChunkData> chunks = new HashMap<>();
    /**
     * Keys of chunks changed since their last successful write, guarded by this.
     */
    private final Set<Integer> dirtyChunks = new HashSet<>();
    /**
     * Locks are taken in the order saveLock, then loadLock, then this, as savePending and loadNext
     * do. lifecycleLock only guards the start and pause bookkeeping.
     */
    private final Object lifecycleLock = new Object();
    private final Object saveLock = new Object();
    private final Object loadLock = new Object();
    /**
     * Replaced whole, never mutated, so snapshotChunks can return it without locking.
     */
    private volatile Map<Integer, ChunkData> chunkSnapshot = Collections.emptyMap();
    private volatile boolean active;
    /**
     * Incremented by each start and pause. Tasks capture the value current at start and stop
     * working once it differs or active is false.
     */
    private volatile long runId;
    private volatile ScheduledExecutorService executor;
    private volatile ScheduledFuture<?> loadTask;
    private volatile ScheduledFuture<?> saveTask;
    /**
     * Sorted list of chunk files found at the first load step, with nextLoadFile as the index of
     * the next one to read. It is null before that first step and after pause. savePending uses
     * the sort order for a binary search.
     */
    private List<Path> loadFiles;
    private int nextLoadFile;
    private BufferedReader legacyReader;
    private boolean legacyLoadStarted;
    private volatile boolean legacyLoadComplete;
    /**
     * Total known tiles over all chunks, guarded by this. unpublishedLoadedChunks counts merges
     * since the loader last published a snapshot.
     */
    private long knownTileCount;
    private int unpublishedLoadedChunks;

    @Inject
    public KnownTileMemory(Client client, EssentialsPlusConfig config, ChatMessageManager chatMessageManager, Gson gson) {
        this.client = client;
        this.config = config;
        this.chatMessageManager = chatMessageManager;
        this.gson = gson;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Does nothing while already active. It resets load progress, so each run rereads every file
     * from the start. The chunk map is not cleared, and tiles that are already known are ignored
     * when they are merged again.
     */
    public void start() {
        synchronized (lifecycleLock) {
            if (active) return;
            active = true;
            long currentRun = ++runId;
            loadFiles = null;
            nextLoadFile = 0;
            legacyLoadStarted = false;
            legacyLoadComplete = false;
            unpublishedLoadedChunks = 0;

            ThreadFactory threadFactory = runnable -> {
                Thread thread = new Thread(runnable, "EssentialsPlus known tile memory");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            };
            ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(threadFactory);
            executor = worker;
            // With a fixed delay, each save begins five seconds after the previous one ends, so a
            // slow save never overlaps the next.
            saveTask = worker.scheduleWithFixedDelay(() -> savePending(currentRun), 5, 5, TimeUnit.SECONDS);
            scheduleNextLoad(worker, currentRun, 0L);
        }
    }

    /**
     * The tasks and the executor are detached under lifecycleLock but cancelled outside it.
     * Entering and leaving saveLock waits for any save that is still running, and loadLock waits
     * for a load step before the legacy reader is closed and the file list is dropped.
     */
    public void pause() {
        ScheduledExecutorService worker;
        ScheduledFuture<?> loader;
        ScheduledFuture<?> saver;
        synchronized (lifecycleLock) {
            if (!active && executor == null) return;
            active = false;
            runId++;
            worker = executor;
            executor = null;
            loader = loadTask;
            loadTask = null;
            saver = saveTask;
            saveTask = null;
        }
        if (loader != null) loader.cancel(true);
        if (saver != null) saver.cancel(true);
        if (worker != null) worker.shutdownNow();
        synchronized (saveLock) {
        }
        synchronized (loadLock) {
            closeLegacyReader();
            loadFiles = null;
        }
    }

    /**
     * Writes dirty chunks on the calling thread with the current run id, so the isCurrentRun
     * checks inside savePending pass, and only then shuts the worker down.
     */
    public void stop() {
        long currentRun = runId;
        if (active) savePending(currentRun);
        pause();
    }

    /**
     * May lag behind the live map until the next tick that adds tiles or the next publish during
     * loading.
     */
    Map<Integer, ChunkData> snapshotChunks() {
        return chunkSnapshot;
    }

    @Subscribe
    public void onGameTick(GameTick event) {
        // Nothing is recorded unless the feature is on, the player is logged in, and a scene with
        // extended tiles exists.
        if (!active || !config.knownTileMemory() || client.getGameState() != GameState.LOGGED_IN) return;
        Scene scene = client.getScene();
        Tile[][][] tiles = scene == null ? null : scene.getExtendedTiles();
        if (tiles == null) return;

        int added = 0;
        long total;
        // The whole scan holds this, so loader and save merges wait for it. The active checks let
        // pause end a scan early; tiles added before that stay in the map and stay dirty, but no
        // snapshot or message follows.
        synchronized (this) {
            for (Tile[][] planeTiles : tiles) {
                if (!active || planeTiles == null) return;
                for (Tile[] row : planeTiles) {
                    if (!active) return;
                    if (row == null) continue;
                    for (Tile tile : row) {
                        if (!active) return;
                        if (tile == null) continue;
                        WorldPoint point = tile.getWorldLocation();
                        if (point == null) continue;
                        // Known tiles are skipped before their color is computed, so a tile keeps
                        // the first color recorded for it.
                        if (isRemembered(point.getX(), point.getY(), point.getPlane())) continue;

                        int color = tileColor(tile);
                        // tileColor returns -1 when a tile has no paint and no model colors. Such
                        // a tile is not stored and is tried again on later ticks.
                        if (color < 0) continue;
                        int x = point.getX();
                        int y = point.getY();
                        int plane = point.getPlane();
                        // Example: tile (3205, 3218) on plane 0 gives chunk (200, 201), key (200
                        // << 10) | 201 = 205001, and index (2 << 4) | 5 = 37.
                        int key = chunkKey(x >> 4, y >> 4, plane);
                        int index = ((y & 15) << 4) | (x & 15);
                        ChunkData current = chunks.get(key);
                        // Copy-on-write: the published ChunkData stays as it was, and only the
                        // copy receives the new tile.
                        ChunkData updated = current == null ? new ChunkData() : current.copy();
                        if (updated.add(index, rgb565(color))) {
                            chunks.put(key, updated);
                            dirtyChunks.add(key);
                            knownTileCount++;
                            added++;
                        }
                    }
                }
            }
            // The snapshot is rebuilt once per tick, after all additions, instead of once per
            // tile.
            if (added > 0) refreshSnapshotLocked();
            total = knownTileCount;
        }

        // The total is read under the lock, but the console message is queued outside it.
        if (added > 0 && active) {
            String message = new ChatMessageBuilder()
                    .append(new Color(0x66CCFF), "Tile Memory: +" + added + " tiles (" + total + " total)")
                    .build();
            chatMessageManager.queue(QueuedMessage.builder()
                    .type(ChatMessageType.CONSOLE)
                    .runeLiteFormattedMessage(message)
                    .build());
        }
    }

    /**
     * Stores the future so that pause can cancel the pending step. A step is scheduled only while
     * the given run is still current.
     */
    private void scheduleNextLoad(ScheduledExecutorService worker, long currentRun, long delayMillis) {
        if (!isCurrentRun(currentRun)) return;
        loadTask = worker.schedule(() -> loadNext(currentRun), delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Each call does one step: the first call lists the chunk files; each later call reads one
     * file until the list is used up; after that the legacy file is read one line per call. A
     * final call publishes the snapshot and clears loadTask. An IOException from listing the
     * directory or reading a legacy line ends loading for this run.
     */
    private void loadNext(long currentRun) {
        synchronized (loadLock) {
            if (!isCurrentRun(currentRun)) return;
            try {
                if (loadFiles == null) {
                    if (Files.isDirectory(TILE_DIR)) {
                        try (Stream<Path> files = Files.list(TILE_DIR)) {
                            // Sorted so that savePending can binary-search the list; the order is
                            // Path's own compareTo.
                            loadFiles = files.filter(path -> path.getFileName().toString().endsWith(".ktc"))
                                    .sorted()
                                    .collect(Collectors.toList());
                        }
                    } else {
                        loadFiles = Collections.emptyList();
                    }
                    log.info("Loading {} known-tile chunks incrementally", loadFiles.size());
                }
                if (nextLoadFile < loadFiles.size()) {
                    Path file = loadFiles.get(nextLoadFile++);
                    try {
                        LoadedChunk loaded = readChunk(file);
                        if (loaded != null && isCurrentRun(currentRun)) {
                            // markDirty is false because these tiles already exist in the file
                            // they came from.
                            mergeLoadedChunk(loaded.key, loaded.data, false, currentRun);
                            unpublishedLoadedChunks++;
                            // Publishing after every eight merged files shows loading progress
                            // without copying the whole map for each file.
                            if (unpublishedLoadedChunks >= 8) {
                                publishSnapshot();
                                unpublishedLoadedChunks = 0;
                            }
                        }
                    } catch (IOException | RuntimeException e) {
                        log.warn("Ignoring unreadable known-tile chunk {}", file, e);
                    }
                    // The next step is scheduled even when this file failed, so one bad file is
                    // skipped instead of stopping the load.
                    scheduleNextLoad(executor, currentRun, LOAD_STEP_MILLIS);
                    return;
                }
                if (!legacyLoadStarted) {
                    legacyLoadStarted = true;
                    // With no legacy file, migration counts as complete right away.
                    if (Files.isRegularFile(LEGACY_FILE)) {
                        legacyReader = Files.newBufferedReader(LEGACY_FILE);
                    } else {
                        legacyLoadComplete = true;
                    }
                }
                if (!legacyLoadComplete) {
                    String line = legacyReader.readLine();
                    if (line == null) {
                        closeLegacyReader();
                        legacyLoadComplete = true;
                        // The legacy file is removed here only if no chunks are dirty; otherwise
                        // savePending removes it after its writes have cleared the dirty set.
                        deleteLegacyWhenSaved(currentRun);
                    } else {
                        try {
                            LegacyTile tile = gson.fromJson(line, LegacyTile.class);
                            // Rows with a negative coordinate or a plane outside 0 to 3 are
                            // dropped. Malformed JSON throws a RuntimeException from Gson, which
                            // is logged and skipped.
                            if (tile != null && tile.x >= 0 && tile.y >= 0 && tile.plane >= 0 && tile.plane < 4 && isCurrentRun(currentRun)) {
                                mergeLegacyTile(tile, currentRun);
                            }
                        } catch (RuntimeException e) {
                            log.debug("Ignoring malformed legacy known-tile row", e);
                        }
                    }
                    scheduleNextLoad(executor, currentRun, LOAD_STEP_MILLIS);
                    return;
                }
                // Reached only after every chunk file and the whole legacy file have been
                // processed.
                publishSnapshot();
                log.info("Loaded {} known map tiles incrementally", knownTileCount());
                loadTask = null;
            } catch (IOException e) {
                log.warn("Failed to load known-tile cache", e);
                loadTask = null;
            }
        }
    }

    /**
     * Unlike chunk-file tiles, legacy tiles are marked dirty, so they are written into chunk files
     * before the legacy file can be deleted. Here unpublishedLoadedChunks counts tiles, so a
     * snapshot is published after every eight new legacy tiles.
     */
    private void mergeLegacyTile(LegacyTile tile, long currentRun) {
        int color = legacyColor(tile);
        if (color < 0) return;
        int key = chunkKey(tile.x >> 4, tile.y >> 4, tile.plane);
        int index = ((tile.y & 15) << 4) | (tile.x & 15);
        synchronized (this) {
            if (!isCurrentRun(currentRun)) return;
            ChunkData current = chunks.get(key);
            ChunkData updated = current == null ? new ChunkData() : current.copy();
            if (updated.add(index, rgb565(color))) {
                chunks.put(key, updated);
                dirtyChunks.add(key);
                knownTileCount++;
                unpublishedLoadedChunks++;
            }
        }
        if (unpublishedLoadedChunks >= 8) {
            publishSnapshot();
            unpublishedLoadedChunks = 0;
        }
    }

    /**
     * Only indices the chunk does not already know are copied in, so a tile recorded by a tick
     * keeps its color over the one in the file. If nothing is new, the map entry is left
     * unchanged.
     */
    private void mergeLoadedChunk(int key, ChunkData loaded, boolean markDirty, long currentRun) {
        synchronized (this) {
            if (!isCurrentRun(currentRun)) return;
            ChunkData current = chunks.get(key);
            ChunkData merged = current == null ? new ChunkData() : current.copy();
            boolean changed = false;
            for (int index = loaded.nextKnownIndex(0); index >= 0; index = loaded.nextKnownIndex(index + 1)) {
                if (merged.add(index, loaded.colorAtPacked(index))) {
                    knownTileCount++;
                    changed = true;
                }
            }
            if (changed) {
                chunks.put(key, merged);
                if (markDirty) dirtyChunks.add(key);
            }
        }
    }

    private void publishSnapshot() {
        synchronized (this) {
            if (active) refreshSnapshotLocked();
        }
    }

    private boolean isCurrentRun(long currentRun) {
        return active && runId == currentRun;
    }

    private long knownTileCount() {
        synchronized (this) {
            return knownTileCount;
        }
    }

    /**
     * Reads chunks without taking a lock itself; its only caller, onGameTick, already holds this.
     */
    private boolean isRemembered(int x, int y, int plane) {
        ChunkData chunk = chunks.get(chunkKey(x >> 4, y >> 4, plane));
        return chunk != null && chunk.isKnown(((y & 15) << 4) | (x & 15));
    }

    /**
     * The format is a deflate stream holding an int magic, an int key, 32 bytes of known-bits in
     * BitSet.valueOf order, and then one short color for each set bit in ascending index. The key
     * comes from the file content, not the file name. A truncated file throws EOFException, which
     * callers log and skip.
     */
    private LoadedChunk readChunk(Path file) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new InflaterInputStream(Files.newInputStream(file))))) {
            int magic = input.readInt();
            if (magic != MAGIC && magic != MAGIC_V1) throw new IOException("Invalid known-tile chunk header");
            int key = input.readInt();
            byte[] bits = new byte[BITSET_BYTES];
            input.readFully(bits);
            BitSet known = BitSet.valueOf(bits);
            ChunkData chunk = new ChunkData();
            for (int index = known.nextSetBit(0); index >= 0 && index < CHUNK_TILE_COUNT; index = known.nextSetBit(index + 1)) {
                short color = input.readShort();
                // Version 1 files may hold the fallback color; such tiles are skipped.
                if (magic == MAGIC_V1 && color == LEGACY_FALLBACK_COLOR) continue;
                chunk.add(index, color);
            }
            return new LoadedChunk(key, chunk);
        }
    }

    /**
     * Dirty keys are copied under this, so ticks can keep adding tiles while files are written.
     * For each key, a chunk file that has not been loaded yet is merged first, then the current
     * ChunkData is written.
     */
    private void savePending(long currentRun) {
        synchronized (saveLock) {
            if (!isCurrentRun(currentRun)) return;
            List<Integer> keys;
            synchronized (this) {
                keys = new ArrayList<>(dirtyChunks);
            }
            for (int key : keys) {
                if (!isCurrentRun(currentRun)) return;
                Path file = chunkFile(key);
                synchronized (loadLock) {
                    // A chunk file not loaded yet is merged first, so that saving keeps its tiles.
                    if ((loadFiles == null || Collections.binarySearch(loadFiles, file) >= nextLoadFile) && Files.isRegularFile(file)) {
                        try {
                            LoadedChunk loaded = readChunk(file);
                            mergeLoadedChunk(loaded.key, loaded.data, false, currentRun);
                        } catch (IOException | RuntimeException e) {
                            log.warn("Ignoring unreadable known-tile chunk {}", file, e);
                        }
                    }
                }
                ChunkData snapshot;
                synchronized (this) {
                    snapshot = chunks.get(key);
                }
                if (snapshot == null) continue;
                try {
                    writeChunk(key, snapshot);
                    synchronized (this) {
                        // The dirty mark is cleared only if the map still holds the exact object
                        // that was written; a chunk replaced by a tick during the write stays
                        // dirty for the next pass.
                        if (chunks.get(key) == snapshot) dirtyChunks.remove(key);
                    }
                } catch (IOException e) {
                    log.warn("Failed to save known-tile chunk {}", key, e);
                }
            }
            deleteLegacyWhenSaved(currentRun);
        }
    }

    /**
     * Deletion waits until legacy reading has finished and every dirty chunk has been written, so
     * each migrated tile already exists in some chunk file.
     */
    private void deleteLegacyWhenSaved(long currentRun) {
        if (!legacyLoadComplete || !isCurrentRun(currentRun)) return;
        synchronized (this) {
            if (!dirtyChunks.isEmpty()) return;
        }
        try {
            Files.deleteIfExists(LEGACY_FILE);
        } catch (IOException e) {
            log.warn("Could not remove migrated legacy known-tile cache {}", LEGACY_FILE, e);
        }
    }

    /**
     * Writes to a .tmp sibling and then moves it over the target, atomically where the file system
     * supports it, so the old file stays whole until the new one is finished. The colors follow
     * the bit order, which matches what readChunk expects.
     */
    private void writeChunk(int key, ChunkData chunk) throws IOException {
        Files.createDirectories(TILE_DIR);
        Path target = chunkFile(key);
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        byte[] bits = new byte[BITSET_BYTES];
        byte[] usedBits = chunk.bitSet().toByteArray();
        // toByteArray drops trailing zero bytes, so the bits are copied into a fixed 32-byte array
        // to keep the header length constant.
        System.arraycopy(usedBits, 0, bits, 0, Math.min(bits.length, usedBits.length));
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(
                Files.newOutputStream(temp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE))))) {
            output.writeInt(MAGIC);
            output.writeInt(key);
            output.write(bits);
            for (int index = chunk.nextKnownIndex(0); index >= 0; index = chunk.nextKnownIndex(index + 1)) {
                output.writeShort(chunk.colorAtPacked(index));
            }
        }
        try {
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The caller must hold this. This is a shallow copy, which is enough because ChunkData values
     * are never changed after they are put in the map.
     */
    private void refreshSnapshotLocked() {
        chunkSnapshot = Collections.unmodifiableMap(new HashMap<>(chunks));
    }

    private void closeLegacyReader() {
        if (legacyReader == null) return;
        try {
            legacyReader.close();
        } catch (IOException e) {
            log.debug("Could not close legacy known-tile cache", e);
        }
        legacyReader = null;
    }

    /**
     * Reverses chunkKey: key 205001 gives plane 0, chunkX 200, chunkY 201, and the file
     * 0_200_201.ktc.
     */
    private static Path chunkFile(int key) {
        int plane = key >>> 20;
        int chunkX = (key >>> 10) & 0x3FF;
        int chunkY = key & 0x3FF;
        return TILE_DIR.resolve(plane + "_" + chunkX + "_" + chunkY + ".ktc");
    }

    /**
     * Chunk X and Y get 10 bits each, so the packing holds only for chunk coordinates 0 to 1023;
     * larger values would spill into the next field.
     */
    private static int chunkKey(int chunkX, int chunkY, int plane) {
        return (plane << 20) | (chunkX << 10) | chunkY;
    }

    /**
     * A paint uses the low 24 bits of getRBG, and a zero value falls back to the average of its
     * four corner HSL colors. A model averages the RGB of every triangle color. The result is -1
     * when there is neither, or when a model has no colors.
     */
    private static int tileColor(Tile tile) {
        SceneTilePaint paint = tile.getSceneTilePaint();
        if (paint != null) {
            int rgb = paint.getRBG() & 0xFFFFFF;
            return rgb == 0 ? averageHsl(paint.getSwColor(), paint.getSeColor(), paint.getNwColor(), paint.getNeColor()) : rgb;
        }
        SceneTileModel model = tile.getSceneTileModel();
        if (model != null) {
            long red = 0;
            long green = 0;
            long blue = 0;
            int count = 0;
            for (int[] colors : new int[][]{model.getTriangleColorA(), model.getTriangleColorB(), model.getTriangleColorC()}) {
                if (colors == null) continue;
                for (int hsl : colors) {
                    int rgb = hslToRgb(hsl);
                    red += (rgb >> 16) & 0xFF;
                    green += (rgb >> 8) & 0xFF;
                    blue += rgb & 0xFF;
                    count++;
                }
            }
            // Integer division truncates each channel average.
            if (count > 0) return (int) (red / count) << 16 | (int) (green / count) << 8 | (int) (blue / count);
        }
        return -1;
    }

    /**
     * Works like tileColor, but a legacy paint has no RGB field, so its four corner colors are
     * always averaged.
     */
    private static int legacyColor(LegacyTile tile) {
        if (tile.paint != null) {
            return averageHsl(tile.paint.southWestColor, tile.paint.southEastColor, tile.paint.northWestColor, tile.paint.northEastColor);
        }
        if (tile.model != null) {
            long red = 0;
            long green = 0;
            long blue = 0;
            int count = 0;
            for (int[] colors : new int[][]{tile.model.triangleColorA, tile.model.triangleColorB, tile.model.triangleColorC}) {
                if (colors == null) continue;
                for (int hsl : colors) {
                    int rgb = hslToRgb(hsl);
                    red += (rgb >> 16) & 0xFF;
                    green += (rgb >> 8) & 0xFF;
                    blue += rgb & 0xFF;
                    count++;
                }
            }
            if (count > 0) return (int) (red / count) << 16 | (int) (green / count) << 8 | (int) (blue / count);
        }
        return -1;
    }

    /**
     * Each HSL value is converted to RGB and the channels are averaged with truncation. The
     * callers in this class always pass four colors, so the empty-input fallback does not apply to
     * them.
     */
    private static int averageHsl(int... hslColors) {
        long red = 0;
        long green = 0;
        long blue = 0;
        for (int hsl : hslColors) {
            int rgb = hslToRgb(hsl);
            red += (rgb >> 16) & 0xFF;
            green += (rgb >> 8) & 0xFF;
            blue += rgb & 0xFF;
        }
        if (hslColors.length == 0) return FALLBACK_COLOR;
        return (int) (red / hslColors.length) << 16 | (int) (green / hslColors.length) << 8 | (int) (blue / hslColors.length);
    }

    /**
     * Reads the packed HSL as hue in bits 10 to 15, saturation in bits 7 to 9 and lightness in
     * bits 0 to 6, each scaled to a fraction, and then applies the usual HSL-to-RGB formula.
     * Example: 0x7F gives lightness 127/128, zero saturation, and gray channels of round(0.992 *
     * 255) = 253, so 0xFDFDFD.
     */
    private static int hslToRgb(int hsl) {
        double hue = ((hsl >>> 10) & 0x3F) / 64.0;
        double saturation = ((hsl >>> 7) & 0x7) / 8.0;
        double lightness = (hsl & 0x7F) / 128.0;
        double red = lightness, green = lightness, blue = lightness;
        if (saturation != 0) {
            double q = lightness < 0.5 ? lightness * (1 + saturation) : lightness + saturation - lightness * saturation;
            double p = 2 * lightness - q;
            red = hueToRgb(p, q, hue + 1.0 / 3.0);
            green = hueToRgb(p, q, hue);
            blue = hueToRgb(p, q, hue - 1.0 / 3.0);
        }
        return (int) Math.round(red * 255) << 16 | (int) Math.round(green * 255) << 8 | (int) Math.round(blue * 255);
    }

    /**
     * Wraps t back into 0 to 1 once and then picks a piece of the hue ramp.
     */
    private static double hueToRgb(double p, double q, double t) {
        if (t < 0) t += 1;
        else if (t > 1) t -= 1;
        if (t < 1.0 / 6.0) return p + (q - p) * 6 * t;
        if (t < 0.5) return q;
        if (t < 2.0 / 3.0) return p + (q - p) * (2.0 / 3.0 - t) * 6;
        return p;
    }

    /**
     * Keeps the top 5 bits of red, 6 of green and 5 of blue. Example: 0x808080 becomes 0x8000 |
     * 0x0400 | 0x10 = 0x8410.
     */
    static short rgb565(int rgb) {
        return (short) (((rgb >> 8) & 0xF800) | ((rgb >> 5) & 0x07E0) | ((rgb >> 3) & 0x001F));
    }

    /**
     * Holds 256 packed colors, a known-bit per tile, and running channel sums for averageColor. It
     * has no locking of its own; the copy-on-write use in the outer class keeps published
     * instances unchanged.
     */
    static final class ChunkData {
        private final short[] colors = new short[CHUNK_TILE_COUNT];
        private final BitSet known = new BitSet(CHUNK_TILE_COUNT);
        private long redSum;
        private long greenSum;
        private long blueSum;
        private int count;

        /**
         * Only the first color for an index is kept. Each 565 channel is widened back to 8 bits by
         * repeating its high bits: red 31 gives 248 | 7 = 255, and red 16 gives 128 | 4 = 132.
         */
        private boolean add(int index, short color) {
            if (known.get(index)) return false;
            known.set(index);
            colors[index] = color;
            int packed = Short.toUnsignedInt(color);
            int red = (packed >>> 11) & 0x1F;
            int green = (packed >>> 5) & 0x3F;
            int blue = packed & 0x1F;
            redSum += (red << 3) | (red >>> 2);
            greenSum += (green << 2) | (green >>> 4);
            blueSum += (blue << 3) | (blue >>> 2);
            count++;
            return true;
        }

        /**
         * Copies the arrays and sums in full, so changing the copy never affects the original.
         */
        private ChunkData copy() {
            ChunkData copy = new ChunkData();
            System.arraycopy(colors, 0, copy.colors, 0, colors.length);
            copy.known.or(known);
            copy.redSum = redSum;
            copy.greenSum = greenSum;
            copy.blueSum = blueSum;
            copy.count = count;
            return copy;
        }

        private boolean isKnown(int index) {
            return known.get(index);
        }

        /**
         * Returns the packed color as an unsigned value from 0 to 65535.
         */
        int colorAt(int index) {
            return Short.toUnsignedInt(colors[index]);
        }

        private short colorAtPacked(int index) {
            return colors[index];
        }

        int nextKnownIndex(int from) {
            return known.nextSetBit(from);
        }

        /**
         * Returns the live internal set, not a copy; writeChunk only reads it.
         */
        BitSet bitSet() {
            return known;
        }

        /**
         * Averages the widened channels and packs the result again. Example: two tiles with red
         * 255 and 132 give a red sum of 387 and an average of 193. An empty chunk gives -1.
         */
        int averageColor() {
            if (count == 0) return -1;
            int rgb = (int) (redSum / count) << 16
                    | (int) (greenSum / count) << 8
                    | (int) (blueSum / count);
            return Short.toUnsignedInt(rgb565(rgb));
        }

        int knownTileCount() {
            return count;
        }

        long redTotal() {
            return redSum;
        }

        long greenTotal() {
            return greenSum;
        }

        long blueTotal() {
            return blueSum;
        }
    }

    /**
     * Pairs the key read from a file's header with the tiles read from it.
     */
    private static final class LoadedChunk {
        private final int key;
        private final ChunkData data;

        private LoadedChunk(int key, ChunkData data) {
            this.key = key;
            this.data = data;
        }
    }

    /**
     * Filled by Gson from one legacy JSON line. A row with neither paint nor model gets -1 from
     * legacyColor and is skipped.
     */
    private static final class LegacyTile {
        private int x;
        private int y;
        private int plane;
        private LegacyPaint paint;
        private LegacyModel model;
    }

    private static final class LegacyPaint {
        private int southWestColor;
        private int southEastColor;
        private int northWestColor;
        private int northEastColor;
    }

    private static final class LegacyModel {
        private int[] triangleColorA;
        private int[] triangleColorB;
        private int[] triangleColorC;
    }
}
