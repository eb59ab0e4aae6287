/* Stand-in of RuneLite's Config marker interface. */
package net.runelite.client.config;

public interface Config
{
}
