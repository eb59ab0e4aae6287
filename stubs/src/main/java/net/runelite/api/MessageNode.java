/* Stand-in of RuneLite's MessageNode: one chat line. */
package net.runelite.api;

public final class MessageNode
{
	private final ChatMessageType type;
	/**
	 * Unchangeable here, unlike RuneLite's setValue.
	 */
	private final String value;

	public MessageNode(ChatMessageType type, String value)
	{
		this.type = type;
		this.value = value;
	}

	public ChatMessageType getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}
}
