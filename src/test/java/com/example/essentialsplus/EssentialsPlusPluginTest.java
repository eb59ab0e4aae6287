/*
 * Checks that helper options written through the plugin are what the config interface reads and
 * that they survive a restart. It also checks that startup adds both overlays and the toolbar
 * button and that stopping removes them.
 */
package com.example.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.overlay.OverlayManager;
import org.junit.jupiter.api.Test;

class EssentialsPlusPluginTest
{
	@Test
	void helperOptionsAreWhatTheConfigReadsAndOutliveARestart() throws Exception
	{
		TestHost host = TestHost.fresh();
		// Written through the plugin's generic setter, read back through the typed config method.
		host.plugin.setHelperOption("knownTileLoadRadius", 512);
		assertEquals(512, host.config().knownTileLoadRadius());
		host.commands("set babaYagaTrackAstral false");
		host.stop();

		host = TestHost.restart();
		assertFalse(host.config().babaYagaTrackAstral());
		assertEquals(512, host.plugin.getHelperValue("knownTileLoadRadius", Integer.class, 1024));
		// Null unsets each option, so the config returns to its defaults: true and 1024.
		host.plugin.setHelperOption("babaYagaTrackAstral", null);
		host.plugin.setHelperOption("knownTileLoadRadius", null);
		assertTrue(host.config().babaYagaTrackAstral());
		assertEquals(1024, host.config().knownTileLoadRadius());
		host.stop();
	}

	@Test
	void startRegistersEveryPartAndShutDownUndoesIt() throws Exception
	{
		TestHost host = TestHost.fresh();
		OverlayManager overlays = host.runeLite.getInjector().getInstance(OverlayManager.class);
		ClientToolbar toolbar = host.runeLite.getInjector().getInstance(ClientToolbar.class);
		// The two overlays are the known-tile overlay and the orb overlay that startUp adds.
		assertEquals(2, overlays.getOverlays().size());
		assertEquals("Essentials+", toolbar.getButtons().get(0).getTooltip());
		host.stop();
		assertTrue(overlays.getOverlays().isEmpty());
		assertTrue(toolbar.getButtons().isEmpty());
		// Stopping the plugin also stops the known-tile memory.
		assertFalse(host.get(com.example.essentialsplus.helpers.KnownTileMemory.class).isActive());
	}
}
