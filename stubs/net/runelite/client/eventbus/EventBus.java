// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.client.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

@Singleton
public class EventBus
{
	private final List<Object> subscribers = new CopyOnWriteArrayList<>();
	
	public void register(Object subscriber)
	{
		subscribers.add(subscriber);
	}
	
	public void unregister(Object subscriber)
	{
		subscribers.remove(subscriber);
	}
	
	/**
	 * Calls each registered object's public @Subscribe methods whose one parameter takes the event.
	 */
	public void post(Object event)
	{
		// Unlike RuneLite's EventBus, this finds only public methods and rethrows a subscriber's
		// exception rather than logging it.
		for (Object subscriber : subscribers)
		{
			for (Method method : subscriber.getClass().getMethods())
			{
				if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
					&& method.getParameterTypes()[0].isInstance(event))
				{
					try
					{
						method.invoke(subscriber, event);
					}
					catch (IllegalAccessException | InvocationTargetException e)
					{
						throw new IllegalStateException("Subscriber " + method + " failed", e);
					}
				}
			}
		}
	}
}
