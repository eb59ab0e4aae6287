/*
 * Starts the plugin inside a RuneLite instance the same way the launcher does, and exposes the
 * plugin, the client and injected instances to tests. fresh wipes RUNELITE_DIR first; restart
 * keeps it, so saved config, history and caches carry over. commands, tick and flush push work
 * through the Swing event queue before a test asserts.
 */
package com.example.essentialsplus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import net.runelite.client.RuneLite;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.standin.StandInClient;

/** Starts Essentials+ in the RuneLite stand-in as the launcher does, on an empty RUNELITE_DIR. */
public final class TestHost
{
	public final RuneLite runeLite;
	public final EssentialsPlusPlugin plugin;
	public final StandInClient client;

	private TestHost(RuneLite runeLite)
	{
		this.runeLite = runeLite;
		// Takes the first loaded plugin as Essentials+, since loadBuiltin registered it before
		// start.
		this.plugin = (EssentialsPlusPlugin) runeLite.getPlugins().get(0);
		this.client = runeLite.getInjector().getInstance(StandInClient.class);
	}

	public static TestHost fresh() throws Exception
	{
		if (Files.exists(RuneLite.RUNELITE_DIR.toPath()))
		{
			try (Stream<Path> files = Files.walk(RuneLite.RUNELITE_DIR.toPath()))
			{
				// Reverse path order deletes children before the directories that hold them.
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		return restart();
	}

	/** Starts the plugin again on what RUNELITE_DIR holds. */
	public static TestHost restart() throws Exception
	{
		// Registered before each start, so every restart loads the plugin again.
		ExternalPluginManager.loadBuiltin(EssentialsPlusPlugin.class);
		return new TestHost(RuneLite.start());
	}

	public <T> T get(Class<T> type)
	{
		// Uses the plugin's own injector, so helpers come back as the instances the plugin holds.
		return plugin.getInjector().getInstance(type);
	}

	public EssentialsPlusConfig config()
	{
		return get(EssentialsPlusConfig.class);
	}

	/** Runs the typed commands, then lets the client thread finish what they queued. */
	public TestHost commands(String... lines) throws Exception
	{
		for (String line : lines)
		{
			runeLite.command(line);
		}
		flush();
		return this;
	}

	public TestHost tick() throws Exception
	{
		// Runs one client tick on the event dispatch thread and waits for it to finish.
		SwingUtilities.invokeAndWait(client::tick);
		return this;
	}

	public static void flush() throws Exception
	{
		// Two empty waits: the first drains events queued before it, the second drains events
		// those events queued, such as the stock window's scroll.
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> { });
	}

	public void stop() throws Exception
	{
		runeLite.stop();
	}
}
