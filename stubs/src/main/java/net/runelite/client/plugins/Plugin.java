/*
 * Stand-in for RuneLite's Plugin: a Guice module (for its @Provides methods) that the client starts and stops.
 */
package net.runelite.client.plugins;

import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Module;

public abstract class Plugin implements Module
{
	Injector injector;

	@Override
	public void configure(Binder binder)
	{
	}

	protected void startUp() throws Exception
	{
	}

	protected void shutDown() throws Exception
	{
	}

	public final Injector getInjector()
	{
		return injector;
	}
}
