/*
 * Stand-in for RuneLite's client start. It reads a JSON scene file into the stand-in Client, starts the plugins
 * given to ExternalPluginManager.loadBuiltin, posts a GameTick every 600 ms, draws every overlay onto an image of
 * the viewport's size, writes it as a PNG, and stops the plugins.
 */
package net.runelite.client;

import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import net.runelite.api.Client;
import net.runelite.api.Player;
import net.runelite.api.WorldView;
import net.runelite.api.events.GameTick;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;

public class RuneLite
{
	public static final File RUNELITE_DIR = new File(System.getProperty("user.home"), ".runelite");

	/**
	 * Arguments: the JSON scene file, the PNG file to write, and optionally how many ticks to run.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: <scene.json> <image.png> [ticks]");
			return;
		}
		Client client;
		try (Reader reader = Files.newBufferedReader(Paths.get(args[0])))
		{
			client = readScene(reader);
		}
		int ticks = args.length > 2 ? Integer.parseInt(args[2]) : 5;

		Injector injector = Guice.createInjector(binder -> binder.bind(Client.class).toInstance(client));
		PluginManager pluginManager = injector.getInstance(PluginManager.class);
		List<Plugin> plugins = new ArrayList<>();
		for (Class<? extends Plugin> pluginClass : ExternalPluginManager.getBuiltinExternals())
		{
			Plugin plugin = pluginManager.loadPlugin(pluginClass);
			pluginManager.startPlugin(plugin);
			plugins.add(plugin);
		}

		EventBus eventBus = injector.getInstance(EventBus.class);
		for (int tick = 0; tick < ticks; tick++)
		{
			// Ticks come from a fixed 600 ms timer here, not from the game server.
			Thread.sleep(600);
			eventBus.post(new GameTick());
		}

		BufferedImage image = new BufferedImage(client.getViewportWidth(), client.getViewportHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.translate(-client.getViewportXOffset(), -client.getViewportYOffset());
		// Each overlay is drawn once, in the order added, whatever its position or layer, which
		// RuneLite's renderer goes by.
		for (Overlay overlay : injector.getInstance(OverlayManager.class).getOverlays())
		{
			overlay.render(graphics);
		}
		graphics.dispose();
		if (!ImageIO.write(image, "png", new File(args[1])))
		{
			throw new IOException("No PNG writer");
		}

		for (Plugin plugin : plugins)
		{
			pluginManager.stopPlugin(plugin);
		}
	}

	/**
	 * Reads a scene file into the client and links the local player's world view to its scene and plane.
	 */
	public static Client readScene(Reader reader)
	{
		Client client = new Gson().fromJson(reader, Client.class);
		Player player = client.getLocalPlayer();
		if (player != null && client.getScene() != null)
		{
			player.setWorldView(new WorldView(client.getScene(), player.getWorldLocation().getPlane()));
		}
		return client;
	}
}
