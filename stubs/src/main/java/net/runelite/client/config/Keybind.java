/* Stand-in of RuneLite's Keybind: a key code with its modifiers. */
package net.runelite.client.config;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Objects;

public class Keybind
{
	public static final Keybind NOT_SET = new Keybind(KeyEvent.VK_UNDEFINED, 0);
	public static final Keybind ALT = new Keybind(KeyEvent.VK_UNDEFINED, InputEvent.ALT_DOWN_MASK);

	private final int keyCode;
	private final int modifiers;

	public Keybind(int keyCode, int modifiers)
	{
		this.keyCode = keyCode;
		this.modifiers = modifiers;
	}

	public int getKeyCode()
	{
		return keyCode;
	}

	public int getModifiers()
	{
		return modifiers;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Keybind && ((Keybind) other).keyCode == keyCode && ((Keybind) other).modifiers == modifiers;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(keyCode, modifiers);
	}

	@Override
	public String toString()
	{
		if (keyCode == KeyEvent.VK_UNDEFINED && modifiers == 0)
		{
			return "Not set";
		}
		String mod = InputEvent.getModifiersExText(modifiers);
		if (keyCode == KeyEvent.VK_UNDEFINED)
		{
			return mod;
		}
		String key = KeyEvent.getKeyText(keyCode);
		return mod.isEmpty() ? key : mod + "+" + key;
	}
}
