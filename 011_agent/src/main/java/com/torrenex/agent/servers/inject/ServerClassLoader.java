package com.torrenex.agent.servers.inject;

import com.torrenex.agent.callee.ClassLoaderCallee;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Classes in the servers package are defined here first, against the application's loader as
 * parent. Names picked by ClassLoaderCallee go to the agent's own loader; all others use normal
 * parent delegation.
 */
public class ServerClassLoader extends URLClassLoader
{
  public static final String SERVERS_PACKAGE = "com.torrenex.agent.servers";

  private static URL[] sharedUrls;

  public static synchronized void setUrls(URL[] urls)
  {
    sharedUrls = urls;
  }

  public static synchronized ClassLoader create(ClassLoader parent)
  {
    if (sharedUrls == null)
    {
      // Without URLs the parent loader is returned unchanged.
      return parent;
    }
    return new ServerClassLoader(sharedUrls, parent);
  }

  private ServerClassLoader(URL[] urls, ClassLoader parent)
  {
    super(urls, parent);
  }

  @Override
  protected synchronized Class<?> loadClass(String name, boolean resolve)
      throws ClassNotFoundException
  {
    if (name.startsWith(SERVERS_PACKAGE))
    {
      Class<?> cls = findLoadedClass(name);
      if (cls == null)
      {
        cls = findClass(name);
      }
      if (resolve)
      {
        resolveClass(cls);
      }
      return cls;
    }
    else if (ClassLoaderCallee.useSystemClassLoader(name))
    {
      // The agent's own loader: the bootstrap loader (null) when the agent is on the boot class
      // path, else the loader of the agent jar.
      return Class.forName(name, true, ServerClassLoader.class.getClassLoader());
    }
    else
    {
      return super.loadClass(name, resolve);
    }
  }
}
