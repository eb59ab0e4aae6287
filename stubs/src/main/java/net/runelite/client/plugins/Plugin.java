/* Stand-in of RuneLite's Plugin: a Guice module whose child injector binds the plugin to itself. */
package net.runelite.client.plugins;

import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Module;

public abstract class Plugin implements Module
{
	Injector injector;

	@Override
	@SuppressWarnings("unchecked")
	public void configure(Binder binder)
	{
		binder.bind((Class<Plugin>) getClass()).toInstance(this);
	}

	public Injector getInjector()
	{
		return injector;
	}

	protected void startUp() throws Exception
	{
	}

	protected void shutDown() throws Exception
	{
	}
}
