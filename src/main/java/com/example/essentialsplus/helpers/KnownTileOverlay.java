/*
 * Paints remembered ground tiles from KnownTileMemory over the game view as translucent filled
 * quads. Each render keeps the stored chunks on the player's plane and picks a level of detail. A
 * chunk whose centre is beyond 72 tiles is filled as one 16 by 16 tile quad in its average colour.
 * A nearer chunk has each known tile drawn separately, but only where that tile lies outside the
 * loaded scene. Both paths share projectQuad, which turns a ground-level square into screen
 * corners through project, a camera transform built once per frame from the camera's yaw, pitch,
 * position and scale; colours are 16-bit RGB 565 values, expanded and cached per value.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Map;

import javax.inject.Inject;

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

public class KnownTileOverlay extends Overlay {
    // Chunks whose centre lies within this many tiles of the player are drawn tile by tile.
    private static final int NEAR_TILE_DETAIL = 72;
    /**
     * Local scene units per tile; world tile offsets from the scene base are multiplied by this to
     * get the coordinates project works in.
     */
    private static final int TILE_UNITS = 128;
    private static final int CHUNK_UNITS = 16 * TILE_UNITS;
    /**
     * Alpha out of 255 used for every fill, so the remembered ground stays partly see-through.
     */
    private static final int COLOR_ALPHA = 168;
    /**
     * Lazily filled cache with one slot per possible 16-bit packed colour, so each colour builds
     * its Color object once and is then reused across frames and by both draw paths.
     */
    private static final Color[] COLORS = new Color[1 << 16];

    private final Client client;
    private final EssentialsPlusConfig config;
    private final KnownTileMemory memory;

    @Inject
    KnownTileOverlay(Client client, EssentialsPlusConfig config, KnownTileMemory memory) {
        this.client = client;
        this.config = config;
        this.memory = memory;
        // DYNAMIC position on the ABOVE_SCENE layer lets render draw straight in viewport pixel
        // coordinates above the 3D scene rather than in a fixed box.
        setPosition(OverlayPosition.DYNAMIC);
        setLayer(OverlayLayer.ABOVE_SCENE);
    }

    @Override
    public Dimension render(Graphics2D graphics) {
        // Nothing is drawn while the feature is off or before login; every path returns null, as
        // the overlay claims no size of its own.
        if (!config.knownTileMemory() || client.getGameState() != GameState.LOGGED_IN) {
            return null;
        }

        Player localPlayer = client.getLocalPlayer();
        WorldPoint player = localPlayer == null ? null : localPlayer.getWorldLocation();
        WorldView worldView = localPlayer == null ? null : localPlayer.getWorldView();
        // Each lookup is null-guarded in turn, so a missing player, world view or scene ends the
        // frame quietly.
        Scene scene = worldView == null ? null : worldView.getScene();
        if (player == null || scene == null) {
            return null;
        }

        final Map<Integer, KnownTileMemory.ChunkData> chunks = memory.snapshotChunks();
        // An empty memory ends the frame before any camera state is read.
        if (chunks.isEmpty()) {
            return null;
        }

        final int plane = worldView.getPlane();
        final int playerX = player.getX();
        final int playerY = player.getY();
        final int baseX = scene.getBaseX();
        final int baseY = scene.getBaseY();
        // Yaw and pitch are masked to 0..2047 to index the 2048-entry sine and cosine tables,
        // whose 14-bit fixed-point values divided by 16384 give ordinary factors between -1 and 1.
        final int yaw = client.getCameraYaw() & 2047;
        final int pitch = client.getCameraPitch() & 2047;
        final double sinYaw = Perspective.SINE14[yaw] / 16384.0;
        final double cosYaw = Perspective.COSINE14[yaw] / 16384.0;
        final double sinPitch = Perspective.SINE14[pitch] / 16384.0;
        final double cosPitch = Perspective.COSINE14[pitch] / 16384.0;
        final int cameraX = client.getCameraX();
        final int cameraY = client.getCameraY();
        final int cameraZ = client.getCameraZ();
        final int scale = client.getScale();
        final int viewportX = client.getViewportXOffset();
        final int viewportY = client.getViewportYOffset();
        final int viewportWidth = client.getViewportWidth();
        final int viewportHeight = client.getViewportHeight();
        // Camera and viewport values are read once here and passed down, so every square in the
        // frame is projected with the same camera.
        final Rectangle viewport = new Rectangle(viewportX, viewportY, viewportWidth, viewportHeight);

        for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet()) {
            int key = entry.getKey();
            // Keys pack the plane from bit 20 up, chunk X in bits 10 to 19 and chunk Y in bits 0
            // to 9. For example, plane 1 with chunk X 400 and chunk Y 800 decodes to a tile origin
            // of 6400, 12800.
            if ((key >>> 20) != plane) {
                continue;
            }

            int chunkX = (key >>> 10) & 0x3ff;
            int chunkY = key & 0x3ff;
            int baseChunkX = chunkX << 4;
            int baseChunkY = chunkY << 4;
            KnownTileMemory.ChunkData chunk = entry.getValue();
            int average = chunk.averageColor();
            // A negative average skips the whole chunk, on both the far and the near path.
            if (average < 0) {
                continue;
            }

            // Distance runs from the chunk centre, eight tiles in from its origin, and is compared
            // squared to avoid a square root. A centre 60 tiles east and 50 north gives 3600 +
            // 2500 = 6100, which exceeds 5184, so that chunk is drawn as one quad.
            int dx = baseChunkX + 8 - playerX;
            int dy = baseChunkY + 8 - playerY;
            if ((dx * dx) + (dy * dy) > NEAR_TILE_DETAIL * NEAR_TILE_DETAIL) {
                drawChunk(graphics, viewport, baseChunkX, baseChunkY, average, baseX, baseY, cameraX, cameraY, cameraZ, scale,
                        viewportX, viewportY, viewportWidth, viewportHeight, cosYaw, sinYaw, cosPitch, sinPitch);
                continue;
            }

            // Near chunks: only tiles outside the loaded scene are drawn.
            for (int index = chunk.nextKnownIndex(0); index >= 0; index = chunk.nextKnownIndex(index + 1)) {
                // The index holds the tile's X within the chunk in its low four bits and its Y
                // above them, so index 37 is tile 5, 2 of the chunk.
                int worldX = baseChunkX + (index & 15);
                int worldY = baseChunkY + (index >>> 4);
                if (!WorldPoint.isInScene(worldView, worldX, worldY)) {
                    drawTile(graphics, viewport, worldX, worldY, chunk.colorAt(index), baseX, baseY, cameraX, cameraY, cameraZ,
                            scale, viewportX, viewportY, viewportWidth, viewportHeight, cosYaw, sinYaw, cosPitch, sinPitch);
                }
            }
        }
        return null;
    }

    /**
     * Fills one 16 by 16 tile square from the chunk's world origin with the chunk's average
     * colour; a square culled by projectQuad draws nothing.
     */
    private static void drawChunk(Graphics2D graphics, Rectangle viewport, int worldX, int worldY, int averageColor,
                                  int baseX, int baseY, int cameraX, int cameraY, int cameraZ, int scale,
                                  int viewportX, int viewportY, int viewportWidth, int viewportHeight,
                                  double cosYaw, double sinYaw, double cosPitch, double sinPitch) {
        Polygon polygon = projectQuad(viewport, worldX, worldY, 16, baseX, baseY, cameraX, cameraY, cameraZ, scale,
                viewportX, viewportY, viewportWidth, viewportHeight, cosYaw, sinYaw, cosPitch, sinPitch);
        if (polygon != null) {
            graphics.setColor(color(averageColor));
            graphics.fillPolygon(polygon);
        }
    }

    /**
     * Works like drawChunk, but for a single tile in that tile's own stored colour.
     */
    private static void drawTile(Graphics2D graphics, Rectangle viewport, int worldX, int worldY, int packedColor,
                                 int baseX, int baseY, int cameraX, int cameraY, int cameraZ, int scale,
                                 int viewportX, int viewportY, int viewportWidth, int viewportHeight,
                                 double cosYaw, double sinYaw, double cosPitch, double sinPitch) {
        Polygon polygon = projectQuad(viewport, worldX, worldY, 1, baseX, baseY, cameraX, cameraY, cameraZ, scale,
                viewportX, viewportY, viewportWidth, viewportHeight, cosYaw, sinYaw, cosPitch, sinPitch);
        if (polygon != null) {
            graphics.setColor(color(packedColor));
            graphics.fillPolygon(polygon);
        }
    }

    private static Polygon projectQuad(Rectangle viewport, int worldX, int worldY, int tileSize, int baseX, int baseY,
                                       int cameraX, int cameraY, int cameraZ, int scale,
                                       int viewportX, int viewportY, int viewportWidth, int viewportHeight,
                                       double cosYaw, double sinYaw, double cosPitch, double sinPitch) {
        // Tiles outside the loaded scene give local coordinates below zero or past the scene's
        // extent, which project accepts since it only does arithmetic on them.
        int localX = (worldX - baseX) * TILE_UNITS;
        int localY = (worldY - baseY) * TILE_UNITS;
        int size = tileSize * TILE_UNITS;
        Point center = project(localX + size / 2, localY + size / 2, cameraX, cameraY, cameraZ, scale,
                viewportX, viewportY, viewportWidth, viewportHeight, cosYaw, sinYaw, cosPitch, sinPitch);
        // This cheap cull uses only the centre. The square is dropped if its centre is too close
        // to or behind the camera, or if neither the centre nor a 96 pixel box around it touches
        // the viewport, before any corner is projected.
        if (center == null || (!viewport.contains(center.getX(), center.getY())
                && !viewport.intersects(center.getX() - 48, center.getY() - 48, 96, 96))) {
            return null;
        }

        Point sw = project(localX, localY, cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth,
                viewportHeight, cosYaw, sinYaw, cosPitch, sinPitch);
        Point se = project(localX + size, localY, cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth,
                viewportHeight, cosYaw, sinYaw, cosPitch, sinPitch);
        Point ne = project(localX + size, localY + size, cameraX, cameraY, cameraZ, scale, viewportX, viewportY,
                viewportWidth, viewportHeight, cosYaw, sinYaw, cosPitch, sinPitch);
        Point nw = project(localX, localY + size, cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth,
                viewportHeight, cosYaw, sinYaw, cosPitch, sinPitch);
        // A single corner that fails to project drops the whole square rather than drawing a
        // clipped shape.
        if (sw == null || se == null || ne == null || nw == null) {
            return null;
        }

        Polygon polygon = new Polygon(
                new int[]{sw.getX(), se.getX(), ne.getX(), nw.getX()},
                new int[]{sw.getY(), se.getY(), ne.getY(), nw.getY()},
                4);
        // A last check on the corners' bounding box keeps only squares that actually reach the
        // viewport.
        return polygon.getBounds().intersects(viewport) ? polygon : null;
    }

    /**
     * Projects a ground point by translating it by the camera position, rotating by yaw, then by
     * pitch, and dividing by depth times scale for perspective, centred on the viewport, giving
     * canvas pixels.
     */
    private static Point project(int localX, int localY, int cameraX, int cameraY, int cameraZ, int scale,
                                 int viewportX, int viewportY, int viewportWidth, int viewportHeight,
                                 double cosYaw, double sinYaw, double cosPitch, double sinPitch) {
        double dx = (double) localX - cameraX;
        double dy = (double) localY - cameraY;
        // Every point is taken at height zero, so dz is simply the camera height negated and
        // terrain height is not followed.
        double dz = -cameraZ;
        double yawX = dx * cosYaw + dy * sinYaw;
        double yawY = dy * cosYaw - dx * sinYaw;
        double depth = yawY * cosPitch + dz * sinPitch;
        // Points with depth under 50 units are behind or too near the camera and give null, which
        // projectQuad treats as not drawable.
        if (depth < 50) {
            return null;
        }

        int x = viewportX + (viewportWidth / 2) + (int) (yawX * scale / depth);
        int y = viewportY + (viewportHeight / 2) + (int) (((dz * cosPitch) - (yawY * sinPitch)) * scale / depth);
        return new Point(x, y);
    }

    /**
     * Expands a 16-bit RGB 565 value, so packedColor must be in 0..65535 to index the cache.
     */
    private static Color color(int packedColor) {
        Color color = COLORS[packedColor];
        if (color == null) {
            int red5 = packedColor >>> 11 & 31;
            int green6 = packedColor >>> 5 & 63;
            int blue5 = packedColor & 31;
            // Each channel is widened to 8 bits by copying its top bits into the new low bits, so
            // full scale maps to 255 rather than 248: red 31 gives 248 | 7 = 255, green 63 gives
            // 252 | 3 = 255, and 0 stays 0.
            color = new Color(red5 << 3 | red5 >>> 2, green6 << 2 | green6 >>> 4, blue5 << 3 | blue5 >>> 2,
                    COLOR_ALPHA);
            COLORS[packedColor] = color;
        }
        return color;
    }
}
