/* Stand-in of RuneLite's MouseListener: each method may consume the event. */
package net.runelite.client.input;

import java.awt.event.MouseEvent;

public interface MouseListener
{
	MouseEvent mouseClicked(MouseEvent mouseEvent);

	MouseEvent mousePressed(MouseEvent mouseEvent);

	MouseEvent mouseReleased(MouseEvent mouseEvent);

	MouseEvent mouseEntered(MouseEvent mouseEvent);

	MouseEvent mouseExited(MouseEvent mouseEvent);

	MouseEvent mouseDragged(MouseEvent mouseEvent);

	MouseEvent mouseMoved(MouseEvent mouseEvent);
}
