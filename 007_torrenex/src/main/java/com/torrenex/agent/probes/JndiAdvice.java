/*
 * Times JNDI naming and directory calls by hooking overloads of javax.naming.Context and
 * javax.naming.directory.DirContext and recording each call as a JndiEntry in one histogram
 * series. A start handler builds the entry name from the call's arguments, "[NAME] " plus the
 * name, with " [FILTER]" and the filter added for search calls, and pushes the entry into
 * queryState. beginOperation, reached directly or through onOperationEnter, clears that frame and
 * ends the entry together with a node at label 0. onOperationError and onEnterError discard the
 * pending entry, so each start must be paired with one of these completion or error calls.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe2.ProbeNode;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.core.probe.state.EntryStack;
import com.torrenex.agent.util.BytecodeHook;

public class JndiAdvice extends AbstractInterceptor {

	/*
	 * Querying for information from naming and directory services is
	 * accomplished by providing a starting context and a name for
	 * some object relative to that context. The starting context
	 * is an instance of javax.naming.Context.
	 */
	private final static String contextClassName = "javax/naming/Context";
	/**
	 * Class names here use slashes, as in bytecode, like the descriptors in the hooks below.
	 */
	private final static String dirContextClassName = "javax/naming/directory/DirContext";
	/**
	 * Position of the name among the arguments passed to a handler; the search hooks also pass the
	 * next position, which holds the filter or attributes.
	 */
	private static final int defaultIndex = 0;

	@Override
	public InterceptionMethod[] openScope() {
		int flags = 8512;
		// Argument index lists: name only for most operations, and name plus one more for search.
		final int[] defaultArgs = new int[] { defaultIndex };
		final int[] defaultArgs2 = new int[] { defaultIndex, defaultIndex + 1 };
		// Each listed Context and DirContext overload is hooked in its Name and its String form;
		// the 38 non-search hooks go to action with index 0 only, so rename records just its first
		// name, and the 8 search hooks go to search with indexes 0 and 1.
		return new InterceptionMethod[] {

				// Naming operations
				new BytecodeHook(contextClassName, "lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;", flags).withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(contextClassName, "lookup", "(Ljava/lang/String;)Ljava/lang/Object;", flags).withMethod("action").withArgs(defaultArgs),

				new BytecodeHook(contextClassName, "lookupLink", "(Ljavax/naming/Name;)Ljava/lang/Object;", flags).withMethod("action").withArgs(
						defaultArgs),
				new BytecodeHook(contextClassName, "lookupLink", "(Ljava/lang/String;)Ljava/lang/Object;", flags).withMethod("action").withArgs(
						defaultArgs),

				new BytecodeHook(contextClassName, "bind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", flags).withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(contextClassName, "bind", "(Ljava/lang/String;Ljava/lang/Object;)V", flags).withMethod("action").withArgs(defaultArgs),

				new BytecodeHook(contextClassName, "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", flags).withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(contextClassName, "rebind", "(Ljava/lang/String;Ljava/lang/Object;)V", flags).withMethod("action").withArgs(defaultArgs),

				new BytecodeHook(contextClassName, "unbind", "(Ljavax/naming/Name;)V", flags).withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(contextClassName, "unbind", "(Ljava/lang/String;)V", flags).withMethod("action").withArgs(defaultArgs),

				new BytecodeHook(contextClassName, "rename", "(Ljavax/naming/Name;Ljavax/naming/Name;)V", flags).withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(contextClassName, "rename", "(Ljava/lang/String;Ljava/lang/String;)V", flags).withMethod("action").withArgs(defaultArgs),

				new BytecodeHook(contextClassName, "list", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", flags).withMethod("action").withArgs(
						defaultArgs),
				new BytecodeHook(contextClassName, "list", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).withMethod("action").withArgs(
						defaultArgs),

				new BytecodeHook(contextClassName, "listBindings", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", flags).withMethod("action")
						.withArgs(defaultArgs),
				new BytecodeHook(contextClassName, "listBindings", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).withMethod("action")
						.withArgs(defaultArgs),

				new BytecodeHook(contextClassName, "destroySubcontext", "(Ljavax/naming/Name;)V", flags).withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(contextClassName, "destroySubcontext", "(Ljava/lang/String;)V", flags).withMethod("action").withArgs(defaultArgs),

				new BytecodeHook(contextClassName, "createSubcontext", "(Ljavax/naming/Name;)Ljavax/naming/Context;", flags).withMethod("action")
						.withArgs(defaultArgs),
				new BytecodeHook(contextClassName, "createSubcontext", "(Ljava/lang/String;)Ljavax/naming/Context;", flags).withMethod("action")
						.withArgs(defaultArgs),

				// Obtaining attributes
				new BytecodeHook(dirContextClassName, "getAttributes", "(Ljavax/naming/Name;)Ljavax/naming/directory/Attributes;", flags)
						.withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(dirContextClassName, "getAttributes", "(Ljava/lang/String;)Ljavax/naming/directory/Attributes;", flags)
						.withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(dirContextClassName, "getAttributes", "(Ljavax/naming/Name;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;",
						flags).withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(dirContextClassName, "getAttributes", "(Ljava/lang/String;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;",
						flags).withMethod("action").withArgs(defaultArgs),

				// Updating attributes
				new BytecodeHook(dirContextClassName, "modifyAttributes", "(Ljavax/naming/Name;ILjavax/naming/directory/Attributes;)V", flags)
						.withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(dirContextClassName, "modifyAttributes", "(Ljava/lang/String;ILjavax/naming/directory/Attributes;)V", flags)
						.withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(dirContextClassName, "modifyAttributes", "(Ljavax/naming/Name;[Ljavax/naming/directory/ModificationItem;)V", flags)
						.withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(dirContextClassName, "modifyAttributes", "(Ljava/lang/String;[Ljavax/naming/directory/ModificationItem;)V", flags)
						.withMethod("action").withArgs(defaultArgs),

				new BytecodeHook(dirContextClassName, "bind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags)
						.withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(dirContextClassName, "bind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags)
						.withMethod("action").withArgs(defaultArgs),

				new BytecodeHook(dirContextClassName, "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags)
						.withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(dirContextClassName, "rebind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags)
						.withMethod("action").withArgs(defaultArgs),

				new BytecodeHook(dirContextClassName, "createSubcontext", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;",
						flags).withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(dirContextClassName, "createSubcontext", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;",
						flags).withMethod("action").withArgs(defaultArgs),

				new BytecodeHook(dirContextClassName, "getSchema", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", flags)
						.withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(dirContextClassName, "getSchema", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", flags)
						.withMethod("action").withArgs(defaultArgs),

				new BytecodeHook(dirContextClassName, "getSchemaClassDefinition", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", flags)
						.withMethod("action").withArgs(defaultArgs),
				new BytecodeHook(dirContextClassName, "getSchemaClassDefinition", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", flags)
						.withMethod("action").withArgs(defaultArgs),

				new BytecodeHook(dirContextClassName, "search",
						"(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags)
						.withMethod("search").withArgs(defaultArgs2),
				new BytecodeHook(dirContextClassName, "search",
						"(Ljava/lang/String;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).withMethod(
						"search").withArgs(defaultArgs2),
				new BytecodeHook(dirContextClassName, "search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;",
						flags).withMethod("search").withArgs(defaultArgs2),
				new BytecodeHook(dirContextClassName, "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;",
						flags).withMethod("search").withArgs(defaultArgs2),
				new BytecodeHook(dirContextClassName, "search",
						"(Ljavax/naming/Name;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags)
						.withMethod("search").withArgs(defaultArgs2),
				new BytecodeHook(dirContextClassName, "search",
						"(Ljava/lang/String;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).withMethod(
						"search").withArgs(defaultArgs2),
				new BytecodeHook(dirContextClassName, "search",
						"(Ljavax/naming/Name;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;",
						flags).withMethod("search").withArgs(defaultArgs2),
				new BytecodeHook(dirContextClassName, "search",
						"(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;",
						flags).withMethod("search").withArgs(defaultArgs2)
		};
	}

	@Override
	public MetricBuilder getConfig() {
		// One chart named JNDI, unlike the JMS probe's two series.
		ChartDescriptor chart = (ChartDescriptor) MetricBuilder.create("JNDI").setExpanded(true).setNormalized(true).setVisible(true);
		// Series 0 matches the label 0 that beginOperation passes to enterAt.
		chart.addHistogram("Queries", new int[] { 0 }, "qu", true);
		chart.setSeriesNames(new String[] { "Query" });
		return chart;
	}

	/**
	 * arg1 holds the operation's name argument; a lookup of "jdbc/ds" is recorded as "[NAME]
	 * jdbc/ds".
	 */
	public void onNameOperation(Class type, Object arg0, Object arg1) {
		// When the engine is inactive nothing is pushed, so the later clear finds no entry and
		// nothing is recorded.
		if (engine.isActive()) {
			pushRecord("[NAME] " + describeName(arg1));
		}
	}

	/**
	 * clear() returns null when no entry was pushed, and then nothing is recorded. Otherwise the
	 * entry is bound and ended, and so is a frame at label 0 below it.
	 */
	public void beginOperation(Class type) {
		BaseEntry entry = queryState.clear();
		if (entry != null) {
			entry.bind(engine);
			engine.endNode((ProbeNode) entry);
			engine.endNode((ProbeNode) engine.enterAt(entry, 0, null));
		}
	}

	public void onOperationError(Throwable error, Class type) {
		// Clears the frame and drops any pending entry unended, so a failed JNDI call adds no
		// query sample.
		queryState.clear();
	}

	/**
	 * arg1 is the search base and arg2 the filter or matching attributes.
	 */
	public void onSearchOperation(Class type, Object arg0, Object arg1, Object arg2) {
		if (engine.isActive()) {
			// No space follows [FILTER]: base "ou=people" with filter "(uid=a)" becomes "[NAME]
			// ou=people [FILTER](uid=a)".
			pushRecord("[NAME] " + describeName(arg1) + " [FILTER]" + describeName(arg2));
		}
	}

	public void onOperationEnter(Class type) {
		// Delegates so that both completion paths end the entry the same way.
		beginOperation(type);
	}

	public void onEnterError(Throwable error, Class type) {
		// Delegates so that both error paths drop the entry the same way.
		onOperationError(error, type);
	}

	/**
	 * Links each start handler to its completion or error handler; only one entry per frame is
	 * held at a time.
	 */
	private EntryStack queryState = new EntryStack();

	private void pushRecord(String address) {
		EntryStack.EntryFrame frame = queryState.get();
		// When enter() returns false no entry is created, so nested calls can be left unrecorded.
		if (frame.enter()) {
			BaseEntry entry = new JndiEntry(engine, address);
			// The exit event fires before the entry is stored in the frame.
			ProbeControl.exitEvent(engine, entry);
			frame.entry = entry;
		}
	}

	/**
	 * Makes the text used in entry names; a null name becomes "<null>" and a toString that throws
	 * becomes "<exception in toString>", so a bad name object cannot make the hooked call fail.
	 */
	private String describeName(Object name) {
		try {
			return name == null ? "<null>" : name.toString();
		} catch (Throwable t) {
			return "<exception in toString>";
		}
	}

	private static class JndiEntry extends BaseEntry {

		public JndiEntry(CalleeProbe transName, String address) {
			super(transName, address);
		}

		// kind id of JNDI entries
		@Override
		public int getProbeId() {
			// Differs from the -2 returned by JMS entries, so the two probe kinds stay apart.
			return -3;
		}
	}
}
