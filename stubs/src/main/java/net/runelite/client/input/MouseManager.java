/* Stand-in of RuneLite's MouseManager: hands the game view's mouse events to the listeners until one consumes it. */
package net.runelite.client.input;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

public class MouseManager
{
	private final List<MouseListener> listeners = new CopyOnWriteArrayList<>();

	public void registerMouseListener(MouseListener listener)
	{
		listeners.add(listener);
	}

	public void unregisterMouseListener(MouseListener listener)
	{
		listeners.remove(listener);
	}

	/** Returns the event, consumed when a listener took it. */
	public MouseEvent dispatch(MouseEvent event, BiFunction<MouseListener, MouseEvent, MouseEvent> call)
	{
		for (MouseListener listener : listeners)
		{
			event = call.apply(listener, event);
			if (event.isConsumed())
			{
				break;
			}
		}
		return event;
	}
}
