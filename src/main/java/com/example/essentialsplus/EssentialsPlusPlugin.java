/*
 * Wires the Essentials+ helpers into the client. startUp gives the Baba Yaga stock tracker two
 * suppliers: the members worlds, and the skill-total worlds the player's total level cannot enter.
 * It also gives the tracker listeners that post chat messages, may hop worlds, and open or refresh
 * the stock window. It then registers the known-tile memory, its two overlays and the side panel,
 * and shutDown undoes these steps and saves the tracker's history. The stock window is a Swing
 * HTML view refreshed every second and whenever the shop opens, and its links hop worlds on the
 * client thread. Helper options are read and written in the essentialsplus config group.
 */
package com.example.essentialsplus;

import com.example.essentialsplus.helpers.BabaYagaStockTracker;
import com.example.essentialsplus.helpers.ChatHelper;
import com.example.essentialsplus.helpers.DistantGielinorOrbOverlay;
import com.example.essentialsplus.helpers.ItemCharges;
import com.example.essentialsplus.helpers.KnownTileMemory;
import com.example.essentialsplus.helpers.KnownTileOverlay;
import com.example.essentialsplus.ui.EssentialsPlusPanel;
import com.google.inject.Provides;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.World;
import net.runelite.api.WorldType;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.game.SpriteManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(name = "Essentials+")
public class EssentialsPlusPlugin extends Plugin
{
	/**
	 * Shared by getHelperValue and setHelperOption; the tests show a value written here is what
	 * EssentialsPlusConfig then reads, so the group must stay the config's group.
	 */
	private static final String CONFIG_GROUP = "essentialsplus";
	/**
	 * Prefix of the hrefs in the tracker's HTML; onStockWindowLink ignores any link without it. A
	 * skip link continues with SKIP_LINK, as in essentialsplus-hop:skip-5.
	 */
	private static final String HOP_LINK = "essentialsplus-hop:";
	private static final String SKIP_LINK = "skip-";
	/**
	 * Finds the first run of digits in a world's activity text, so an activity of "1500 total"
	 * yields 1500.
	 */
	private static final Pattern NUMBER = Pattern.compile("\\d+");
	/**
	 * Fallbacks for playSound when no sound id or volume is stored under the given keys.
	 */
	private static final int DEFAULT_SOUND_ID = 3925;
	private static final int DEFAULT_SOUND_VOLUME = 64;

	@Inject
	private Client client;
	@Inject
	private ClientThread clientThread;
	@Inject
	private ConfigManager configManager;
	@Inject
	private EssentialsPlusConfig config;
	@Inject
	private EventBus eventBus;
	@Inject
	private OverlayManager overlayManager;
	@Inject
	private MouseManager mouseManager;
	@Inject
	private SpriteManager spriteManager;
	@Inject
	private ClientToolbar clientToolbar;
	@Inject
	private BabaYagaStockTracker babaYagaStockTracker;
	@Inject
	private KnownTileMemory knownTileMemory;
	@Inject
	private KnownTileOverlay knownTileOverlay;
	@Inject
	private ChatHelper chatHelper;
	@Inject
	private ItemCharges itemCharges;

	/**
	 * Built in startUp rather than injected, because it needs the callback that flips the
	 * knownTileMemory option.
	 */
	private DistantGielinorOrbOverlay distantGielinorOrbOverlay;
	private NavigationButton navigationButton;
	/**
	 * Non-null only while the window exists; windowClosed sets it back to null, and
	 * refreshStockWindow uses that to do nothing while the window is closed.
	 */
	private JFrame stockWindow;
	private JEditorPane stockPane;
	private Timer stockWindowTimer;
	/** The world the stock window last scrolled to; the view follows the current world only when it changes. */
	private int stockWindowWorld;

	@Provides
	EssentialsPlusConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(EssentialsPlusConfig.class);
	}

	@Override
	protected void startUp()
	{
		babaYagaStockTracker.setEligibleWorldsSupplier(this::membersWorlds);
		babaYagaStockTracker.setWorldsMissingSkillTotalSupplier(this::worldsMissingSkillTotal);
		babaYagaStockTracker.setCompetitorListener(new BabaYagaStockTracker.CompetitorListener()
		{
			@Override
			public void onCompetitorDetected(int world, int streak, int flaggedCount, int soul, int astral,
				boolean soulDepleted, boolean astralDepleted, int targetWorld)
			{
				// With world 302, 250 soul, 180 astral, streak 1, one flagged world and target
				// 304, this posts the text the stock test expects; a target of 0 or less drops the
				// target clause.
				client.addChatMessage(ChatMessageType.GAMEMESSAGE, "", "Baba Yaga: competitor on world " + world
					+ " (" + soul + " soul, " + astral + " astral left). Streak " + streak + ", skipping "
					+ flaggedCount + " worlds" + (targetWorld > 0 ? ", target world " + targetWorld : "") + ".", null);
				// Hops only when the option is on and the tracker found a target; otherwise the
				// message is the only effect.
				if (config.babaYagaAutoHopCompetitor() && targetWorld > 0)
				{
					hop(targetWorld);
				}
			}

			@Override
			public void onStreakReset(int world, int previousStreak)
			{
				client.addChatMessage(ChatMessageType.GAMEMESSAGE, "", "Baba Yaga: world " + world
					+ " is stocked; competitor streak of " + previousStreak + " reset.", null);
			}
		});
		// The Swing work is moved onto the event dispatch thread. An open window is refreshed;
		// otherwise the window opens only when the auto-open option is set.
		babaYagaStockTracker.setShopOpenedListener(() -> SwingUtilities.invokeLater(() ->
		{
			if (stockWindow != null)
			{
				refreshStockWindow();
			}
			else if (config.babaYagaAutoOpenStockWindow())
			{
				openBabaYagaStockWindow();
			}
		}));
		eventBus.register(babaYagaStockTracker);
		babaYagaStockTracker.loadHistory();

		knownTileMemory.start();
		eventBus.register(knownTileMemory);
		overlayManager.add(knownTileOverlay);
		eventBus.register(knownTileOverlay);
		// The orb's click writes the negation of the current knownTileMemory value, so each click
		// toggles Distant Gielinor.
		distantGielinorOrbOverlay = new DistantGielinorOrbOverlay(client, spriteManager,
			() -> setHelperOption("knownTileMemory", !config.knownTileMemory()));
		overlayManager.add(distantGielinorOrbOverlay);
		mouseManager.registerMouseListener(distantGielinorOrbOverlay);

		// The icon is an empty, fully transparent 16 by 16 image.
		navigationButton = NavigationButton.builder()
			.tooltip("Essentials+")
			.icon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
			.panel(new EssentialsPlusPanel(this))
			.build();
		clientToolbar.addNavigation(navigationButton);
	}

	@Override
	protected void shutDown()
	{
		// Undoes startUp. Disposing the window leads to windowClosed, which stops the refresh
		// timer and clears stockWindow.
		clientToolbar.removeNavigation(navigationButton);
		mouseManager.unregisterMouseListener(distantGielinorOrbOverlay);
		overlayManager.remove(distantGielinorOrbOverlay);
		eventBus.unregister(knownTileOverlay);
		overlayManager.remove(knownTileOverlay);
		knownTileOverlay.stop();
		eventBus.unregister(knownTileMemory);
		knownTileMemory.stop();
		if (stockWindow != null)
		{
			stockWindow.dispose();
		}
		// History is saved before the tracker stops receiving events, so the saved data is what it
		// held at shutdown.
		babaYagaStockTracker.saveHistory();
		eventBus.unregister(babaYagaStockTracker);
	}

	/** Members worlds of the world list in world order; empty while the list is unknown. */
	private List<Integer> membersWorlds()
	{
		List<Integer> worlds = new ArrayList<>();
		World[] list = client.getWorldList();
		if (list != null)
		{
			for (World world : list)
			{
				if (world.getTypes().contains(WorldType.MEMBERS))
				{
					worlds.add(world.getId());
				}
			}
		}
		// Sorted ascending regardless of the client's list order; the tracker receives, for
		// example, [301, 302, 303, ...].
		worlds.sort(Integer::compareTo);
		return worlds;
	}

	/** Skill total worlds whose activity names a total above the player's total level. */
	private Set<Integer> worldsMissingSkillTotal()
	{
		Set<Integer> missing = new HashSet<>();
		World[] list = client.getWorldList();
		if (list != null)
		{
			for (World world : list)
			{
				// A null activity becomes the empty string, which has no digits, so find fails and
				// the world is not added. A skill-total world needing 2200 is added when the
				// player's total is 2000.
				Matcher total = NUMBER.matcher(world.getActivity() == null ? "" : world.getActivity());
				if (world.getTypes().contains(WorldType.SKILL_TOTAL) && total.find()
					&& Integer.parseInt(total.group()) > client.getTotalLevel())
				{
					missing.add(world.getId());
				}
			}
		}
		return missing;
	}

	private void hop(int worldId)
	{
		// The hop runs on the client thread. It takes the first world whose id matches; an id
		// missing from the list does nothing.
		clientThread.invokeLater(() ->
		{
			for (World world : client.getWorldList())
			{
				if (world.getId() == worldId)
				{
					client.hopToWorld(world);
					return;
				}
			}
		});
	}

	public void openBabaYagaStockWindow()
	{
		// The frame, pane and timer are built once and reused until the window is closed.
		if (stockWindow == null)
		{
			stockPane = new JEditorPane("text/html", "");
			stockPane.setEditable(false);
			// The renderer's colours are meant for a dark background.
			stockPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
			stockPane.setBackground(new Color(0x1E1E1E));
			stockPane.setForeground(new Color(0xE4D8BC));
			stockPane.addHyperlinkListener(this::onStockWindowLink);
			stockWindow = new JFrame("Baba Yaga world stock");
			stockWindow.add(new JScrollPane(stockPane));
			stockWindow.setSize(460, 560);
			stockWindow.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			// The Swing Timer fires on the event dispatch thread every 1000 ms and refreshes the
			// HTML; windowClosed stops it.
			stockWindowTimer = new Timer(1000, e -> refreshStockWindow());
			stockWindow.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosed(WindowEvent e)
				{
					stockWindowTimer.stop();
					// Cleared so that the next openBabaYagaStockWindow builds a fresh window and
					// refreshes stop touching the disposed one.
					stockWindow = null;
				}
			});
			stockWindowTimer.start();
		}
		// No world has id -1, so the next refresh always scrolls to the current world's anchor.
		stockWindowWorld = -1;
		refreshStockWindow();
		stockWindow.setVisible(true);
		stockWindow.toFront();
	}

	private void refreshStockWindow()
	{
		if (stockWindow == null)
		{
			return;
		}
		// The visible rectangle is captured before setText replaces the document, so an unchanged
		// world keeps the reader's scroll position.
		Rectangle view = stockPane.getVisibleRect();
		stockPane.setText(babaYagaStockTracker.renderWindowHtml(System.currentTimeMillis()));
		int world = client.getWorld();
		// The anchor must match the name in the tracker's HTML; on world 302 it is
		// current-world-302.
		String anchor = "current-world-" + world;
		// Follows the current world only when it differs from the previous refresh, or right after
		// opening, which reset the stored world to -1.
		boolean follow = stockWindowWorld != world;
		stockWindowWorld = world;
		// Scrolling is queued behind the events posted by setText, so it applies to the new
		// document.
		SwingUtilities.invokeLater(() ->
		{
			if (follow)
			{
				stockPane.scrollToReference(anchor);
			}
			else
			{
				stockPane.scrollRectToVisible(view);
			}
		});
	}

	/** A click in the stock window: essentialsplus-hop:<world> hops there, essentialsplus-hop:skip-<n> skips n worlds. */
	void onStockWindowLink(HyperlinkEvent event)
	{
		// Reads the href text from the description; the tests build events with a null URL and
		// only the description set.
		String link = event.getDescription();
		if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED || link == null || !link.startsWith(HOP_LINK))
		{
			return;
		}
		// What remains is either a world number such as 301 or skip-<n>; text that is not a number
		// throws NumberFormatException from parseInt.
		String target = link.substring(HOP_LINK.length());
		if (target.startsWith(SKIP_LINK))
		{
			// The tracker picks the world n steps on and returns 0 or less when there is none, in
			// which case no hop is made.
			int world = babaYagaStockTracker.skipWorlds(Integer.parseInt(target.substring(SKIP_LINK.length())),
				System.currentTimeMillis());
			if (world > 0)
			{
				hop(world);
			}
		}
		else
		{
			hop(Integer.parseInt(target));
		}
		// Refreshes right away so a skip's effect shows without waiting for the timer.
		refreshStockWindow();
	}

	public void clearBabaYagaStockHistory()
	{
		babaYagaStockTracker.clearHistory();
		refreshStockWindow();
	}

	/** The stored value of key in group essentialsplus as type, or the default when none is stored. */
	public <T> T getHelperValue(String key, Class<T> type, T defaultValue)
	{
		// A typed read from the config manager; a null result means nothing is stored, so the
		// caller's default is returned.
		T value = configManager.getConfiguration(CONFIG_GROUP, key, type);
		return value != null ? value : defaultValue;
	}

	/** Stores the option in group essentialsplus; null unsets it, back to its default. */
	public void setHelperOption(String key, Object value)
	{
		if (value == null)
		{
			configManager.unsetConfiguration(CONFIG_GROUP, key);
		}
		else
		{
			configManager.setConfiguration(CONFIG_GROUP, key, value);
		}
	}

	public ChatHelper getChatHelper()
	{
		return chatHelper;
	}

	public ItemCharges getItemCharges()
	{
		return itemCharges;
	}

	public void previewGemstoneCrabSound()
	{
		playSound("gemstoneCrabSoundId", "gemstoneCrabSoundVolume");
	}

	public void previewIdleNotifierSound()
	{
		playSound("idleNotifierSoundId", "idleNotifierSoundVolume");
	}

	private void playSound(String soundKey, String volumeKey)
	{
		// Both values fall back to the defaults above when nothing is stored, then are unboxed to
		// int.
		int soundId = getHelperValue(soundKey, Integer.class, DEFAULT_SOUND_ID);
		int volume = getHelperValue(volumeKey, Integer.class, DEFAULT_SOUND_VOLUME);
		// The sound plays on the client thread, queued from whatever thread called the preview.
		clientThread.invokeLater(() -> client.playSoundEffect(soundId, volume));
	}
}
