/*
 * Builds a Guice injector that binds one stub Client, a single-thread executor and the given chat
 * manager, then makes the plug-in the module of a child injector and injects its fields from
 * there. start and stop hand the plug-in to the PluginManager. moveTo generates a scene 104 tiles
 * square around a position, and show installs it on the client with a logged-in player before
 * posting one GameTick on the shared event bus. render aims the client's camera straight down at
 * the player, and draw has each overlay in the OverlayManager paint one 800-pixel-square ARGB
 * image; the tests call the same methods and read the public client and injectors directly.
 */
package com.example.essentialsplus;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

import javax.imageio.ImageIO;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Player;
import net.runelite.api.Scene;
import net.runelite.api.SceneTileModel;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.client.chat.ChatMessageManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;

/**
 * Does the game client's part, and no more: creates the plug-in as the client would, walks the
 * player to each "x,y,plane" argument with one game tick there, then renders the plug-in's
 * overlays to a PNG and stops the plug-in.
 */
public class EssentialsPlusExample
{
	/**
	 * Side of the generated scene in tiles; moveTo centres it so the player's tile sits at index
	 * 52 on both axes.
	 */
	private static final int SCENE_SIZE = 104;
	/**
	 * Side of the image and viewport in pixels; at render's 2 pixels a tile, 400 tiles fit across.
	 */
	private static final int VIEWPORT_SIZE = 800;
	
	/**
	 * The injector binds this very instance, so every setter called on it here changes the Client
	 * that injected code receives.
	 */
	public final Client client = new Client();
	/**
	 * Bound for injection as well; main and the tests shut it down themselves when finished.
	 */
	public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	public final Injector injector;
	public final Injector pluginInjector;
	private final EssentialsPlusPlugin plugin = new EssentialsPlusPlugin();
	
	public EssentialsPlusExample(ChatMessageManager chatMessageManager)
	{
		injector = Guice.createInjector(binder ->
		{
			binder.bind(Client.class).toInstance(client);
			binder.bind(ScheduledExecutorService.class).toInstance(executor);
			binder.bind(ChatMessageManager.class).toInstance(chatMessageManager);
		});
		// Bindings made by the plug-in's provideConfig exist only in this child, not in the parent
		// injector, so anything needing EssentialsPlusConfig must come from pluginInjector.
		pluginInjector = injector.createChildInjector(plugin);
		// Fills the plug-in's @Inject fields through the child, which also reaches everything the
		// parent can supply.
		pluginInjector.injectMembers(plugin);
	}
	
	public void start()
	{
		// Goes through the PluginManager; a tick posted before the plug-in has started reaches no
		// memory, since only the plug-in's startUp registers it on the bus.
		injector.getInstance(PluginManager.class).startPlugin(plugin);
	}
	
	public void stop()
	{
		injector.getInstance(PluginManager.class).stopPlugin(plugin);
	}
	
	/**
	 * The player stands at x, y on the plane of the loaded scene; logged in; one game tick.
	 */
	public void show(Scene scene, int x, int y, int plane)
	{
		client.setScene(scene);
		// The player's world view holds the same scene and plane, so the scene is the same whether
		// read from the client or from the player.
		client.setLocalPlayer(new Player(new WorldPoint(x, y, plane), new WorldView(scene, plane)));
		// Set on every call, which also ends a login-screen state a test switched to earlier.
		client.setGameState(GameState.LOGGED_IN);
		// One tick per call, on the @Singleton EventBus both injectors share, the one the plug-in
		// registers its memory with.
		injector.getInstance(EventBus.class).post(new GameTick());
	}
	
	public void moveTo(int x, int y, int plane)
	{
		// Fills the scene from the coloured pattern of tile.
		moveTo(x, y, plane, EssentialsPlusExample::tile);
	}
	
	/**
	 * Moves the player to x, y with a loaded scene of 104x104 tiles around it on that plane.
	 */
	public void moveTo(int x, int y, int plane, Function<WorldPoint, Tile> tileAt)
	{
		// For x = 3200 the base is 3148 and the scene covers 3148..3251, so the player's tile is
		// at index 52.
		int baseX = x - SCENE_SIZE / 2;
		int baseY = y - SCENE_SIZE / 2;
		// Four planes, but only the player's is filled; the other planes hold arrays of null
		// tiles.
		Tile[][][] tiles = new Tile[4][SCENE_SIZE][SCENE_SIZE];
		for (int i = 0; i < SCENE_SIZE; i++)
		{
			for (int j = 0; j < SCENE_SIZE; j++)
			{
				// i moves along x and j along y, matching Scene's [plane][x][y] layout.
				tiles[plane][i][j] = tileAt.apply(new WorldPoint(baseX + i, baseY + j, plane));
			}
		}
		// A fresh scene on each call replaces the client's previous one.
		show(new Scene(tiles, baseX, baseY), x, y, plane);
	}
	
	/**
	 * Coloured from the coordinates: most tiles a paint with an RGB, some a paint with RGB 0 and
	 * four HSL corners, some only a model with HSL triangle colours.
	 */
	private static Tile tile(WorldPoint point)
	{
		int x = point.getX();
		int y = point.getY();
		// Packs hue from the low 6 bits of x at bit 10, saturation 4 in bits 7..9 and lightness 32
		// plus the low 6 bits of y in bits 0..6; lightness stays within 32..95, so the +8 and +16
		// below reach at most 111 and never carry into saturation. At (3200, 3201) this gives 0 |
		// 512 | 33 = 545.
		int hsl = (x & 63) << 10 | 4 << 7 | 32 + (y & 63);
		// floorMod keeps the case in 0..9 for negative coordinates too, and 7x + 3y makes one tile
		// in every ten along a row model-only and one corner-coloured. At (3200, 3200), 22400 +
		// 9600 = 32000 gives case 0, a model tile.
		switch (Math.floorMod(x * 7 + y * 3, 10))
		{
			case 0:
				// The one triangle's three corners get lightness hsl, hsl + 8 and hsl + 16.
				return new Tile(point, null, new SceneTileModel(new int[] { hsl }, new int[] { hsl + 8 }, new int[] { hsl + 16 }));
			case 1:
				// RGB 0 with the south corners at hsl and the north ones 16 lighter; a zero RGB is
				// what makes the corners count, as
				// tileColourIsPaintRgbElseHslCornersElseModelElseFallback checks.
				return new Tile(point, new SceneTilePaint(0, hsl, hsl, hsl + 16, hsl + 16), null);
			default:
				// Red is the low byte of x and green that of y, with blue fixed at 96 so the RGB
				// is never 0; (3200, 3201) gives 0x808160.
				return new Tile(point, new SceneTilePaint((x & 255) << 16 | (y & 255) << 8 | 96, 0, 0, 0, 0), null);
		}
	}
	
	/**
	 * Renders every overlay the plug-in added, with the camera straight above the player looking
	 * down: 2 pixels a tile, so 400 tiles fit across.
	 */
	public BufferedImage render()
	{
		Player player = client.getLocalPlayer();
		Scene scene = player.getWorldView().getScene();
		// In scene units of 128 a tile, adding 64 centres the camera on the player's tile: for
		// base 3148 and player 3200 that is 52 × 128 + 64 = 6720. z -32768 is 256 tiles up, pitch
		// 512 is a quarter turn, looking straight down, and a tile's 128 units times scale 512
		// over that height of 32768 gives the 2 pixels.
		client.setCamera((player.getWorldLocation().getX() - scene.getBaseX()) * 128 + 64,
			(player.getWorldLocation().getY() - scene.getBaseY()) * 128 + 64, -32768, 0, 512, 512);
		// Viewport flush with the image and as large, so the player's tile falls at pixel 400,
		// 400.
		client.setViewport(0, 0, VIEWPORT_SIZE, VIEWPORT_SIZE);
		return draw();
	}
	
	/**
	 * Renders every overlay the plug-in added, from the client's camera and viewport as they are.
	 */
	public BufferedImage draw()
	{
		// A new ARGB image is all zeros, so a pixel no overlay touches reads as 0, which the tests
		// treat as nothing drawn.
		BufferedImage image = new BufferedImage(VIEWPORT_SIZE, VIEWPORT_SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		// Every overlay paints in turn on one shared Graphics2D, later ones over earlier ones.
		for (Overlay overlay : injector.getInstance(OverlayManager.class).getOverlays())
		{
			overlay.render(graphics);
		}
		graphics.dispose();
		return image;
	}
	
	public static void main(String[] args) throws IOException
	{
		if (args.length == 0)
		{
			System.out.println("Usage: give one or more x,y,plane positions, e.g. 3200,3200,0 3240,3200,0");
			return;
		}
		EssentialsPlusExample host = new EssentialsPlusExample(new ChatMessageManager());
		host.start();
		for (String arg : args)
		{
			// Each argument needs three comma-separated integers; fewer parts throw
			// ArrayIndexOutOfBoundsException and non-numbers NumberFormatException, before
			// anything is rendered.
			String[] position = arg.split(",");
			host.moveTo(Integer.parseInt(position[0]), Integer.parseInt(position[1]), Integer.parseInt(position[2]));
		}
		// A relative path, so the PNG goes under target in the working directory.
		File png = new File("target", "known-tiles.png");
		// Only the last position is drawn; earlier moves show up only through the tiles the
		// plug-in remembered from them.
		ImageIO.write(host.render(), "png", png);
		System.out.println("Overlay rendered to " + png.getAbsolutePath());
		host.stop();
		host.executor.shutdown();
	}
}
