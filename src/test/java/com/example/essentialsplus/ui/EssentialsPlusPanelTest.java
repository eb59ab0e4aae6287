/*
 * Drives the Essentials+ side panel through its Swing popup menus and checks what each click
 * leaves in the settings. Tests that need a client build a fresh TestHost and stop it at the end.
 * The panel comes from that host's injector, and item finds menu entries by their visible text.
 * Results are read back through host.config(), the plugin's helper values, ConfigManager or the
 * client's chat buffers, while the static threshold parser is tested without a host.
 */
package com.example.essentialsplus.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.essentialsplus.TestHost;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

import net.runelite.api.ChatLineBuffer;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.Keybind;
import net.runelite.client.ui.ClientToolbar;
import org.junit.jupiter.api.Test;

class EssentialsPlusPanelTest
{
	/**
	 * Assumes the panel's button is the first one held by ClientToolbar; if another button came
	 * first, the cast would fail.
	 */
	private static EssentialsPlusPanel panel(TestHost host)
	{
		return (EssentialsPlusPanel) host.runeLite.getInjector().getInstance(ClientToolbar.class).getButtons().get(0).getPanel();
	}

	/**
	 * Follows the path one label at a time: each step searches the current level breadth-first for
	 * a JMenuItem with exactly that text, then continues inside it. For Individual tile detail
	 * distance then 64 tiles, the first step finds the submenu, whose sub-element is its popup,
	 * and the second step opens that popup.
	 */
	private static JMenuItem item(JPopupMenu menu, String... path)
	{
		MenuElement[] elements = menu.getSubElements();
		JMenuItem found = null;
		for (String text : path)
		{
			found = null;
			List<MenuElement> candidates = new ArrayList<>(List.of(elements));
			for (int i = 0; i < candidates.size() && found == null; i++)
			{
				MenuElement element = candidates.get(i);
				if (element instanceof JMenuItem && text.equals(((JMenuItem) element).getText()))
				{
					found = (JMenuItem) element;
				}
				else if (element instanceof JPopupMenu)
				{
					// Only popups are opened, and a JMenu is itself a JMenuItem, so a non-matching
					// submenu's items are skipped at this step.
					candidates.addAll(List.of(element.getSubElements()));
				}
			}
			// A missing label fails the test with that label as the message, rather than a
			// NullPointerException on the next line.
			assertNotNull(found, text);
			elements = found.getSubElements();
		}
		return found;
	}

	@Test
	void everyHelperMenuOpensAndItsOptionsChangeAndResetTheConfig() throws Exception
	{
		TestHost host = TestHost.fresh();
		EssentialsPlusPanel panel = panel(host);
		for (String key : new String[]{"attackDistance", "enemyAttackStyle", "attackTimer", "enemyAttackTimer",
			"gemstoneCrab", "treeCooldowns", "itemInformation", "blastFurnace", "chatHelper", "worldHopTracker",
			"knownTileMemory", "babaYagaStockTracker", "playerHoverStats", "npcHoverStats", "idleNotifier"})
		{
			assertTrue(panel.settingsMenu(key).getComponentCount() > 0, key);
		}

		item(panel.settingsMenu("knownTileMemory"), "Show GPU render boundary").doClick();
		assertEquals(false, host.config().distantGielinorRenderBoundary());
		item(panel.settingsMenu("knownTileMemory"), "Individual tile detail distance", "64 tiles").doClick();
		assertEquals(64, host.config().knownTileNearDistance());
		// Reset is expected to undo the 64 set above and restore 128.
		item(panel.settingsMenu("knownTileMemory"), "Reset LOD distances").doClick();
		assertEquals(128, host.config().knownTileNearDistance());
		host.stop();
	}

	@Test
	void thresholdsMustBeCommaSeparatedPercentages()
	{
		// Accepted input comes back with its spaces removed, as " 10 , 2,0 " gives 10,2,0, and
		// zero is allowed.
		assertEquals("5,1", EssentialsPlusPanel.parseThresholds("5,1"));
		assertEquals("10,2,0", EssentialsPlusPanel.parseThresholds(" 10 , 2,0 "));
		// Letters, an empty string, a trailing comma, a value over 100, a semicolon separator and
		// a negative number each give null.
		for (String refused : new String[]{"abc", "", "5,", "101", "5;1", "-5"})
		{
			assertNull(EssentialsPlusPanel.parseThresholds(refused), refused);
		}
	}

	@Test
	void aHotkeyTakenFromTheOtherActionUnsetsIt() throws Exception
	{
		TestHost host = TestHost.fresh();
		Keybind ctrlN = new Keybind(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK);
		// Random holds Ctrl+N first; the second argument names the action that gives up a clashing
		// key.
		panel(host).storeHotkey("worldHopRandomKey", "worldHopNextKey", ctrlN);
		panel(host).storeHotkey("worldHopNextKey", "worldHopRandomKey", ctrlN);
		assertEquals(ctrlN, host.plugin.getHelperValue("worldHopNextKey", Keybind.class, Keybind.NOT_SET));
		assertEquals(Keybind.NOT_SET, host.plugin.getHelperValue("worldHopRandomKey", Keybind.class, Keybind.NOT_SET));
		host.stop();
	}

	@Test
	void clearChatEmptiesEveryChatBuffer() throws Exception
	{
		TestHost host = TestHost.fresh();
		host.commands("login 301", "hop 302", "hop 303");
		item(panel(host).settingsMenu("chatHelper"), "Clear chat now").doClick();
		TestHost.flush();
		for (ChatLineBuffer buffer : host.client.getChatLineMap().values())
		{
			assertEquals(0, buffer.getLines().length);
		}
		// Checks that at least one buffer exists, since an empty map would let the loop pass
		// without checking anything.
		assertTrue(!host.client.getChatLineMap().isEmpty());
		host.stop();
	}

	@Test
	void resetChargesRemovesTheSavedItemCharges() throws Exception
	{
		TestHost host = TestHost.fresh();
		ConfigManager config = host.runeLite.getInjector().getInstance(ConfigManager.class);
		// Two charge keys plus one unrelated key let the test tell a single forget, a prefix-wide
		// reset and untouched settings apart.
		config.setConfiguration("essentialsplus", "itemCharges.coalBag", 27);
		config.setConfiguration("essentialsplus", "itemCharges.gloryAmulet", 4);
		config.setConfiguration("essentialsplus", "chatAutoClear", false);
		JPopupMenu menu = panel(host).settingsMenu("itemInformation");

		item(menu, "Forget coal bag").doClick();
		assertNull(config.getConfiguration("essentialsplus", "itemCharges.coalBag"));
		assertEquals("4", config.getConfiguration("essentialsplus", "itemCharges.gloryAmulet"));
		item(menu, "Reset saved charges").doClick();
		// No key under the itemCharges. prefix may remain, yet chatAutoClear, which lies outside
		// it, must keep its value.
		assertTrue(config.getConfigurationKeys("essentialsplus.itemCharges.").isEmpty());
		assertEquals("false", config.getConfiguration("essentialsplus", "chatAutoClear"));
		host.stop();
	}
}
