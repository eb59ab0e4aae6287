package com.example.essentialsplus.helpers;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.Client;
import net.runelite.api.MessageNode;
import net.runelite.client.callback.ClientThread;

/** The chat helper's actions that its settings menu offers. */
@Singleton
public class ChatHelper
{
	private final Client client;
	private final ClientThread clientThread;

	@Inject
	public ChatHelper(Client client, ClientThread clientThread)
	{
		this.client = client;
		this.clientThread = clientThread;
	}

	/** Removes every message from the client's chat buffers and refreshes the chat. */
	public void clearAllChat()
	{
		clientThread.invokeLater(() ->
		{
			for (ChatLineBuffer buffer : client.getChatLineMap().values())
			{
				for (MessageNode node : buffer.getLines())
				{
					buffer.removeMessageNode(node);
				}
			}
			client.refreshChat();
		});
	}
}
