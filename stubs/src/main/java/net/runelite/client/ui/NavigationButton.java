/* Stand-in of RuneLite's NavigationButton: a side-bar button that shows its panel. */
package net.runelite.client.ui;

import java.awt.image.BufferedImage;

public final class NavigationButton
{
	private final String tooltip;
	private final BufferedImage icon;
	private final PluginPanel panel;

	private NavigationButton(String tooltip, BufferedImage icon, PluginPanel panel)
	{
		this.tooltip = tooltip;
		this.icon = icon;
		this.panel = panel;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public String getTooltip()
	{
		return tooltip;
	}

	public BufferedImage getIcon()
	{
		return icon;
	}

	public PluginPanel getPanel()
	{
		return panel;
	}

	/**
	 * Takes only tooltip, icon and panel; RuneLite's builder also takes priority and an onClick
	 * action, among others.
	 */
	public static final class Builder
	{
		private String tooltip;
		private BufferedImage icon;
		private PluginPanel panel;

		public Builder tooltip(String tooltip)
		{
			this.tooltip = tooltip;
			return this;
		}

		public Builder icon(BufferedImage icon)
		{
			this.icon = icon;
			return this;
		}

		public Builder panel(PluginPanel panel)
		{
			this.panel = panel;
			return this;
		}

		public NavigationButton build()
		{
			return new NavigationButton(tooltip, icon, panel);
		}
	}
}
