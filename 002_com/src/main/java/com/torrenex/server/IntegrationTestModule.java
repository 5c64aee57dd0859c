/*
 * Guice module that sets the named integrationTest flag to true, which makes WebServer install its
 * test control filter.
 */
package com.torrenex.server;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

public class IntegrationTestModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(Boolean.TYPE).annotatedWith(Names.named("integrationTest")).toInstance(true);
	}
  
}
