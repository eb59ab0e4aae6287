/* Stand-in of RuneLite's Client API: only the members Essentials+ calls. The stand-in game implements it (net.runelite.standin.StandInClient). */
package net.runelite.api;

import java.util.Map;
import net.runelite.api.hooks.DrawCallbacks;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;

public interface Client
{
	GameState getGameState();

	int getWorld();

	World[] getWorldList();

	void hopToWorld(World world);

	int getTotalLevel();

	Widget getWidget(WidgetInfo info);

	Widget getWidget(int componentId);

	int getCanvasWidth();

	int getCanvasHeight();

	ObjectComposition getObjectDefinition(int objectId);

	boolean isClientThread();

	DrawCallbacks getDrawCallbacks();

	void setDrawCallbacks(DrawCallbacks drawCallbacks);

	Player getLocalPlayer();

	int getPlane();

	WorldView getWorldView(int id);

	int getViewportXOffset();

	int getViewportYOffset();

	int getViewportWidth();

	int getViewportHeight();

	double getCameraFpX();

	double getCameraFpY();

	double getCameraFpZ();

	double getCameraFpPitch();

	double getCameraFpYaw();

	int getScale();

	int getExpandedMapLoading();

	MessageNode addChatMessage(ChatMessageType type, String name, String message, String sender);

	Map<Integer, ChatLineBuffer> getChatLineMap();

	void refreshChat();

	void playSoundEffect(int soundId, int volume);
}
