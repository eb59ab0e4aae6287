/*
 * Builds a side panel with one button per helper listed in HELPERS. Each press asks
 * HelperSettingsMenuFactory for that helper's popup menu again and shows it below the button. It
 * also adds listeners to the menu items, chosen by each item's action command. Those listeners
 * write through the plugin's helper options. Hotkey items open a modal dialog that records the
 * next key combination. Color items open a color chooser that starts from the stored or default
 * color, and the thresholds item edits the gemstone crab HP list as text.
 */
package com.example.essentialsplus.ui;

import com.example.essentialsplus.EssentialsPlusPlugin;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.runelite.client.config.Keybind;
import net.runelite.client.ui.PluginPanel;

/** The Essentials+ side panel: each helper with a button that shows its settings menu. */
public class EssentialsPlusPanel extends PluginPanel
{
	/**
	 * Pairs of helper key and button label, in button order. The key goes to settingsMenu and the
	 * label is the button text.
	 */
	private static final String[][] HELPERS = {
		{"attackDistance", "Attack distance"},
		{"enemyAttackStyle", "Enemy attack style"},
		{"attackTimer", "Attack timer"},
		{"enemyAttackTimer", "Enemy attack timer"},
		{"gemstoneCrab", "Gemstone crab"},
		{"treeCooldowns", "Tree cooldowns"},
		{"itemInformation", "Item information"},
		{"blastFurnace", "Blast Furnace"},
		{"chatHelper", "Chat helper"},
		{"worldHopTracker", "World hop tracker"},
		{"knownTileMemory", "Distant Gielinor"},
		{"babaYagaStockTracker", "Baba Yaga stock"},
		{"playerHoverStats", "Player hover stats"},
		{"npcHoverStats", "NPC hover stats"},
		{"idleNotifier", "Idle notifier"}
	};
	private static final String THRESHOLDS_KEY = "gemstoneCrabThresholds";

	private final EssentialsPlusPlugin plugin;
	private final HelperSettingsMenuFactory menuFactory;

	public EssentialsPlusPanel(EssentialsPlusPlugin plugin)
	{
		this.plugin = plugin;
		this.menuFactory = new HelperSettingsMenuFactory(plugin);
		// One column with any number of rows and a 4 pixel vertical gap, so each helper gets a
		// full-width button.
		setLayout(new GridLayout(0, 1, 0, 4));
		for (String[] helper : HELPERS)
		{
			JButton button = new JButton(helper[1]);
			// The menu's top-left corner is placed at the button's bottom-left corner, so the menu
			// opens just below the button.
			button.addActionListener(e -> settingsMenu(helper[0]).show(button, 0, button.getHeight()));
			add(button);
		}
	}

	/** The helper's settings menu, with a handler on each item whose action command starts with helper-. */
	JPopupMenu settingsMenu(String helperKey)
	{
		JPopupMenu menu = menuFactory.settingsMenu(helperKey);
		List<JMenuItem> items = new ArrayList<>();
		// Items can sit inside submenus, so the menu tree is flattened first. addActionListener
		// keeps any listener an item already has.
		collectItems(menu.getSubElements(), items);
		for (JMenuItem item : items)
		{
			String command = item.getActionCommand();
			if (command.startsWith("helper-hotkey:"))
			{
				// The command has the form helper-hotkey:key:other and needs both colons. The -1
				// limit keeps a trailing empty part, so helper-hotkey:a: gives parts[1] "a" and
				// parts[2] "", which storeHotkey treats as having no partner key.
				String[] parts = command.split(":", -1);
				item.addActionListener(e -> captureHotkey(parts[1], parts[2]));
			}
			else if (command.startsWith("helper-color:"))
			{
				// The command has the form helper-color:key:r,g,b. For example,
				// helper-color:x:255,0,0 makes red the default when no color is stored under x.
				String[] parts = command.split(":");
				String[] rgb = parts[2].split(",");
				Color defaultColor = new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
				item.addActionListener(e ->
				{
					// The item's tooltip becomes the chooser's title. A cancelled chooser returns
					// null, and the stored color stays as it is.
					Color chosen = JColorChooser.showDialog(this, item.getToolTipText(),
						plugin.getHelperValue(parts[1], Color.class, defaultColor));
					if (chosen != null)
					{
						plugin.setHelperOption(parts[1], chosen);
					}
				});
			}
			else if (command.equals("helper-thresholds"))
			{
				item.addActionListener(e -> askThresholds());
			}
		}
		return menu;
	}

	/**
	 * Depth-first walk. A JMenu is also a JMenuItem, so it is added, and then its children are
	 * searched too, which puts nested items after their parent.
	 */
	private static void collectItems(MenuElement[] elements, List<JMenuItem> items)
	{
		for (MenuElement element : elements)
		{
			if (element instanceof JMenuItem)
			{
				items.add((JMenuItem) element);
			}
			collectItems(element.getSubElements(), items);
		}
	}

	/** Waits for the next key press and stores it as the keybind of key. */
	private void captureHotkey(String key, String other)
	{
		// The dialog is application-modal, so setVisible below blocks until keyReleased disposes
		// the dialog or the user closes it.
		JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "Set hotkey", Dialog.ModalityType.APPLICATION_MODAL);
		dialog.add(new JLabel("Press the new hotkey", SwingConstants.CENTER));
		dialog.addKeyListener(new KeyAdapter()
		{
			// Holds the latest combination. Each keyPressed overwrites it, so holding Ctrl and
			// then pressing N records N with the Ctrl mask.
			private Keybind pressed;

			@Override
			public void keyPressed(KeyEvent e)
			{
				int code = e.getKeyCode();
				boolean modifierOnly = code == KeyEvent.VK_ALT || code == KeyEvent.VK_CONTROL
					|| code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_META;
				// A lone modifier is stored as VK_UNDEFINED together with its modifier mask. So
				// Shift alone becomes a modifier-only keybind, not the Shift key code.
				pressed = new Keybind(modifierOnly ? KeyEvent.VK_UNDEFINED : code, e.getModifiersEx());
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				// A combination such as Ctrl+N is complete when its first key is released.
				if (pressed != null)
				{
					storeHotkey(key, other, pressed);
					dialog.dispose();
				}
			}
		});
		dialog.setSize(240, 90);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	/** Stores the keybind under key; the same keybind under other, where other is named, is unset. */
	void storeHotkey(String key, String other, Keybind keybind)
	{
		plugin.setHelperOption(key, keybind);
		// Clearing the partner when it holds the same keybind stops two helper actions from
		// sharing one combination. An empty other skips the check. An unset partner is read as
		// NOT_SET.
		if (!other.isEmpty() && keybind.equals(plugin.getHelperValue(other, Keybind.class, Keybind.NOT_SET)))
		{
			plugin.setHelperOption(other, null);
		}
	}

	private void askThresholds()
	{
		String entry = JOptionPane.showInputDialog(this, "Gemstone crab HP thresholds, as comma-separated percentages",
			plugin.getHelperValue(THRESHOLDS_KEY, String.class, "5,1"));
		// A null entry means the dialog was cancelled, and nothing is stored.
		if (entry == null)
		{
			return;
		}
		String thresholds = parseThresholds(entry);
		if (thresholds == null)
		{
			JOptionPane.showMessageDialog(this, "Enter percentages from 0 to 100 separated by commas, for example 5,1.",
				"Invalid HP thresholds", JOptionPane.ERROR_MESSAGE);
			return;
		}
		plugin.setHelperOption(THRESHOLDS_KEY, thresholds);
	}

	/** The entry as "p1,p2,..." when it is a comma-separated list of percentages (0 to 100), else null. */
	static String parseThresholds(String entry)
	{
		List<String> percentages = new ArrayList<>();
		// The -1 limit keeps empty pieces. A trailing comma, as in "5,1,", yields an empty part
		// that fails the pattern and rejects the whole entry. An empty entry is rejected the same
		// way.
		for (String part : entry.split(",", -1))
		{
			String value = part.trim();
			// Only one to three digits up to 100 pass: 100 passes, while 101 and -5 fail. The
			// digit limit also keeps parseInt from overflowing.
			if (!value.matches("\\d{1,3}") || Integer.parseInt(value) > 100)
			{
				return null;
			}
			// Parsing and reformatting drops leading zeros and spaces, so " 05, 1" is stored as
			// 5,1.
			percentages.add(String.valueOf(Integer.parseInt(value)));
		}
		return String.join(",", percentages);
	}
}
