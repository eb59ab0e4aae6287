/*
 * Builds the popup settings menu for each helper from the plugin's stored options. settingsMenu
 * picks a builder by helper key. Each builder reads current values through plugin.getHelperValue
 * with a fallback, marks the matching check box or radio item, and attaches listeners that write
 * new values through plugin.setHelperOption. Shared helpers build radio items, boolean toggles,
 * seconds pickers, rune thresholds and color entries, so the builders follow one pattern. Hotkey,
 * threshold and color entries get no listener here; they carry an encoded action command instead.
 * Every value is read once when a menu is built, so a menu shows later changes only when it is
 * built again.
 */
package com.example.essentialsplus.ui;

import com.example.essentialsplus.EssentialsPlusPlugin;
import com.example.essentialsplus.helpers.BlastFurnaceOverlay;
import com.example.essentialsplus.helpers.CombatStyle;
import com.example.essentialsplus.helpers.TimerTextSize;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import net.runelite.client.config.Keybind;
import net.runelite.client.ui.overlay.OverlayPosition;

/**
 * Holds only the plugin reference. Each call builds a new menu from scratch, so no Swing
 * components or cached values outlive a single call.
 */
final class HelperSettingsMenuFactory
{
	/**
	 * Used for every read and write of option values, and for the helper objects and actions that
	 * some menu items invoke directly.
	 */
	private final EssentialsPlusPlugin plugin;

	HelperSettingsMenuFactory(EssentialsPlusPlugin plugin)
	{
		this.plugin = plugin;
	}

	/**
	 * Dispatches on the helper key to one builder and returns its menu. Any key not listed returns
	 * null, so callers must check before showing the result. Both timer cases share one builder
	 * and differ only in key prefix, display name and default color: attackTimer uses white, while
	 * enemyAttackTimer uses its own RGB default.
	 */
	JPopupMenu settingsMenu(String helperKey)
	{
		switch (helperKey)
		{
			case "attackDistance":
				return attackDistanceMenu();
			case "enemyAttackStyle":
				return styleMenu();
			case "attackTimer":
				return timerMenu("attackTimer", "Attack timer", Color.WHITE);
			case "enemyAttackTimer":
				return timerMenu("enemyAttackTimer", "Enemy attack timer", new Color(0xFF7043));
			case "gemstoneCrab":
				return gemstoneCrabMenu();
			case "treeCooldowns":
				return treeMenu();
			case "itemInformation":
				return itemInformationMenu();
			case "blastFurnace":
				return blastFurnaceMenu();
			case "chatHelper":
				return chatMenu();
			case "worldHopTracker":
				return worldHopMenu();
			case "knownTileMemory":
				return distantGielinorMenu();
			case "babaYagaStockTracker":
				return babaYagaStockMenu();
			case "playerHoverStats":
				return playerHoverMenu();
			case "npcHoverStats":
				return npcHoverMenu();
			case "idleNotifier":
				return idleNotifierMenu();
			default:
				return null;
		}
	}

	/**
	 * Default color for the ready or "at 0" state, shared by the timer menus and the tree cooldown
	 * menu.
	 */
	private static final Color READY = new Color(0x66FF66);
	/**
	 * Offsets offered by the timer Height submenu, paired by index with HEIGHT_LABELS. The loop
	 * indexes the labels by the HEIGHTS index, so both arrays must keep the same length or
	 * building the menu throws.
	 */
	private static final int[] HEIGHTS = {10, 30, 60, 100};
	private static final String[] HEIGHT_LABELS = {"Low", "Normal", "High", "Very high"};

	/**
	 * Builds a single check box. It writes item.isSelected(), which is the state after Swing has
	 * already flipped it, so repeated clicks on the same open menu alternate between true and
	 * false.
	 */
	private JPopupMenu attackDistanceMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		boolean outOfCombat = plugin.getHelperValue("attackDistanceHideOutOfCombat", Boolean.class, false);
		JCheckBoxMenuItem item = new JCheckBoxMenuItem("Hide out of combat", outOfCombat);
		item.addActionListener(e -> plugin.setHelperOption("attackDistanceHideOutOfCombat", item.isSelected()));
		menu.add(item);
		return menu;
	}

	/**
	 * Builds the largest menu: three check boxes, then distance and cache submenus, a memory check
	 * box and a reset entry. Every submenu follows one pattern. It reads the current int with a
	 * fallback, offers a fixed list of values in a ButtonGroup, and selects the entry equal to the
	 * stored value. If the stored value is not in the list, no entry starts selected.
	 */
	private JPopupMenu distantGielinorMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		// The boundary, LOD guide and town name check boxes write isSelected(), so they follow
		// Swing's toggled state rather than a value captured when the menu was built.
		boolean renderBoundary = plugin.getHelperValue("distantGielinorRenderBoundary", Boolean.class, true);
		JCheckBoxMenuItem item = new JCheckBoxMenuItem("Show GPU render boundary", renderBoundary);
		item.setToolTipText("Show the translucent white wall at the exact GPU render edge.");
		item.addActionListener(e -> plugin.setHelperOption("distantGielinorRenderBoundary", item.isSelected()));
		menu.add(item);
		boolean lodMarkers = plugin.getHelperValue("knownTileFeedbackOverlay", Boolean.class, true);
		JCheckBoxMenuItem lod = new JCheckBoxMenuItem("Show LOD guide and save flashes", lodMarkers);
		lod.setToolTipText("Show detail distances, cache location, and brief markers when new data is saved.");
		lod.addActionListener(e -> plugin.setHelperOption("knownTileFeedbackOverlay", lod.isSelected()));
		menu.add(lod);
		boolean townNames = plugin.getHelperValue("distantGielinorTownNames", Boolean.class, false);
		JCheckBoxMenuItem townItem = new JCheckBoxMenuItem("Show town names", townNames);
		townItem.setToolTipText("Float town names above their locations in the 3D world.");
		townItem.addActionListener(e -> plugin.setHelperOption("distantGielinorTownNames", townItem.isSelected()));
		menu.add(townItem);
		menu.addSeparator();
		// The fallback of 12000 is the last value offered below, so an unset option selects the
		// largest distance.
		int nameDist = plugin.getHelperValue("distantGielinorTownNameDistance", Integer.class, 12000);
		JMenu nameMenu = new JMenu("Town name distance");
		ButtonGroup nameGroup = new ButtonGroup();
		// The enhanced-for variable d is effectively final in each iteration, so each lambda
		// captures its own distance, not the last one.
		for (int d : new int[]{1000, 2000, 4000, 6000, 8000, 10000, 12000})
		{
			JRadioButtonMenuItem option = radio(d + " tiles", d == nameDist, () -> plugin.setHelperOption("distantGielinorTownNameDistance", d));
			nameGroup.add(option);
			nameMenu.add(option);
		}
		menu.add(nameMenu);

		int nearDistance = plugin.getHelperValue("knownTileNearDistance", Integer.class, 128);
		JMenu near = new JMenu("Individual tile detail distance");
		ButtonGroup nearGroup = new ButtonGroup();
		for (int d : new int[]{0, 64, 96, 128, 160, 200, 256, 300, 400, 500, 600, 1000, 2000, 5000, 10000, 20000})
		{
			// Zero is labeled Off instead of "0 tiles"; for example, d = 64 gives "64 tiles".
			String label = d == 0 ? "Off" : d + " tiles";
			JRadioButtonMenuItem option = radio(label, d == nearDistance, () -> plugin.setHelperOption("knownTileNearDistance", d));
			nearGroup.add(option);
			near.add(option);
		}
		menu.add(near);

		int objectDetailDistance = plugin.getHelperValue("knownTileObjectDetailDistance", Integer.class, 256);
		JMenu objectDetail = new JMenu("Structure detail distance");
		ButtonGroup objectGroup = new ButtonGroup();
		for (int d : new int[]{0, 64, 128, 256, 400, 600, 1000, 2000})
		{
			String label = d == 0 ? "Off" : d + " tiles";
			JRadioButtonMenuItem option = radio(label, d == objectDetailDistance,
				() -> plugin.setHelperOption("knownTileObjectDetailDistance", d));
			objectGroup.add(option);
			objectDetail.add(option);
		}
		menu.add(objectDetail);

		// The fallback of 2000 is one of the offered values, and with the default near distance of
		// 128 that entry is enabled.
		int medium = plugin.getHelperValue("knownTileMediumDistance", Integer.class, 2000);
		JMenu mediumMenu = new JMenu("16x16 chunk detail distance");
		ButtonGroup mediumGroup = new ButtonGroup();
		for (int d : new int[]{500, 750, 1000, 1500, 2000, 3000, 4000, 6000})
		{
			JRadioButtonMenuItem option = radio(d + " tiles", d == medium, () -> plugin.setHelperOption("knownTileMediumDistance", d));
			// A chunk distance can be chosen only when it is larger than the individual tile
			// distance read above. With the fallback near distance of 128, every entry (500 and
			// up) is enabled. With a near distance of 1000, the entries 500, 750 and 1000 are
			// disabled; 1000 is disabled because the test is strict. A disabled entry can still
			// show as selected if it equals the stored value.
			option.setEnabled(d > nearDistance);
			mediumGroup.add(option);
			mediumMenu.add(option);
		}
		menu.add(mediumMenu);

		int loadFps = plugin.getHelperValue("knownTileLoadSpeed", Integer.class, 500);
		JMenu fpsMenu = new JMenu("Cache load speed");
		ButtonGroup fpsGroup = new ButtonGroup();
		for (int fps : new int[]{25, 50, 100, 200, 500, 1000})
		{
			// The stored value is the number itself. For example, choosing "200 files/s" writes
			// 200 under knownTileLoadSpeed.
			JRadioButtonMenuItem option = radio(fps + " files/s", fps == loadFps, () -> plugin.setHelperOption("knownTileLoadSpeed", fps));
			fpsGroup.add(option);
			fpsMenu.add(option);
		}
		menu.add(fpsMenu);

		int loadRadius = plugin.getHelperValue("knownTileLoadRadius", Integer.class, 1024);
		JMenu radiusMenu = new JMenu("Cache load radius from player");
		ButtonGroup radiusGroup = new ButtonGroup();
		for (int d : new int[]{0, 256, 512, 1024, 2000, 4000, 6000})
		{
			// Here zero is labeled All rather than Off. The memory check box below refers to that
			// same All choice.
			String label = d == 0 ? "All" : d + " tiles";
			JRadioButtonMenuItem option = radio(label, d == loadRadius, () -> plugin.setHelperOption("knownTileLoadRadius", d));
			radiusGroup.add(option);
			radiusMenu.add(option);
		}
		menu.add(radiusMenu);

		boolean releaseFar = plugin.getHelperValue("knownTileReleaseFarMemory", Boolean.class, true);
		JCheckBoxMenuItem balanced = new JCheckBoxMenuItem("Free RAM outside load radius", releaseFar);
		balanced.setToolTipText("Unload distant chunks from RAM; load them again when returning. All keeps everything loaded.");
		balanced.addActionListener(e -> plugin.setHelperOption("knownTileReleaseFarMemory", balanced.isSelected()));
		menu.add(balanced);
		menu.addSeparator();
		// Sends null only for the three detail distance keys. Town names, cache speed, load radius
		// and the check boxes are left as they are.
		JMenuItem reset = new JMenuItem("Reset LOD distances");
		reset.addActionListener(e ->
		{
			plugin.setHelperOption("knownTileNearDistance", null);
			plugin.setHelperOption("knownTileObjectDetailDistance", null);
			plugin.setHelperOption("knownTileMediumDistance", null);
		});
		menu.add(reset);
		return menu;
	}

	/**
	 * Holds two hotkey entries, a check box, and a disabled note. The hotkey entries get no
	 * listener here and rely on their action commands.
	 */
	private JPopupMenu worldHopMenu()
	{
		JPopupMenu menu = new JPopupMenu();

		Keybind nextKey = plugin.getHelperValue("worldHopNextKey", Keybind.class, Keybind.NOT_SET);
		// The label embeds the keybind's string form. With the NOT_SET fallback, it shows that
		// constant's text.
		JMenuItem nextItem = new JMenuItem("Next world: " + nextKey);
		// After the "helper-hotkey:" prefix, the command carries the key being edited and then the
		// other world hop key, separated by a colon, so both can be read back from the command
		// string.
		nextItem.setActionCommand("helper-hotkey:worldHopNextKey:worldHopRandomKey");
		menu.add(nextItem);

		Keybind randomKey = plugin.getHelperValue("worldHopRandomKey", Keybind.class, Keybind.NOT_SET);
		JMenuItem randomItem = new JMenuItem("Random world: " + randomKey);
		// Same format as the next-world entry, with the two keys in the opposite order.
		randomItem.setActionCommand("helper-hotkey:worldHopRandomKey:worldHopNextKey");
		menu.add(randomItem);

		menu.addSeparator();

		boolean avoidDangerous = plugin.getHelperValue("worldHopAvoidDangerous", Boolean.class, true);
		JCheckBoxMenuItem avoidItem = new JCheckBoxMenuItem("Avoid PvP and high-risk worlds", avoidDangerous);
		avoidItem.addActionListener(e -> plugin.setHelperOption("worldHopAvoidDangerous", avoidItem.isSelected()));
		menu.add(avoidItem);

		// A disabled item used as a fixed note. It is shown but can never fire an action.
		JMenuItem bountyItem = new JMenuItem("Bounty worlds are always skipped");
		bountyItem.setEnabled(false);
		menu.add(bountyItem);

		return menu;
	}

	/**
	 * Mixes direct actions (open the window, clear history) with stored options. The rune tracking
	 * options are laid out as check box, then its threshold submenu.
	 */
	private JPopupMenu babaYagaStockMenu()
	{
		JPopupMenu menu = new JPopupMenu();

		JMenuItem openItem = new JMenuItem("Open world stock list");
		openItem.addActionListener(e -> plugin.openBabaYagaStockWindow());
		menu.add(openItem);

		// The initial check state is read inline from the stored option with a false fallback. The
		// listener writes isSelected(), so the menu stays consistent across clicks.
		JCheckBoxMenuItem reverseOrderItem = new JCheckBoxMenuItem("Reverse world order (high to low)",
			plugin.getHelperValue("babaYagaReverseWorldOrder", Boolean.class, false));
		reverseOrderItem.addActionListener(e -> plugin.setHelperOption("babaYagaReverseWorldOrder", reverseOrderItem.isSelected()));
		menu.add(reverseOrderItem);

		JCheckBoxMenuItem autoOpenItem = new JCheckBoxMenuItem("Auto-open list when trading (if closed)",
			plugin.getHelperValue("babaYagaAutoOpenStockWindow", Boolean.class, false));
		autoOpenItem.addActionListener(e -> plugin.setHelperOption("babaYagaAutoOpenStockWindow", autoOpenItem.isSelected()));
		menu.add(autoOpenItem);

		menu.addSeparator();

		JCheckBoxMenuItem astral = new JCheckBoxMenuItem("Track Astral runes",
			plugin.getHelperValue("babaYagaTrackAstral", Boolean.class, true));
		astral.addActionListener(e -> plugin.setHelperOption("babaYagaTrackAstral", astral.isSelected()));
		menu.add(astral);
		// Each threshold submenu sits right after its rune's tracking check box. Both runes use
		// the fallback 15.
		menu.add(missingRuneThresholdMenu("Astral missing threshold", "babaYagaCompetitorAstralThreshold", 15));

		JCheckBoxMenuItem soul = new JCheckBoxMenuItem("Track Soul runes",
			plugin.getHelperValue("babaYagaTrackSoul", Boolean.class, true));
		soul.addActionListener(e -> plugin.setHelperOption("babaYagaTrackSoul", soul.isSelected()));
		menu.add(soul);
		menu.add(missingRuneThresholdMenu("Soul missing threshold", "babaYagaCompetitorSoulThreshold", 15));

		JCheckBoxMenuItem detect = new JCheckBoxMenuItem("Detect competitors",
			plugin.getHelperValue("babaYagaCompetitorDetection", Boolean.class, true));
		detect.addActionListener(e -> plugin.setHelperOption("babaYagaCompetitorDetection", detect.isSelected()));
		menu.add(detect);

		JCheckBoxMenuItem autoHop = new JCheckBoxMenuItem("Auto-hop on competitor",
			plugin.getHelperValue("babaYagaAutoHopCompetitor", Boolean.class, false));
		autoHop.addActionListener(e -> plugin.setHelperOption("babaYagaAutoHopCompetitor", autoHop.isSelected()));
		menu.add(autoHop);

		JMenuItem clearItem = new JMenuItem("Clear saved world stock");
		// Calls the plugin directly instead of writing an option, so nothing about this item is
		// stored.
		clearItem.addActionListener(e -> plugin.clearBabaYagaStockHistory());
		menu.add(clearItem);

		return menu;
	}

	/**
	 * Shows the hold key with an ALT fallback. The command ends with an empty second key after the
	 * trailing colon, unlike the world hop entries, which name a paired key.
	 */
	private JPopupMenu playerHoverMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		Keybind hotkey = plugin.getHelperValue("playerHoverKey", Keybind.class, Keybind.ALT);
		JMenuItem item = new JMenuItem("Hold hotkey: " + hotkey);
		item.setActionCommand("helper-hotkey:playerHoverKey:");
		menu.add(item);
		return menu;
	}

	/**
	 * Same layout as the player hover menu, using the npcHoverKey option and the same ALT
	 * fallback.
	 */
	private JPopupMenu npcHoverMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		Keybind hotkey = plugin.getHelperValue("npcHoverKey", Keybind.class, Keybind.ALT);
		JMenuItem item = new JMenuItem("Hold hotkey: " + hotkey);
		item.setActionCommand("helper-hotkey:npcHoverKey:");
		menu.add(item);
		return menu;
	}

	/**
	 * Builds the look options for one timer and stores each under prefix plus a suffix. For
	 * example, the prefix attackTimer gives attackTimerBar, attackTimerSize, attackTimerOffset,
	 * attackTimerColor and attackTimerReadyColor. The reset entry lists exactly those five
	 * suffixes, so any new look option needs to be added there as well.
	 */
	private JPopupMenu timerMenu(String prefix, String name, Color defColor)
	{
		JPopupMenu menu = new JPopupMenu();
		boolean bar = plugin.getHelperValue(prefix + "Bar", Boolean.class, false);
		JCheckBoxMenuItem barItem = new JCheckBoxMenuItem("Show tick bar", bar);
		// Writes the negation of the value read when the menu was built, not the item's current
		// state. Every click on one menu instance therefore writes the same value.
		barItem.addActionListener(e -> plugin.setHelperOption(prefix + "Bar", !bar));
		menu.add(barItem);

		JMenu size = new JMenu("Text size");
		TimerTextSize curSize = plugin.getHelperValue(prefix + "Size", TimerTextSize.class, TimerTextSize.NORMAL);
		// Adds one radio per TimerTextSize constant, labeled by toString. The stored enum is
		// compared by identity, with NORMAL as the fallback.
		for (TimerTextSize s : TimerTextSize.values())
		{
			JRadioButtonMenuItem it = new JRadioButtonMenuItem(s.toString(), s == curSize);
			it.addActionListener(e -> plugin.setHelperOption(prefix + "Size", s));
			size.add(it);
		}
		menu.add(size);

		JMenu height = new JMenu("Height");
		// The fallback offset of 30 selects Normal. A stored offset that is not in HEIGHTS leaves
		// every entry unselected.
		int curOff = plugin.getHelperValue(prefix + "Offset", Integer.class, 30);
		for (int i = 0; i < HEIGHTS.length; i++)
		{
			// The value is copied into a local because the index i changes on each pass and cannot
			// be captured by the lambda.
			int h = HEIGHTS[i];
			JRadioButtonMenuItem it = new JRadioButtonMenuItem(HEIGHT_LABELS[i], h == curOff);
			it.addActionListener(e -> plugin.setHelperOption(prefix + "Offset", h));
			height.add(it);
		}
		menu.add(height);

		menu.addSeparator();
		// Color entries carry their defaults in the action command: defColor for the main color
		// and READY for the zero state. The display name forms each tooltip, for example "Attack
		// timer color".
		menu.add(colorItem("Color...", prefix + "Color", name + " color", defColor));
		menu.add(colorItem("Color at 0...", prefix + "ReadyColor", name + " color at 0", READY));

		menu.addSeparator();
		JMenuItem reset = new JMenuItem("Reset look");
		reset.addActionListener(e -> {
			// Sends null for each prefixed key in turn. The five suffixes here match the keys
			// written above.
			for (String sfx : new String[]{"Bar", "Size", "Offset", "Color", "ReadyColor"})
			{
				plugin.setHelperOption(prefix + sfx, null);
			}
		});
		menu.add(reset);
		return menu;
	}

	/**
	 * The first item is a disabled header. It is followed by the combat toggle, distance and tile
	 * display submenus, three color entries and a reset.
	 */
	private JPopupMenu styleMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		JMenuItem title = new JMenuItem("Main attack style tile colors");
		title.setEnabled(false);
		menu.add(title);

		boolean outOfCombat = plugin.getHelperValue("enemyAttackStyleOutOfCombat", Boolean.class, false);
		JCheckBoxMenuItem outItem = new JCheckBoxMenuItem("Show out of combat", outOfCombat);
		outItem.addActionListener(e -> plugin.setHelperOption("enemyAttackStyleOutOfCombat", outItem.isSelected()));
		menu.add(outItem);

		JMenu distance = new JMenu("Distance");
		// The fallback of 10 tiles is one of the offered distances, so an unset option selects
		// that entry.
		int current = plugin.getHelperValue("enemyAttackStyleDistance", Integer.class, 10);
		ButtonGroup distanceGroup = new ButtonGroup();
		for (int tiles : new int[]{3, 5, 8, 10, 15, 20, 30})
		{
			JRadioButtonMenuItem option = radio(tiles + " tiles", tiles == current, () -> plugin.setHelperOption("enemyAttackStyleDistance", tiles));
			distanceGroup.add(option);
			distance.add(option);
		}
		menu.add(distance);

		JMenu display = new JMenu("Tile display");
		boolean fill = plugin.getHelperValue("enemyAttackStyleFill", Boolean.class, false);
		ButtonGroup displayGroup = new ButtonGroup();
		// Both options map onto one boolean: Outline writes false and Filled writes true. Exactly
		// one starts selected because one tests !fill and the other tests fill, and the group
		// keeps them exclusive.
		JRadioButtonMenuItem outline = radio("Outline only", !fill, () -> plugin.setHelperOption("enemyAttackStyleFill", false));
		JRadioButtonMenuItem filled = radio("Filled tile", fill, () -> plugin.setHelperOption("enemyAttackStyleFill", true));
		displayGroup.add(outline); displayGroup.add(filled);
		display.add(outline); display.add(filled);
		menu.add(display);

		menu.addSeparator();
		// Each default comes from the color field of the matching CombatStyle constant.
		menu.add(colorItem("Melee color...", "enemyAttackStyleMeleeColor", "Melee tile color", CombatStyle.MELEE.color));
		menu.add(colorItem("Ranged color...", "enemyAttackStyleRangedColor", "Ranged tile color", CombatStyle.RANGED.color));
		menu.add(colorItem("Magic color...", "enemyAttackStyleMagicColor", "Magic tile color", CombatStyle.MAGIC.color));
		menu.addSeparator();
		JMenuItem reset = new JMenuItem("Reset options");
		reset.addActionListener(e ->
		{
			// The reset list covers every option this menu writes, including the three colors.
			for (String key : new String[]{"enemyAttackStyleOutOfCombat", "enemyAttackStyleDistance", "enemyAttackStyleFill", "enemyAttackStyleMeleeColor", "enemyAttackStyleRangedColor", "enemyAttackStyleMagicColor"})
			{
				plugin.setHelperOption(key, null);
			}
		});
		menu.add(reset);
		return menu;
	}

	/**
	 * Heights for the tree label, paired by index with TREE_HEIGHT_LABELS. Both arrays must keep
	 * the same length.
	 */
	private static final int[] TREE_HEIGHTS = {20, 50, 80, 120};
	private static final String[] TREE_HEIGHT_LABELS = {"Low", "Normal", "High", "Very high"};

	/**
	 * Builds the tree cooldown menu: three visibility toggles from a table, then text size,
	 * height, two colors and a reset.
	 */
	private JPopupMenu treeMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		for (String[] opt : new String[][]{
			{"treeCooldownRespawn", "Show respawn countdown"},
			{"treeCooldownChop", "Show remaining chopping time"},
			{"treeCooldownBar", "Show progress bar"}})
		{
			// The fallback is true for respawn and chop and false only for the bar, because it is
			// derived by comparing the key. Any key added to this table therefore defaults to true
			// unless the test changes.
			boolean on = plugin.getHelperValue(opt[0], Boolean.class, !opt[0].equals("treeCooldownBar"));
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(opt[1], on);
			// opt is a separate row array on each pass, so the lambda captures the right key. The
			// value written is the negation of the state read at build time.
			item.addActionListener(e -> plugin.setHelperOption(opt[0], !on));
			menu.add(item);
		}
		menu.addSeparator();

		JMenu size = new JMenu("Text size");
		TimerTextSize curSize = plugin.getHelperValue("treeCooldownSize", TimerTextSize.class, TimerTextSize.NORMAL);
		for (TimerTextSize s : TimerTextSize.values())
		{
			size.add(radio(s.toString(), s == curSize, () -> plugin.setHelperOption("treeCooldownSize", s)));
		}
		menu.add(size);

		JMenu height = new JMenu("Height");
		// The fallback of 50 matches the Normal entry in TREE_HEIGHTS.
		int curOff = plugin.getHelperValue("treeCooldownOffset", Integer.class, 50);
		for (int i = 0; i < TREE_HEIGHTS.length; i++)
		{
			int h = TREE_HEIGHTS[i];
			height.add(radio(TREE_HEIGHT_LABELS[i], h == curOff, () -> plugin.setHelperOption("treeCooldownOffset", h)));
		}
		menu.add(height);

		menu.addSeparator();
		menu.add(colorItem("Color...", "treeCooldownColor", "Tree Cooldown color", new Color(0x8FBF3F)));
		menu.add(colorItem("Ready color...", "treeCooldownReadyColor", "Tree Cooldown ready color", READY));

		menu.addSeparator();
		JMenuItem reset = new JMenuItem("Reset look");
		reset.addActionListener(e -> {
			// Unlike the timer reset, this list also includes the three visibility toggles, not
			// just the look options.
			for (String key : new String[]{"treeCooldownRespawn", "treeCooldownChop", "treeCooldownBar", "treeCooldownSize", "treeCooldownOffset", "treeCooldownColor", "treeCooldownReadyColor"})
			{
				plugin.setHelperOption(key, null);
			}
		});
		menu.add(reset);
		return menu;
	}

	/**
	 * Thresholds paired by index with INFO_LOW_LABELS. Zero is labeled Off and every other value
	 * is shown as "≤ n".
	 */
	private static final int[] INFO_LOW_VALUES = {0, 10, 50, 100, 500, 1000};
	private static final String[] INFO_LOW_LABELS = {"Off", "≤ 10", "≤ 50", "≤ 100", "≤ 500", "≤ 1000"};

	/**
	 * Builds the item information menu: four display toggles, then charge options that depend on
	 * the charges toggle, bank options, text size, low-charge threshold, three colors, two tracker
	 * actions and an appearance reset.
	 */
	private JPopupMenu itemInformationMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		boolean geOn = plugin.getHelperValue("itemInformationGe", Boolean.class, true);
		JCheckBoxMenuItem ge = new JCheckBoxMenuItem("Show GE price", geOn);
		// Like the other items in this menu, it writes the negation of the value read at build
		// time rather than isSelected().
		ge.addActionListener(e -> plugin.setHelperOption("itemInformationGe", !geOn));
		menu.add(ge);

		boolean haOn = plugin.getHelperValue("itemInformationHa", Boolean.class, true);
		JCheckBoxMenuItem ha = new JCheckBoxMenuItem("Show High Alchemy value", haOn);
		ha.addActionListener(e -> plugin.setHelperOption("itemInformationHa", !haOn));
		menu.add(ha);

		boolean bankedOn = plugin.getHelperValue("itemInformationBanked", Boolean.class, true);
		JCheckBoxMenuItem banked = new JCheckBoxMenuItem("Show banked quantity", bankedOn);
		banked.addActionListener(e -> plugin.setHelperOption("itemInformationBanked", !bankedOn));
		menu.add(banked);

		boolean chargesOn = plugin.getHelperValue("itemInformationCharges", Boolean.class, true);
		JCheckBoxMenuItem charges = new JCheckBoxMenuItem("Show item charges", chargesOn);
		charges.addActionListener(e -> plugin.setHelperOption("itemInformationCharges", !chargesOn));
		menu.add(charges);

		menu.addSeparator();
		boolean weaponsOn = plugin.getHelperValue("itemInformationChargesWeapons", Boolean.class, true);
		JCheckBoxMenuItem weapons = new JCheckBoxMenuItem("Weapons and armor", weaponsOn);
		// Charge sub-options are enabled only if charges were on when the menu was built. Turning
		// charges on does not enable them until the menu is built again.
		weapons.setEnabled(chargesOn);
		weapons.addActionListener(e -> plugin.setHelperOption("itemInformationChargesWeapons", !weaponsOn));
		menu.add(weapons);

		boolean bagsOn = plugin.getHelperValue("itemInformationChargesBags", Boolean.class, true);
		JCheckBoxMenuItem bags = new JCheckBoxMenuItem("Bags and containers", bagsOn);
		bags.setEnabled(chargesOn);
		bags.addActionListener(e -> plugin.setHelperOption("itemInformationChargesBags", !bagsOn));
		menu.add(bags);

		menu.addSeparator();
		boolean bankHover = plugin.getHelperValue("itemInformationBank", Boolean.class, true);
		JCheckBoxMenuItem bank = new JCheckBoxMenuItem("Show in bank", bankHover);
		bank.addActionListener(e -> plugin.setHelperOption("itemInformationBank", !bankHover));
		menu.add(bank);
		boolean equipOn = plugin.getHelperValue("itemInformationEquipment", Boolean.class, true);
		JCheckBoxMenuItem equipment = new JCheckBoxMenuItem("Show charges in equipment", equipOn);
		// The equipment and bank charge entries use the same chargesOn test. The plain "Show in
		// bank" entry above does not, so it stays enabled.
		equipment.setEnabled(chargesOn);
		equipment.addActionListener(e -> plugin.setHelperOption("itemInformationEquipment", !equipOn));
		menu.add(equipment);
		boolean bankCharges = plugin.getHelperValue("itemInformationChargesBank", Boolean.class, true);
		JCheckBoxMenuItem bankChargesItem = new JCheckBoxMenuItem("Show charges in bank", bankCharges);
		bankChargesItem.setEnabled(chargesOn);
		bankChargesItem.addActionListener(e -> plugin.setHelperOption("itemInformationChargesBank", !bankCharges));
		menu.add(bankChargesItem);

		menu.addSeparator();
		JMenu size = new JMenu("Text size");
		// Unlike the timers, the fallback text size here is SMALL.
		TimerTextSize curSize = plugin.getHelperValue("itemInformationSize", TimerTextSize.class, TimerTextSize.SMALL);
		for (TimerTextSize s : TimerTextSize.values())
		{
			size.add(radio(s.toString(), s == curSize, () -> plugin.setHelperOption("itemInformationSize", s)));
		}
		menu.add(size);

		JMenu low = new JMenu("Low-charge warning");
		// The fallback of 0 selects the Off entry.
		int curLow = plugin.getHelperValue("itemInformationLowAt", Integer.class, 0);
		for (int i = 0; i < INFO_LOW_VALUES.length; i++)
		{
			int v = INFO_LOW_VALUES[i];
			low.add(radio(INFO_LOW_LABELS[i], v == curLow, () -> plugin.setHelperOption("itemInformationLowAt", v)));
		}
		menu.add(low);

		menu.addSeparator();
		menu.add(colorItem("Primary color...", "itemInformationColor", "Item info primary color", Color.WHITE));
		menu.add(colorItem("Secondary color...", "itemInformationSecondaryColor", "Item info secondary color", new Color(0xC0C0C0)));
		menu.add(colorItem("Warning color...", "itemInformationLowColor", "Item info warning color", new Color(0xFF3333)));

		menu.addSeparator();
		JMenuItem forgetCharges = new JMenuItem("Reset saved charges");
		forgetCharges.addActionListener(e ->
		{
			// Does nothing when the plugin has no charge tracker. getItemCharges is called twice,
			// once to test it and once to use it.
			if (plugin.getItemCharges() != null)
			{
				plugin.getItemCharges().resetAllTracked();
			}
		});
		menu.add(forgetCharges);
		JMenuItem forgetCoal = new JMenuItem("Forget coal bag");
		forgetCoal.addActionListener(e ->
		{
			if (plugin.getItemCharges() != null)
			{
				plugin.getItemCharges().resetCoalBag();
			}
		});
		menu.add(forgetCoal);

		menu.addSeparator();
		JMenuItem reset = new JMenuItem("Reset appearance");
		reset.addActionListener(e ->
		{
			// Sends null for the itemInformation appearance keys and for a matching set of
			// itemCharges keys. The display toggles and charge toggles are left as they are.
			for (String key : new String[]{"itemInformationSize", "itemInformationLowAt", "itemInformationColor", "itemInformationSecondaryColor", "itemInformationLowColor", "itemChargesSize", "itemChargesLowAt", "itemChargesColor", "itemChargesSecondaryColor", "itemChargesLowColor"})
			{
				plugin.setHelperOption(key, null);
			}
		});
		menu.add(reset);
		return menu;
	}

	/**
	 * Wraps a Runnable as the item's action listener so callers can pass one-line lambdas. It does
	 * not add the item to a ButtonGroup; callers that want the entries to exclude each other add
	 * them to a group themselves, as the distance submenus do.
	 */
	private static JRadioButtonMenuItem radio(String text, boolean selected, Runnable action)
	{
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(text, selected);
		item.addActionListener(e -> action.run());
		return item;
	}

	/**
	 * Row counts offered for the bank rows submenu. Each value is stored as is, and the fallback
	 * is 3.
	 */
	private static final int[] BF_BANK_LINES = {1, 2, 3, 5};
	/**
	 * Overlay corners paired by index with BF_POSITION_LABELS. Both arrays must keep the same
	 * length.
	 */
	private static final OverlayPosition[] BF_POSITIONS = {OverlayPosition.TOP_LEFT, OverlayPosition.TOP_RIGHT, OverlayPosition.BOTTOM_LEFT, OverlayPosition.BOTTOM_RIGHT};
	private static final String[] BF_POSITION_LABELS = {"Top left", "Top right", "Bottom left", "Bottom right"};

	/**
	 * Builds the blast furnace menu: highlight toggles, an info panel toggle with row and position
	 * submenus, label size, two colors and a reset. Every boolean here goes through toggle, so
	 * each one defaults to true.
	 */
	private JPopupMenu blastFurnaceMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		for (String[] opt : new String[][]{
			{"blastFurnaceMarkBelt", "Highlight conveyor belt"},
			{"blastFurnaceMarkDispenser", "Highlight bar dispenser"},
			{"blastFurnaceMarkBank", "Highlight bank chest"},
			{"blastFurnaceMarkBankItems", "Highlight ores in bank"},
			{"blastFurnaceMarkItems", "Highlight ores & bars in inventory"},
			{"blastFurnaceStamina", "Drink stamina potion at <= 30 energy"},
			{"blastFurnaceLabels", "Object labels"}
		})
		{
			// Each row becomes a toggle with fallback true. The key and label come from the row's
			// two cells.
			menu.add(toggle(opt[0], opt[1]));
		}

		menu.addSeparator();
		menu.add(toggle("blastFurnacePanel", "Show info panel"));

		JMenu lines = new JMenu("Info panel: Rows");
		for (String[] opt : new String[][]{
			{"blastFurnaceShowCoal", "Coal in furnace"},
			{"blastFurnaceShowFurnaceBars", "Bars in furnace"},
			{"blastFurnaceShowCoffer", "Coffer"},
			{"blastFurnaceShowCofferTime", "Coffer time"},
			{"blastFurnaceShowBankBars", "Bars from bank ores"}
		})
		{
			lines.add(toggle(opt[0], opt[1]));
		}
		// The Bank rows radios are nested inside the Rows submenu, after the five row toggles.
		JMenu bankLines = new JMenu("Bank rows");
		int curLines = plugin.getHelperValue("blastFurnaceBankLines", Integer.class, 3);
		for (int v : BF_BANK_LINES)
		{
			bankLines.add(radio(String.valueOf(v), v == curLines, () -> plugin.setHelperOption("blastFurnaceBankLines", v)));
		}
		lines.add(bankLines);
		menu.add(lines);

		JMenu position = new JMenu("Info panel: Position");
		// The fallback is TOP_LEFT. The stored position is compared with == against each offered
		// corner.
		OverlayPosition curPos = plugin.getHelperValue("blastFurnacePosition", OverlayPosition.class, OverlayPosition.TOP_LEFT);
		for (int i = 0; i < BF_POSITIONS.length; i++)
		{
			OverlayPosition p = BF_POSITIONS[i];
			position.add(radio(BF_POSITION_LABELS[i], p == curPos, () -> plugin.setHelperOption("blastFurnacePosition", p)));
		}
		menu.add(position);

		menu.addSeparator();
		JMenu size = new JMenu("Label text size");
		TimerTextSize curSize = plugin.getHelperValue("blastFurnaceTextSize", TimerTextSize.class, TimerTextSize.SMALL);
		for (TimerTextSize s : TimerTextSize.values())
		{
			size.add(radio(s.toString(), s == curSize, () -> plugin.setHelperOption("blastFurnaceTextSize", s)));
		}
		menu.add(size);
		menu.add(colorItem("Color...", "blastFurnaceColor", "Blast Furnace highlight color", BlastFurnaceOverlay.DEFAULT_MARK_COLOR));
		menu.add(colorItem("Ready color...", "blastFurnaceReadyColor", "Blast Furnace ready color", BlastFurnaceOverlay.DEFAULT_READY_COLOR));

		menu.addSeparator();
		JMenuItem reset = new JMenuItem("Reset appearance");
		reset.addActionListener(e ->
		{
			// Sends null for every key this menu writes, including the highlight and panel
			// toggles, not just the appearance options.
			for (String key : new String[]{"blastFurnaceMarkBelt", "blastFurnaceMarkDispenser", "blastFurnaceMarkBank", "blastFurnaceMarkBankItems", "blastFurnaceMarkItems", "blastFurnaceStamina", "blastFurnaceLabels", "blastFurnacePanel", "blastFurnaceShowCoal", "blastFurnaceShowFurnaceBars", "blastFurnaceShowCoffer", "blastFurnaceShowCofferTime", "blastFurnaceShowBankBars", "blastFurnaceBankLines", "blastFurnacePosition", "blastFurnaceTextSize", "blastFurnaceColor", "blastFurnaceReadyColor"})
			{
				plugin.setHelperOption(key, null);
			}
		});
		menu.add(reset);
		return menu;
	}

	/**
	 * Clear delays in seconds, paired by index with the labels. The entry for 60 is labeled as the
	 * default and matches the fallback read below.
	 */
	private static final int[] CHAT_CLEAR_TIMES = {0, 30, 60, 120, 300};
	private static final String[] CHAT_CLEAR_TIME_LABELS = {"Off (0s)", "30 seconds", "1 minute (default)", "2 minutes", "5 minutes"};

	/**
	 * Builds the chat menu: an auto-clear toggle and delay, a submenu of message types, four
	 * feature toggles, two colors, an immediate clear action and a reset.
	 */
	private JPopupMenu chatMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		boolean autoClear = plugin.getHelperValue("chatAutoClear", Boolean.class, true);
		JCheckBoxMenuItem autoClearItem = new JCheckBoxMenuItem("Auto-clear messages", autoClear);
		autoClearItem.addActionListener(e -> plugin.setHelperOption("chatAutoClear", !autoClear));
		menu.add(autoClearItem);

		JMenu clearTimeMenu = new JMenu("Auto-clear delay");
		int currentTime = plugin.getHelperValue("chatAutoClearTime", Integer.class, 60);
		for (int i = 0; i < CHAT_CLEAR_TIMES.length; i++)
		{
			int time = CHAT_CLEAR_TIMES[i];
			clearTimeMenu.add(radio(CHAT_CLEAR_TIME_LABELS[i], time == currentTime, () -> plugin.setHelperOption("chatAutoClearTime", time)));
		}
		menu.add(clearTimeMenu);

		JMenu typesMenu = new JMenu("Message types to clear");
		for (String[] opt : new String[][]{
			{"chatClearGame", "Game and system messages", "true"},
			{"chatClearPublic", "Public chat", "true"},
			{"chatClearPrivate", "Private messages (PMs)", "false"},
			{"chatClearClan", "Clan and friends chat", "false"}
		})
		{
			// Defaults are kept as strings so each row stays a String array, then parsed here:
			// "true" gives true and "false" gives false. So game and public messages default to
			// on, and private and clan messages default to off.
			boolean def = Boolean.parseBoolean(opt[2]);
			boolean on = plugin.getHelperValue(opt[0], Boolean.class, def);
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(opt[1], on);
			item.addActionListener(e -> plugin.setHelperOption(opt[0], !on));
			typesMenu.add(item);
		}
		menu.add(typesMenu);

		menu.addSeparator();
		for (String[] opt : new String[][]{
			{"chatCollapseDuplicates", "Collapse duplicates (x2, x3...)"},
			{"chatFilterSpam", "Filter spam and game noise"},
			{"chatHighlightName", "Highlight your name"},
			{"chatCopyToClipboard", "Enable right-click copying"}
		})
		{
			// All four feature toggles fall back to true and write the negation of the build-time
			// value.
			boolean on = plugin.getHelperValue(opt[0], Boolean.class, true);
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(opt[1], on);
			item.addActionListener(e -> plugin.setHelperOption(opt[0], !on));
			menu.add(item);
		}
		menu.add(colorItem("Highlight color...", "chatHighlightColor", "Chat highlight color", new Color(0xFFD700)));
		menu.add(colorItem("Clan message color...", "chatClanMessageColor", "Clan message color", new Color(0x66FFFF)));

		menu.addSeparator();
		JMenuItem clearNow = new JMenuItem("Clear chat now");
		clearNow.addActionListener(e ->
		{
			// Does nothing when the plugin has no chat helper. Otherwise it clears the chat right
			// away without changing any stored option.
			if (plugin.getChatHelper() != null)
			{
				plugin.getChatHelper().clearAllChat();
			}
		});
		menu.add(clearNow);

		JMenuItem reset = new JMenuItem("Reset settings");
		reset.addActionListener(e ->
		{
			// The reset list covers all twelve options this menu writes, including both colors.
			for (String key : new String[]{"chatAutoClear", "chatAutoClearTime", "chatClearGame", "chatClearPublic", "chatClearPrivate", "chatClearClan", "chatCollapseDuplicates", "chatFilterSpam", "chatHighlightName", "chatHighlightColor", "chatClanMessageColor", "chatCopyToClipboard"})
			{
				plugin.setHelperOption(key, null);
			}
		});
		menu.add(reset);
		return menu;
	}

	/**
	 * Builds the gemstone crab menu: a threshold entry, three notification toggles, flash timing,
	 * sound choice and volume, a test action and a reset.
	 */
	private JPopupMenu gemstoneCrabMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		String thresholds = plugin.getHelperValue("gemstoneCrabThresholds", String.class, "5,1");
		// The comma-separated thresholds are shown as percentages: the fallback "5,1" becomes "HP
		// thresholds: 5%, 1%".
		JMenuItem thresholdItem = new JMenuItem("HP thresholds: " + thresholds.replace(",", "%, ") + "%");
		// No listener is attached here. The fixed action command identifies this entry.
		thresholdItem.setActionCommand("helper-thresholds");
		menu.add(thresholdItem);

		menu.addSeparator();
		menu.add(toggle("gemstoneCrabDesktopNotification", "Desktop notification"));
		menu.add(toggle("gemstoneCrabInGameNotification", "In-game screen flash"));
		menu.add(toggle("gemstoneCrabSound", "Play sound"));

		JMenu blinkDuration = new JMenu("Flash duration");
		int currentDuration = plugin.getHelperValue("gemstoneCrabFlashDurationMs", Integer.class, 1500);
		int[] durations = {750, 1000, 1500, 2000, 3000, 5000};
		ButtonGroup durationGroup = new ButtonGroup();
		for (int duration : durations)
		{
			// Whole seconds print without a decimal, so 2000 gives "2 seconds". Other values
			// divide by 1000.0, so 1500 gives "1.5 seconds" and 750 gives "0.75 seconds".
			String label = duration % 1000 == 0 ? (duration / 1000) + " seconds" : (duration / 1000.0) + " seconds";
			JRadioButtonMenuItem option = radio(label, duration == currentDuration, () -> plugin.setHelperOption("gemstoneCrabFlashDurationMs", duration));
			durationGroup.add(option);
			blinkDuration.add(option);
		}
		menu.add(blinkDuration);

		JMenu blinkInterval = new JMenu("Blink speed");
		// The fallback of 250 ms is one of the offered intervals.
		int currentInterval = plugin.getHelperValue("gemstoneCrabBlinkIntervalMs", Integer.class, 250);
		int[] intervals = {100, 150, 250, 400, 600};
		ButtonGroup intervalGroup = new ButtonGroup();
		for (int interval : intervals)
		{
			JRadioButtonMenuItem option = radio(interval + " ms", interval == currentInterval, () -> plugin.setHelperOption("gemstoneCrabBlinkIntervalMs", interval));
			intervalGroup.add(option);
			blinkInterval.add(option);
		}
		menu.add(blinkInterval);

		JMenu soundChoice = new JMenu("Sound effect");
		int currentSoundId = plugin.getHelperValue("gemstoneCrabSoundId", Integer.class, 3925);
		// Sound IDs are paired by index with soundLabels, and the fallback is the first ID. Both
		// arrays must keep the same length.
		int[] soundIds = {3925, 2266, 3924, 3813};
		String[] soundLabels = {"GE ding", "Soft boop", "Coin tinkle", "Bell"};
		ButtonGroup soundGroup = new ButtonGroup();
		for (int i = 0; i < soundIds.length; i++)
		{
			int id = soundIds[i];
			JRadioButtonMenuItem option = radio(soundLabels[i], id == currentSoundId, () -> plugin.setHelperOption("gemstoneCrabSoundId", id));
			soundGroup.add(option); soundChoice.add(option);
		}
		menu.add(soundChoice);

		JMenu volume = new JMenu("Sound volume");
		int currentVolume = plugin.getHelperValue("gemstoneCrabSoundVolume", Integer.class, 64);
		// Volumes are paired by index with volumeLabels. The fallback of 64 selects Normal.
		int[] volumes = {32, 64, 96, 127};
		String[] volumeLabels = {"Quiet", "Normal", "Loud", "Full"};
		ButtonGroup volumeGroup = new ButtonGroup();
		for (int i = 0; i < volumes.length; i++)
		{
			int v = volumes[i];
			JRadioButtonMenuItem option = radio(volumeLabels[i], v == currentVolume, () -> plugin.setHelperOption("gemstoneCrabSoundVolume", v));
			volumeGroup.add(option); volume.add(option);
		}
		menu.add(volume);

		JMenuItem test = new JMenuItem("Test sound");
		// Calls the plugin to play the current choice. Nothing is stored.
		test.addActionListener(e -> plugin.previewGemstoneCrabSound());
		menu.add(test);

		menu.addSeparator();
		JMenuItem reset = new JMenuItem("Reset options");
		reset.addActionListener(e ->
		{
			// Sends null for all eight options shown, including the thresholds string behind the
			// command-only entry.
			for (String key : new String[]{"gemstoneCrabThresholds", "gemstoneCrabDesktopNotification", "gemstoneCrabInGameNotification", "gemstoneCrabSound", "gemstoneCrabSoundId", "gemstoneCrabSoundVolume", "gemstoneCrabFlashDurationMs", "gemstoneCrabBlinkIntervalMs"})
			{
				plugin.setHelperOption(key, null);
			}
		});
		menu.add(reset);
		return menu;
	}

	/**
	 * Builds the idle notifier menu. It mirrors the gemstone crab layout for flash timing, sound
	 * and volume, and adds minimum action, idle delay and repeat settings through secondsMenu.
	 */
	private JPopupMenu idleNotifierMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		// Both of these submenus fall back to 5, which selects their "5 seconds" entry.
		menu.add(secondsMenu("Minimum action", "idleNotifierMinActionSeconds", 5, new int[]{5, 10, 15, 30, 60, 120}));
		menu.add(secondsMenu("Idle delay", "idleNotifierIdleSeconds", 5, new int[]{1, 2, 3, 5, 10, 15, 30, 60}));

		JMenu blinkDuration = new JMenu("Blink duration");
		int currentDuration = plugin.getHelperValue("idleNotifierFlashDurationMs", Integer.class, 1500);
		int[] durations = {750, 1000, 1500, 2000, 3000, 5000};
		ButtonGroup durationGroup = new ButtonGroup();
		for (int duration : durations)
		{
			String label = duration % 1000 == 0 ? (duration / 1000) + " seconds" : (duration / 1000.0) + " seconds";
			JRadioButtonMenuItem option = radio(label, duration == currentDuration, () -> plugin.setHelperOption("idleNotifierFlashDurationMs", duration));
			durationGroup.add(option); blinkDuration.add(option);
		}
		menu.add(blinkDuration);

		JMenu blinkInterval = new JMenu("Blink speed");
		int currentInterval = plugin.getHelperValue("idleNotifierBlinkIntervalMs", Integer.class, 250);
		int[] intervals = {100, 150, 250, 400, 600};
		ButtonGroup intervalGroup = new ButtonGroup();
		for (int interval : intervals)
		{
			JRadioButtonMenuItem option = radio(interval + " ms", interval == currentInterval, () -> plugin.setHelperOption("idleNotifierBlinkIntervalMs", interval));
			intervalGroup.add(option); blinkInterval.add(option);
		}
		menu.add(blinkInterval);

		menu.addSeparator();
		boolean soundOn = plugin.getHelperValue("idleNotifierSound", Boolean.class, true);
		JCheckBoxMenuItem sound = new JCheckBoxMenuItem("Play sound", soundOn);
		// The sound and repeat check boxes write isSelected(), so repeated clicks on one menu
		// alternate.
		sound.addActionListener(e -> plugin.setHelperOption("idleNotifierSound", sound.isSelected()));
		menu.add(sound);
		boolean repeatOn = plugin.getHelperValue("idleNotifierRepeat", Boolean.class, false);
		JCheckBoxMenuItem repeat = new JCheckBoxMenuItem("Repeat while idle", repeatOn);
		repeat.addActionListener(e -> plugin.setHelperOption("idleNotifierRepeat", repeat.isSelected()));
		menu.add(repeat);
		menu.add(secondsMenu("Repeat every", "idleNotifierRepeatIntervalSeconds", 5, new int[]{1, 2, 3, 5, 10, 15, 30, 60}));
		// "Repeat every" falls back to 5 and "Repeat for" falls back to 15; both values appear in
		// their lists.
		menu.add(secondsMenu("Repeat for", "idleNotifierRepeatDurationSeconds", 15, new int[]{5, 10, 15, 30, 60, 120, 300}));

		JMenu soundChoice = new JMenu("Sound effect");
		int currentSound = plugin.getHelperValue("idleNotifierSoundId", Integer.class, 3925);
		// Same sound IDs and labels as the gemstone crab menu, paired by index.
		int[] sounds = {3925, 2266, 3924, 3813}; String[] labels = {"GE ding", "Soft boop", "Coin tinkle", "Bell"};
		ButtonGroup soundGroup = new ButtonGroup();
		for (int i = 0; i < sounds.length; i++)
		{
			int id = sounds[i];
			JRadioButtonMenuItem option = radio(labels[i], id == currentSound, () -> plugin.setHelperOption("idleNotifierSoundId", id));
			soundGroup.add(option); soundChoice.add(option);
		}
		menu.add(soundChoice);
		JMenu volume = new JMenu("Sound volume");
		int currentVolume = plugin.getHelperValue("idleNotifierSoundVolume", Integer.class, 64);
		int[] volumes = {32, 64, 96, 127}; String[] volumeLabels = {"Quiet", "Normal", "Loud", "Full"};
		ButtonGroup volumeGroup = new ButtonGroup();
		for (int i = 0; i < volumes.length; i++)
		{
			int v = volumes[i];
			JRadioButtonMenuItem option = radio(volumeLabels[i], v == currentVolume, () -> plugin.setHelperOption("idleNotifierSoundVolume", v));
			volumeGroup.add(option); volume.add(option);
		}
		menu.add(volume);
		JMenuItem test = new JMenuItem("Test sound");
		test.addActionListener(e -> plugin.previewIdleNotifierSound());
		menu.add(test);

		menu.addSeparator();
		JMenuItem reset = new JMenuItem("Reset options");
		reset.addActionListener(e ->
		{
			// Sends null for all ten options this menu writes.
			for (String key : new String[]{"idleNotifierMinActionSeconds", "idleNotifierIdleSeconds", "idleNotifierFlashDurationMs", "idleNotifierBlinkIntervalMs", "idleNotifierSound", "idleNotifierSoundId", "idleNotifierSoundVolume", "idleNotifierRepeat", "idleNotifierRepeatIntervalSeconds", "idleNotifierRepeatDurationSeconds"}) plugin.setHelperOption(key, null);
		});
		menu.add(reset);
		return menu;
	}

	/**
	 * Builds a grouped radio list of second counts for one int option. Only the value 1 gets the
	 * singular label, so the values {1, 2} give "1 second" and "2 seconds".
	 */
	private JMenu secondsMenu(String label, String key, int def, int[] values)
	{
		JMenu menu = new JMenu(label);
		int current = plugin.getHelperValue(key, Integer.class, def); ButtonGroup group = new ButtonGroup();
		for (int value : values)
		{
			JRadioButtonMenuItem option = radio(value + (value == 1 ? " second" : " seconds"), value == current, () -> plugin.setHelperOption(key, value));
			group.add(option); menu.add(option);
		}
		return menu;
	}

	/**
	 * The submenu label includes the current value, for example "Astral missing threshold (15)"
	 * with the fallback. A stored value outside the fixed list still shows in the label, but no
	 * entry is selected.
	 */
	private JMenu missingRuneThresholdMenu(String label, String key, int def)
	{
		int[] values = {1, 5, 10, 15, 20, 25, 50, 100, 150, 200, 250};
		int current = plugin.getHelperValue(key, Integer.class, def);
		JMenu menu = new JMenu(label + " (" + current + ")");
		ButtonGroup group = new ButtonGroup();
		for (int value : values)
		{
			JRadioButtonMenuItem option = radio(value + " runes", value == current, () -> plugin.setHelperOption(key, value));
			group.add(option);
			menu.add(option);
		}
		return menu;
	}

	/**
	 * Builds a check box whose fallback is true. It writes the negation of the value read here,
	 * not the item's live state, so each click on the same menu instance writes the same value.
	 */
	private JCheckBoxMenuItem toggle(String key, String label)
	{
		boolean on = plugin.getHelperValue(key, Boolean.class, true);
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(label, on);
		item.addActionListener(e -> plugin.setHelperOption(key, !on));
		return item;
	}

	/**
	 * Builds an entry that has no listener, only an action command and a tooltip. For example,
	 * with READY (0x66FF66), the tree ready color entry gets
	 * "helper-color:treeCooldownReadyColor:102,255,102". Only red, green and blue are encoded, so
	 * the default's alpha is not carried.
	 */
	private JMenuItem colorItem(String label, String key, String title, Color def)
	{
		JMenuItem item = new JMenuItem(label);
		// Command carries the option key and the default color as "r,g,b" for the color picker handler
		item.setActionCommand("helper-color:" + key + ":" + def.getRed() + "," + def.getGreen() + "," + def.getBlue());
		// The title is used only as the tooltip; the menu shows the shorter label.
		item.setToolTipText(title);
		return item;
	}
}
