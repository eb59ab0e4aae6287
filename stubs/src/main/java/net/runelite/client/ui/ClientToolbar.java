/* Stand-in of RuneLite's ClientToolbar: the navigation buttons the window shows beside the game view. */
package net.runelite.client.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientToolbar
{
	private final List<NavigationButton> buttons = new CopyOnWriteArrayList<>();
	private volatile Runnable onChange = () -> { };

	public void addNavigation(NavigationButton button)
	{
		buttons.add(button);
		onChange.run();
	}

	public void removeNavigation(NavigationButton button)
	{
		buttons.remove(button);
		onChange.run();
	}

	public List<NavigationButton> getButtons()
	{
		return List.copyOf(buttons);
	}

	public void setOnChange(Runnable onChange)
	{
		this.onChange = onChange;
	}
}
