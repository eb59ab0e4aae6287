/*
 * Clears saved item charges from the config store: resetAllTracked unsets every key in group
 * essentialsplus starting with itemCharges., and resetCoalBag unsets only the coal bag's key.
 */
package com.example.essentialsplus.helpers;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.config.ConfigManager;

/** Saved item charges: config entries of group essentialsplus under keys itemCharges.*. */
@Singleton
public class ItemCharges
{
	private static final String GROUP = "essentialsplus";
	private static final String PREFIX = "itemCharges.";

	private final ConfigManager configManager;

	@Inject
	public ItemCharges(ConfigManager configManager)
	{
		this.configManager = configManager;
	}

	public void resetAllTracked()
	{
		for (String key : configManager.getConfigurationKeys(GROUP + "." + PREFIX))
		{
			// Listed keys carry the group name and a dot in front, which substring strips before
			// unsetting.
			configManager.unsetConfiguration(GROUP, key.substring(GROUP.length() + 1));
		}
	}

	public void resetCoalBag()
	{
		configManager.unsetConfiguration(GROUP, PREFIX + "coalBag");
	}
}
