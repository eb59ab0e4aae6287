/* Stand-in of RuneLite's OverlayManager: the overlays, in layer then priority order, that the game view paints. */
package net.runelite.client.ui.overlay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class OverlayManager
{
	private final List<Overlay> overlays = new ArrayList<>();

	public synchronized boolean add(Overlay overlay)
	{
		overlays.add(overlay);
		overlays.sort(Comparator.comparing(Overlay::getLayer).thenComparing(Overlay::getPriority));
		return true;
	}

	public synchronized boolean remove(Overlay overlay)
	{
		return overlays.remove(overlay);
	}

	public synchronized List<Overlay> getOverlays()
	{
		return new ArrayList<>(overlays);
	}
}
