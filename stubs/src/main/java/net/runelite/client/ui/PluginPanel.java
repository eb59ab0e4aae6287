/* Stand-in of RuneLite's PluginPanel: a side panel of the client window. */
package net.runelite.client.ui;

import javax.swing.JPanel;

public abstract class PluginPanel extends JPanel
{
}
