/*
 * Stand-in of RuneLite's ConfigManager: a string store kept in RUNELITE_DIR/settings.properties,
 * with conversion for boolean, int, String, enums, Color and Keybind, and config interface proxies.
 */
package net.runelite.client.config;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConfigManager
{
	private final File file;
	private final Properties properties = new Properties();

	public ConfigManager(File file)
	{
		this.file = file;
		if (file.exists())
		{
			try (Reader reader = Files.newBufferedReader(file.toPath()))
			{
				properties.load(reader);
			}
			catch (IOException ex)
			{
				throw new IllegalStateException("Unable to read " + file, ex);
			}
		}
	}

	public synchronized String getConfiguration(String group, String key)
	{
		return properties.getProperty(group + "." + key);
	}

	@SuppressWarnings("unchecked")
	public <T> T getConfiguration(String group, String key, Type type)
	{
		String value = getConfiguration(group, key);
		// Only a plain Class works as the type here. A parameterized Type fails this cast, while
		// RuneLite's manager accepts such types.
		return value == null ? null : (T) fromString(value, (Class<?>) type);
	}

	public synchronized void setConfiguration(String group, String key, Object value)
	{
		properties.setProperty(group + "." + key, toString(value));
		// The whole file is written on every change. RuneLite's manager keeps pending changes and
		// saves them later.
		save();
	}

	public synchronized void unsetConfiguration(String group, String key)
	{
		if (properties.remove(group + "." + key) != null)
		{
			save();
		}
	}

	/** Keys, as group.key, that start with the prefix. */
	public synchronized List<String> getConfigurationKeys(String prefix)
	{
		List<String> keys = new ArrayList<>();
		for (String name : properties.stringPropertyNames())
		{
			if (name.startsWith(prefix))
			{
				keys.add(name);
			}
		}
		return keys;
	}

	/** A proxy that reads each @ConfigItem key of the group and falls back to the interface's default method. */
	@SuppressWarnings("unchecked")
	public <T extends Config> T getConfig(Class<T> type)
	{
		String group = type.getAnnotation(ConfigGroup.class).value();
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
		{
			ConfigItem item = method.getAnnotation(ConfigItem.class);
			if (item == null)
			{
				throw new UnsupportedOperationException(method.getName());
			}
			Object value = getConfiguration(group, item.keyName(), method.getReturnType());
			if (value != null)
			{
				return value;
			}
			return MethodHandles.privateLookupIn(type, MethodHandles.lookup())
				.unreflectSpecial(method, type).bindTo(proxy).invokeWithArguments();
		});
	}

	private void save()
	{
		try
		{
			Files.createDirectories(file.getParentFile().toPath());
			try (Writer writer = Files.newBufferedWriter(file.toPath()))
			{
				properties.store(writer, "RuneLite stand-in configuration");
			}
		}
		catch (IOException ex)
		{
			throw new IllegalStateException("Unable to write " + file, ex);
		}
	}

	private static String toString(Object value)
	{
		if (value instanceof Color)
		{
			return String.format("#%08X", ((Color) value).getRGB());
		}
		if (value instanceof Keybind)
		{
			return ((Keybind) value).getKeyCode() + ":" + ((Keybind) value).getModifiers();
		}
		if (value instanceof Enum)
		{
			return ((Enum<?>) value).name();
		}
		return String.valueOf(value);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object fromString(String value, Class<?> type)
	{
		if (type == boolean.class || type == Boolean.class)
		{
			return Boolean.parseBoolean(value);
		}
		if (type == int.class || type == Integer.class)
		{
			return Integer.parseInt(value.trim());
		}
		if (type == Color.class)
		{
			return new Color((int) Long.parseLong(value.replace("#", ""), 16), true);
		}
		if (type == Keybind.class)
		{
			String[] parts = value.split(":");
			return new Keybind(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
		}
		if (type.isEnum())
		{
			return Enum.valueOf((Class<? extends Enum>) type, value);
		}
		return value;
	}
}
