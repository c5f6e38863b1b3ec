// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.api;

/**
 * Unlike RuneLite's Client, an interface the game implements, this is a plain class: every getter
 * returns what its setter last stored, and nothing changes on its own.
 */
public class Client
{
	private GameState gameState = GameState.LOGIN_SCREEN;
	private Scene scene;
	private Player localPlayer;
	private int cameraX, cameraY, cameraZ, cameraYaw, cameraPitch, scale;
	private int viewportXOffset, viewportYOffset, viewportWidth, viewportHeight;
	
	public GameState getGameState()
	{
		return gameState;
	}
	
	public void setGameState(GameState gameState)
	{
		this.gameState = gameState;
	}
	
	public Scene getScene()
	{
		return scene;
	}
	
	public void setScene(Scene scene)
	{
		this.scene = scene;
	}
	
	public Player getLocalPlayer()
	{
		return localPlayer;
	}
	
	public void setLocalPlayer(Player localPlayer)
	{
		this.localPlayer = localPlayer;
	}
	
	/**
	 * Camera position in scene-local units (128 a tile, z negative upwards), yaw and pitch in
	 * 2048ths of a turn, and the zoom scale.
	 */
	public void setCamera(int x, int y, int z, int yaw, int pitch, int scale)
	{
		cameraX = x;
		cameraY = y;
		cameraZ = z;
		cameraYaw = yaw;
		cameraPitch = pitch;
		this.scale = scale;
	}
	
	public void setViewport(int xOffset, int yOffset, int width, int height)
	{
		viewportXOffset = xOffset;
		viewportYOffset = yOffset;
		viewportWidth = width;
		viewportHeight = height;
	}
	
	public int getCameraX()
	{
		return cameraX;
	}
	
	public int getCameraY()
	{
		return cameraY;
	}
	
	public int getCameraZ()
	{
		return cameraZ;
	}
	
	public int getCameraYaw()
	{
		return cameraYaw;
	}
	
	public int getCameraPitch()
	{
		return cameraPitch;
	}
	
	public int getScale()
	{
		return scale;
	}
	
	public int getViewportXOffset()
	{
		return viewportXOffset;
	}
	
	public int getViewportYOffset()
	{
		return viewportYOffset;
	}
	
	public int getViewportWidth()
	{
		return viewportWidth;
	}
	
	public int getViewportHeight()
	{
		return viewportHeight;
	}
}
