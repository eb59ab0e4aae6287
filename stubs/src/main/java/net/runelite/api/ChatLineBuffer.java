/* Stand-in of RuneLite's ChatLineBuffer: the lines of one chat buffer. */
package net.runelite.api;

import java.util.ArrayList;
import java.util.List;

public final class ChatLineBuffer
{
	private final List<MessageNode> lines = new ArrayList<>();

	public void add(MessageNode node)
	{
		lines.add(node);
	}

	public MessageNode[] getLines()
	{
		return lines.toArray(new MessageNode[0]);
	}

	public void removeMessageNode(MessageNode node)
	{
		lines.remove(node);
	}
}
