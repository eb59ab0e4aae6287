/*
 * Stand-in of RuneLite's entry point: a Guice injector with the stand-in client and the client services, each
 * builtin plugin created in a child injector with the plugin itself as module, registered on the EventBus and
 * started on the client thread. main adds the window, the game ticks and the typed commands on standard input.
 */
package net.runelite.client;

import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingUtilities;
import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.game.SpriteManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.standin.StandInClient;
import net.runelite.standin.StandInWindow;

public final class RuneLite
{
	public static final File RUNELITE_DIR = new File(System.getProperty("user.home"), ".runelite");

	private final Injector injector;
	private final StandInClient client;
	private final List<Plugin> plugins = new ArrayList<>();

	private RuneLite(Injector injector, StandInClient client)
	{
		this.injector = injector;
		this.client = client;
	}

	/** Builds the injector and starts every builtin plugin; needs no window. */
	public static RuneLite start() throws Exception
	{
		EventBus eventBus = new EventBus();
		ConfigManager configManager = new ConfigManager(new File(RUNELITE_DIR, "settings.properties"));
		StandInClient client = new StandInClient(eventBus, configManager);
		Injector injector = Guice.createInjector(binder ->
		{
			binder.bind(Client.class).toInstance(client);
			binder.bind(StandInClient.class).toInstance(client);
			binder.bind(EventBus.class).toInstance(eventBus);
			binder.bind(ConfigManager.class).toInstance(configManager);
			binder.bind(ClientThread.class).toInstance(new ClientThread());
			binder.bind(OverlayManager.class).toInstance(new OverlayManager());
			binder.bind(MouseManager.class).toInstance(new MouseManager());
			binder.bind(SpriteManager.class).toInstance(new SpriteManager());
			binder.bind(ClientToolbar.class).toInstance(new ClientToolbar());
			binder.bind(Gson.class).toInstance(new Gson());
		});
		RuneLite runeLite = new RuneLite(injector, client);
		for (Class<? extends Plugin> type : ExternalPluginManager.builtins())
		{
			Plugin plugin = PluginManager.loadPlugin(injector, type);
			eventBus.register(plugin);
			runeLite.onClientThread(() -> PluginManager.startPlugin(plugin));
			runeLite.plugins.add(plugin);
		}
		return runeLite;
	}

	public void stop() throws Exception
	{
		for (Plugin plugin : plugins)
		{
			onClientThread(() -> PluginManager.stopPlugin(plugin));
			injector.getInstance(EventBus.class).unregister(plugin);
		}
		plugins.clear();
	}

	/** Runs a typed command of the stand-in game on the client thread. */
	public void command(String line) throws Exception
	{
		onClientThread(() -> client.command(line));
	}

	public Injector getInjector()
	{
		return injector;
	}

	public List<Plugin> getPlugins()
	{
		return List.copyOf(plugins);
	}

	private interface Task
	{
		void run() throws Exception;
	}

	/**
	 * Runs the task on the Swing event thread and rethrows its exception on the caller. RuneLite's
	 * client thread is the game's own thread, not Swing's.
	 */
	private void onClientThread(Task task) throws Exception
	{
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				task.run();
			}
			catch (Exception ex)
			{
				failure[0] = ex;
			}
		});
		if (failure[0] != null)
		{
			throw failure[0];
		}
	}

	public static void main(String[] args) throws Exception
	{
		RuneLite runeLite = start();
		Runnable quit = () ->
		{
			try
			{
				runeLite.stop();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			System.exit(0);
		};
		SwingUtilities.invokeAndWait(() -> new StandInWindow(runeLite.client, runeLite.injector.getInstance(OverlayManager.class),
			runeLite.injector.getInstance(MouseManager.class), runeLite.injector.getInstance(ClientToolbar.class),
			() -> new Thread(quit).start()).setVisible(true));
		runeLite.client.startTicking();
		System.out.println("RuneLite stand-in: type 'help' for the commands");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine())
		{
			if (!line.isBlank())
			{
				try
				{
					runeLite.command(line);
				}
				catch (Exception ex)
				{
					System.out.println("Command failed: " + ex);
				}
			}
		}
		quit.run();
	}
}
