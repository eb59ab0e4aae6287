/* Stand-in of RuneLite's EventBus: calls each registered @Subscribe method whose parameter is the event's type. */
package net.runelite.client.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus
{
	private final Map<Object, List<Method>> subscribers = new ConcurrentHashMap<>();

	public void register(Object object)
	{
		List<Method> methods = new ArrayList<>();
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
		{
			for (Method method : type.getDeclaredMethods())
			{
				if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1)
				{
					method.setAccessible(true);
					methods.add(method);
				}
			}
		}
		subscribers.put(object, new CopyOnWriteArrayList<>(methods));
	}

	public void unregister(Object object)
	{
		subscribers.remove(object);
	}

	public void post(Object event)
	{
		for (Map.Entry<Object, List<Method>> subscriber : subscribers.entrySet())
		{
			for (Method method : subscriber.getValue())
			{
				if (method.getParameterTypes()[0].isInstance(event))
				{
					try
					{
						method.invoke(subscriber.getKey(), event);
					}
					catch (IllegalAccessException | InvocationTargetException ex)
					{
						// A failing subscriber stops the post and throws here. RuneLite's EventBus
						// logs the exception and goes on to the remaining subscribers.
						throw new IllegalStateException("Subscriber " + method + " failed", ex.getCause() != null ? ex.getCause() : ex);
					}
				}
			}
		}
	}
}
