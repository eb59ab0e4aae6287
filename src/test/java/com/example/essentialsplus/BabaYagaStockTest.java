/*
 * Drives the plugin through TestHost commands and game ticks, then checks chat text, the client's
 * world after hops, the tracker's competitor streak and the rendered stock HTML. The cases cover
 * competitor detection with auto-hop, stock kept across a restart, window link clicks, and
 * skill-total worlds the player cannot enter.
 */
package com.example.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.essentialsplus.helpers.BabaYagaStockTracker;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.event.HyperlinkEvent;

import net.runelite.api.MessageNode;
import org.junit.jupiter.api.Test;

class BabaYagaStockTest
{
	/**
	 * Joins the text of every message in every chat buffer with newlines, so assertions can search
	 * all chat at once.
	 */
	private static String chat(TestHost host)
	{
		return host.client.getChatLineMap().values().stream()
			.flatMap(buffer -> Arrays.stream(buffer.getLines()))
			.map(MessageNode::getValue)
			.collect(Collectors.joining("\n"));
	}

	/**
	 * Sends an ACTIVATED hyperlink event with the link as its description and a null URL, then
	 * flushes the queued work.
	 */
	private static void click(TestHost host, String link) throws Exception
	{
		host.plugin.onStockWindowLink(new HyperlinkEvent(host, HyperlinkEvent.EventType.ACTIVATED, null, link));
		TestHost.flush();
	}

	@Test
	void shortShopMarksTheNextWorldsAndAutoHopsToTheTarget() throws Exception
	{
		TestHost host = TestHost.fresh();
		host.commands("set babaYagaAutoHopCompetitor true", "login 301");
		host.tick().commands("shop 250 250", "hop 302");
		// After full stock on 301, the lower count on 302 flags a competitor; the message names
		// one skipped world and target 304, and auto-hop moves the client there.
		host.tick().commands("shop 180 250");

		assertTrue(chat(host).contains("competitor on world 302 (250 soul, 180 astral left). Streak 1, skipping 1 worlds, target world 304"),
			chat(host));
		assertEquals(304, host.client.getWorld());
		BabaYagaStockTracker tracker = host.get(BabaYagaStockTracker.class);
		assertEquals(1, tracker.getCompetitorStreak());

		// Full stock on the target world resets the streak from 1 to 0 and posts the reset
		// message.
		host.tick().commands("shop 250 250");
		assertTrue(chat(host).contains("world 304 is stocked; competitor streak of 1 reset"));
		assertEquals(0, tracker.getCompetitorStreak());
		host.stop();
	}

	@Test
	void stockOutlivesARestartAndTheWindowLinksHop() throws Exception
	{
		TestHost host = TestHost.fresh();
		host.commands("login 301");
		host.tick().commands("shop 240 245");
		// Stopping saves the history, so the restarted plugin renders world 301's counts as hop
		// links.
		host.stop();

		host = TestHost.restart();
		host.commands("login 302");
		String html = host.get(BabaYagaStockTracker.class).renderWindowHtml(System.currentTimeMillis());
		assertTrue(html.contains("<a href=\"essentialsplus-hop:301\"><font color=\"#FFB84D\">245</font></a></td><td>"
			+ "<a href=\"essentialsplus-hop:301\"><font color=\"#FFB84D\">240</font>"), html);

		click(host, "essentialsplus-hop:301");
		assertEquals(301, host.client.getWorld());
		click(host, "essentialsplus-hop:skip-5");
		assertEquals(309, host.client.getWorld());
		host.stop();
	}

	@Test
	void worldsAboveTheTotalLevelAreRedAndNeverHoppedTo() throws Exception
	{
		TestHost host = TestHost.fresh();
		host.commands("level 2277", "login 353");
		click(host, "essentialsplus-hop:skip-1");
		// Skipping one world passes over 361 and hops to the next, wrapping round.
		assertEquals(301, host.client.getWorld());

		host.commands("level 1500", "hop 353");
		click(host, "essentialsplus-hop:skip-1");
		assertEquals(302, host.client.getWorld());
		String html = host.get(BabaYagaStockTracker.class).renderWindowHtml(System.currentTimeMillis());
		// With total level 1500, world 361 is one the player cannot enter, and the HTML renders
		// its number in red.
		assertTrue(html.contains("<font color=\"#FF5555\"><nobr>361</nobr>"), html);
		host.stop();
	}
}
