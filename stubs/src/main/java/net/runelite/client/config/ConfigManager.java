/*
 * Stand-in for RuneLite's ConfigManager: a config interface answers the value of <group>.<keyName> in
 * RUNELITE_DIR/settings.properties where that file sets it, else its default.
 */
package net.runelite.client.config;

import com.google.inject.Singleton;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import net.runelite.client.RuneLite;

@Singleton
public class ConfigManager
{
	public <T extends Config> T getConfig(Class<T> configClass)
	{
		// Read once per getConfig call, so later file changes go unseen; RuneLite's config proxy
		// reflects later configuration changes.
		Properties properties = new Properties();
		Path file = RuneLite.RUNELITE_DIR.toPath().resolve("settings.properties");
		if (Files.isRegularFile(file))
		{
			try (Reader reader = Files.newBufferedReader(file))
			{
				properties.load(reader);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}

		String group = configClass.getAnnotation(ConfigGroup.class).value();
		Object config = Proxy.newProxyInstance(configClass.getClassLoader(), new Class<?>[]{configClass},
			(proxy, method, args) ->
			{
				ConfigItem item = method.getAnnotation(ConfigItem.class);
				String value = item == null ? null : properties.getProperty(group + "." + item.keyName());
				if (value == null)
				{
					return MethodHandles.privateLookupIn(configClass, MethodHandles.lookup())
						.unreflectSpecial(method, configClass)
						.bindTo(proxy)
						.invokeWithArguments(args);
				}
				return parse(method, value.trim());
			});
		return configClass.cast(config);
	}

	private static Object parse(Method method, String value)
	{
		Class<?> type = method.getReturnType();
		if (type == boolean.class)
		{
			return Boolean.parseBoolean(value);
		}
		if (type == int.class)
		{
			return Integer.parseInt(value);
		}
		// Other return types get the raw string here; RuneLite also converts enums, colours and
		// more.
		return value;
	}
}
