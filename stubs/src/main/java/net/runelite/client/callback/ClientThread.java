/* Stand-in of RuneLite's ClientThread: the stand-in's client thread is the Swing event thread. */
package net.runelite.client.callback;

import javax.swing.SwingUtilities;

public class ClientThread
{
	public void invokeLater(Runnable runnable)
	{
		SwingUtilities.invokeLater(runnable);
	}
}
