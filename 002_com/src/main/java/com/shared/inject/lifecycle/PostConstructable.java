package com.shared.inject.lifecycle;

/**
 * A singleton that needs the started database: the server calls postConstruct once after the database has
 * started.
 */
public interface PostConstructable {

	void postConstruct();

}
