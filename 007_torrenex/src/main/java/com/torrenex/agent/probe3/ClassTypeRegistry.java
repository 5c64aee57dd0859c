package com.torrenex.agent.probe3;

import com.torrenex.agent.core.AgentControl;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps class names to ids and classifies servlet-related classes. Subclasses decide where class
 * and method registrations are forwarded.
 */
public abstract class ClassTypeRegistry {
   /**
    * Singleton access
    */
   private static DefaultClassTypeRegistry instance = new DefaultClassTypeRegistry();

   public static ClassTypeRegistry getInstance() {
      return instance;
   }

   private static class DefaultClassTypeRegistry extends ClassTypeRegistry {
      @Override
      public void registerMethod(Class clazz, String name, String params, int runnerId) {
         AgentControl.a(clazz, name, params, runnerId);
      }

      @Override
      public void registerClass(Class clazz, int id) {
         AgentControl.a(clazz, clazz.getName(), id);
      }
   }

   protected ClassTypeRegistry() {
      try {
         idsByName = new ConcurrentHashMap<String, Integer>();
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * Look up class id from class name.
    */
   private ConcurrentHashMap<String, Integer> idsByName;

   /**
    * Gets the category id for a particular class.
    * 
    * @return <code>null</code> if the class hasn't been assigned a category
    */
   public Integer getClassId(Class clazz) {
      if (clazz != null) {
         // Lookup is by class name, so same-named classes from different class loaders share one
         // id.
         return idsByName.get(clazz.getName());
      } else {
         return null;
      }
   }

   /**
    * Assigns a class id. A class that already has an id keeps it.
    * 
    * @return <code>true</code> if the id was newly assigned, is non-zero and the class was registered
    */
   public boolean assignClassId(Class clazz, int id) {
      if (clazz == null) {
         return false;
      }

      String name = clazz.getName();
      Integer existingId = idsByName.putIfAbsent(name, id);
      if (existingId != null) {
         return false;
      }

      // An id of zero is stored too, so the class keeps it and later calls return false, but zero
      // is never passed to registerClass.
      idsByName.put(name, id);
      if (id != 0) {
         registerClass(clazz, id);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Abstract registry functions for class / method data.
    */
   public abstract void registerMethod(Class clazz, String name, String params, int runnerId);

   public abstract void registerClass(Class clazz, int id);

   /**
    * Servlet support
    */
   private static final String SERVLET_CLASS = "javax.servlet.http.HttpServlet";

   private static final String JSP_PAGE_CLASS = "javax.servlet.jsp.HttpJspPage";

   private static final String FILTER_CLASS = "javax.servlet.Filter";

   /**
    * Simplified classification based on class hierarchy and name.
    */
   public int getType(Class clazz) {
      return classifyType(clazz, false);
   }

   // 0: unknown, 1: servlet, 2: JSP page, 5: filter
   private static int classifyType(Class clazz, boolean isFilter) {
      // isFilter carries a Filter interface found lower in the hierarchy up to the root. A servlet
      // superclass or JSP interface higher up still wins. For example, a class implementing Filter
      // directly under Object gives 5, but under HttpServlet it gives 1.
      if (clazz == null) {
         return 0;
      }
      // Interfaces always give 0, even ones extending the JSP or Filter interfaces.
      if (clazz.isInterface()) {
         return 0;
      }

      Class[] interfaces = clazz.getInterfaces();
      for (Class iface : interfaces) {
         if (inheritsFrom(iface, JSP_PAGE_CLASS)) {
            return 2;
         }

         if (inheritsFrom(iface, FILTER_CLASS)) {
            isFilter = true;
         }
      }

      Class superclass = clazz.getSuperclass();
      if (superclass == null) {
         return isFilter ? 5 : 0;
      } else {
         // Names are compared, not Class objects, so HttpServlet from any class loader matches at
         // any level of the chain.
         if (superclass.getName().equals(SERVLET_CLASS)) {
            return 1;
         } else {
            return classifyType(superclass, isFilter);
         }
      }
   }

   /**
    * Matches the class itself or any super-interface, searched depth first by name.
    */
   private static boolean inheritsFrom(Class clazz, String name) {
      if (clazz.getName().equals(name)) {
         return true;
      }

      return inheritsFromInterfaces(clazz, name);
   }

   private static boolean inheritsFromInterfaces(Class clazz, String name) {
      for (Class i : clazz.getInterfaces()) {
         if (inheritsFrom(i, name)) {
            return true;
         }
      }
      return false;
   }
}
