// Stand-in for the game client's API: the client is the host that loads the plug-in and is not rebuilt.
package net.runelite.client.config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.inject.Singleton;

@Singleton
public class ConfigManager
{
	/**
	 * Answers each item from the system property "group.keyName" when it is set, else from the
	 * interface's default.
	 */
	public <T extends Config> T getConfig(Class<T> type)
	{
		String group = type.getAnnotation(ConfigGroup.class).value();
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
		{
			String value = System.getProperty(group + "." + method.getAnnotation(ConfigItem.class).keyName());
			if (value == null)
			{
				return InvocationHandler.invokeDefault(proxy, method, args);
			}
			// RuneLite reads saved settings and converts every return type; here non-booleans stay
			// strings.
			return method.getReturnType() == boolean.class ? Boolean.valueOf(value) : value;
		}));
	}
}
