/*
 * Records Hibernate 3 session activity so that queries, loads and flush actions can be charged to
 * call tree nodes. Tracking hooks map entities, collection elements, map entries and extracted
 * keys to the node current at that moment in the session's nodesByObject map. When a flush action
 * is created, createAction resolves its node from that map through the action's owner or key,
 * wraps it in an activated PendingResult and stores it in actionsByObject, where lookupAction
 * finds it again. Query descriptions go into QueryState.pendingResult, and only the first one is
 * kept. The two definition arrays name the Hibernate methods to instrument and the handler name
 * each one maps to.
 */
package com.torrenex.agent.base.hibernate;

import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.NodeData;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.hibernate.InterceptionState.PendingResult;
import com.torrenex.agent.base.hibernate.InterceptionState.QueryState;
import com.torrenex.agent.base.hibernate.InterceptionState.SessionState;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Collects Hibernate 3 session activity and attributes it to call tree nodes.
 */
public class HibernateInterceptor extends InterceptionBase {
  /**
   * Method names matched by the interception definitions below. ENTITY_IS is only a prefix: it is
   * completed as ENTITY_IS + "Persistent" and ENTITY_IS + "Detached".
   */
  protected static final String ADD_TO_BATCH = "addToBatch";
  protected static final String DO_EXECUTE_BATCH = "doExecuteBatch";
  protected static final String ADD_ACTION = "addAction";
  protected static final String ADD_COLLECTION = "addCollection";
  protected static final String ENTITY_IS = "entityIs";
  protected static final String FLUSH_EVERYTHING_TO_EXECUTIONS = "flushEverythingToExecutions";
  protected static final String AUTO_FLUSH_IF_REQUIRED = "autoFlushIfRequired";

  protected static final String LOAD = "load";
  protected static final String FIND = "find";
  protected static final String ITERATE = "iterate";
  protected static final String FILTER = "filter";
  protected static final String CASCADE = "cascade";
  protected static final String ON_FLUSH_ENTITY = "onFlushEntity";

  /**
   * Class names in the JVM's slash-separated internal form, used as the first
   * InterceptionDefinition argument. COLLECTION_PACKAGE keeps its trailing slash, so
   * COLLECTION_PACKAGE + "PersistentSet" gives org/hibernate/collection/PersistentSet.
   */
  protected static final String BATCHING_BATCHER_CLASS = "org/hibernate/jdbc/BatchingBatcher";
  protected static final String ACTION_QUEUE_CLASS = "org/hibernate/engine/ActionQueue";
  protected static final String STATEFUL_PERSISTENCE_CONTEXT_CLASS = "org/hibernate/engine/StatefulPersistenceContext";
  protected static final String COLLECTION_PACKAGE = "org/hibernate/collection/";
  protected static final String QUERY_IMPL_CLASS = "org/hibernate/impl/QueryImpl";
  protected static final String CRITERIA_IMPL_CLASS = "org/hibernate/impl/CriteriaImpl";
  protected static final String SQL_QUERY_IMPL_CLASS = "org/hibernate/impl/SQLQueryImpl";
  protected static final String COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/impl/CollectionFilterImpl";
  protected static final String SESSION_IMPL_CLASS = "org/hibernate/impl/SessionImpl";

  public HibernateInterceptor(InterceptionState contextImpl, boolean accept) {
    super(contextImpl, accept);
  }

  public void beforeFlush() {
    // Only the start of a flush checks isActive. afterFlush calls endFlush unconditionally, so it
    // still runs when beforeFlush skipped beginFlush.
    if (contextImpl.isActive()) {
      accessor.beginFlush();
    }
  }

  public void afterFlush() {
    accessor.endFlush();
  }

  /** Records the pending query description unless one is already set. */
  public void beginAction(int hibernateAction, String entityName) {
    // The first description wins: pendingResult is written only while it is null, and beginAction,
    // trackDescribedEntity, trackCriteria and beginDescribedAction all follow this rule. The last
    // constructor argument is null here, whereas createAction passes the node it resolved.
    if (contextImpl.isActive()) {
      QueryState query = sessionState().query;
      if (query.pendingResult == null) {
        query.pendingResult = new PendingResult(contextImpl, entityName, hibernateAction, null);
      }
    }
  }

  /**
   * This pair, like the find, iterate and scroll pairs, only brackets accessor.beginTiming and
   * endTiming and never checks isActive.
   */
  public void beforeLoad() {
    accessor.beginTiming();
  }

  public void afterLoad() {
    accessor.endTiming();
  }

  /** Associates the object with the current node. */
  public void trackEntity(Object data) {
    // put overwrites any earlier node for the same object, so the entity ends up charged to the
    // node current at its latest tracking call. createAction later reads this mapping.
    if (contextImpl.isActive()) {
      SessionState session = sessionState();
      session.nodesByObject.put(data, accessor.currentNode(session));
    }
  }

  /** Records the entity description as pending query unless one is already set. */
  public void trackDescribedEntity(EntityDescriber describer, Object data) {
    if (contextImpl.isActive()) {
      QueryState query = sessionState().query;
      if (query.pendingResult == null) {
        // The describer is called only when no description is pending, so a second call does no
        // describing at all. The description is stored with action code 4.
        String description = describer.describeEntity(data);
        query.pendingResult = new PendingResult(contextImpl, description, 4, null);
      }
    }
  }

  public void beforeFind() {
    accessor.beginTiming();
  }

  public void afterFind() {
    accessor.endTiming();
  }

  /** Records the criteria description, stripping the "CriteriaImpl(...)" wrapper. */
  public void trackCriteria(EntityDescriber describer, Object criteria) {
    if (contextImpl.isActive()) {
      QueryState query = sessionState().query;
      if (query.pendingResult == null) {
        // criteria must be non-null for toString. If toString lacks the "CriteriaImpl(" wrapper,
        // that raw string is used and describeCriteria is never called.
        String description = criteria.toString();
        if (description != null && description.startsWith("CriteriaImpl(") && description.endsWith(")")) {
          description = describer.describeCriteria(criteria);
          // The wrapper is stripped only if describeCriteria also returns it. For
          // "CriteriaImpl(Order)", which is 19 characters long, substring(13, 18) yields "Order".
          // Any other result, including null, is stored unchanged.
          if (description != null && description.startsWith("CriteriaImpl(") && description.endsWith(")")) {
            description = description.substring("CriteriaImpl(".length(), description.length() - 1);
          }
        }
        query.pendingResult = new PendingResult(contextImpl, description, 2, null);
      }
    }
  }

  public void beforeIterate() {
    accessor.beginTiming();
  }

  public void afterIterate() {
    accessor.endTiming();
  }

  /** Sets the suppression flag checked by trackKeyed. */
  public void suspendFlushing() {
    // The flag is a single boolean, not a counter. After two suspendFlushing calls, one
    // resumeFlushing already clears it. Neither method checks isActive.
    sessionState().flushSuppressor.suppressed = true;
  }

  /** Clears the suppression flag checked by trackKeyed. */
  public void resumeFlushing() {
    sessionState().flushSuppressor.suppressed = false;
  }

  /** Associate save with node data. */
  public void trackSaved(Object data) {
    // Behaves exactly like trackEntity: the latest call for an object replaces its node.
    if (contextImpl.isActive()) {
      SessionState session = sessionState();
      session.nodesByObject.put(data, accessor.currentNode(session));
    }
  }

  /** Associates every element with the current node. */
  public void trackCollection(Collection c) {
    if (contextImpl.isActive()) {
      SessionState session = sessionState();
      // currentNode is read once before the loop, so every element shares one node. An empty
      // collection leaves the map unchanged. A null collection throws NullPointerException in the
      // for-each.
      NodeData accumulator = accessor.currentNode(session);
      Map<Object, NodeData> map = session.nodesByObject;
      for (Object entity : c) {
        map.put(entity, accumulator);
      }
    }
  }

  /** Associates both objects with the current node. */
  public void trackPair(Object first, Object second) {
    if (contextImpl.isActive()) {
      SessionState session = sessionState();
      NodeData accumulator = accessor.currentNode(session);
      Map<Object, NodeData> index = session.nodesByObject;
      // Both objects get the same node. If first and second are the same object, the second put
      // simply replaces the first with an equal value.
      index.put(first, accumulator);
      index.put(second, accumulator);
    }
  }

  /** Associates every key and value with the current node. */
  public void trackMap(Map m) {
    if (contextImpl.isActive()) {
      SessionState session = sessionState();
      NodeData accumulator = accessor.currentNode(session);
      Map accumulators = session.nodesByObject;
      // Keys and values alike become entries of nodesByObject, all with the single node read
      // above. The raw Map is cast unchecked to a set of entries.
      for (Map.Entry entry : (Set<Map.Entry>) m.entrySet()) {
        accumulators.put(entry.getKey(), accumulator);
        accumulators.put(entry.getValue(), accumulator);
      }
    }
  }

  /** Associates the object's key with the current node unless suppressed. */
  public void trackKeyed(EntityDescriber describer, Object data) {
    if (contextImpl.isActive()) {
      SessionState session = sessionState();
      // While flushing is suppressed nothing is recorded. Otherwise the entry is keyed by the
      // describer's extracted key, not by the object itself.
      if (!session.flushSuppressor.suppressed) {
        Object key = describer.extractKey(data);
        session.nodesByObject.put(key, accessor.currentNode(session));
      }
    }
  }

  /** Creates an action node for the object. */
  public void trackWithContext(EntityDescriber describer, Object data) {
    if (contextImpl.isActive()) {
      // The node returned by createAction is discarded. When describeAction yields null, nothing
      // is recorded at all.
      createAction(sessionState(), describer, data);
    }
  }

  /** Looks up or creates the action node for the key and passes it to the flush suppressor. */
  protected final void lookupAction(EntityDescriber describer, Object key, SessionState session) {
    // createAction stores its result under the very object it receives. A second lookup with the
    // same key therefore returns that PendingResult instead of creating a new one.
    MetricsNode action = session.actionsByObject.get(key);
    if (action == null) {
      action = createAction(session, describer, key);
    }
    session.flushSuppressor.track(key, (PendingResult) action);
  }

  /** Looks up the action node for the object. */
  public void trackRecorded(EntityDescriber describer, Object data) {
    if (contextImpl.isActive()) {
      lookupAction(describer, data, sessionState());
    }
  }

  public void beforeQueryEnd() {
    // Unlike afterQueryEnd, the begin step needs the session state, which it fetches even when the
    // context is inactive.
    accessor.beginQueryEnd(sessionState());
  }

  public void afterQueryEnd() {
    accessor.endQueryEnd();
  }

  public void trackObject(Object query) {
    if (contextImpl.isActive()) {
      // trackObject and trackDelete differ only in the third argument: null here, false in
      // trackDelete.
      accessor.recordQuery(sessionState(), query, null);
    }
  }

  public void trackDelete(Object query) {
    if (contextImpl.isActive()) {
      accessor.recordQuery(sessionState(), query, false);
    }
  }

  /** Flush the session. */
  public void flushAndCommit() {
    // Not gated on isActive. It flushes through accessor first and only then completes the commit
    // with (false, false); commitPending does the same completion without the flush.
    SessionState session = sessionState();
    accessor.flush(session);
    session.commit.complete(false, false);
  }

  public void commitPending() {
    sessionState().commit.complete(false, false);
  }

  /** Begin tracking action. */
  public void beginDescribed(int actionType, EntityDescriber describer, Object entity) {
    if (contextImpl.isActive()) {
      beginDescribedAction(actionType, describer, entity);
    }
  }

  /** Begin tracking action. */
  protected void beginDescribedAction(int actionType, EntityDescriber describer, Object entity) {
    // Does not check isActive itself and relies on the caller for that, as beginDescribed does.
    // describeCollection runs only when no description is pending yet.
    QueryState query = sessionState().query;
    if (query.pendingResult == null) {
      query.pendingResult = new PendingResult(contextImpl, describer.describeCollection(entity), actionType, null);
    }
  }

  public void beforeScroll() {
    accessor.beginTiming();
  }

  public void afterScroll() {
    accessor.endTiming();
  }

  public void trackResult(Object query) {
    if (contextImpl.isActive()) {
      // Records the raw query object as the result. trackRecordedResult instead unwraps the entity
      // through the describer first.
      accessor.recordResult(sessionState(), query);
    }
  }

  public void beforeQueryEndResult() {
    // Calls the same accessor.endResult as endScroll, so either hook closes a result.
    accessor.endResult();
  }

  /** Unwraps the entity and records it as a result; unwrapping errors are reported, not thrown. */
  public void trackRecordedResult(EntityDescriber describer, Object result) {
    if (contextImpl.isActive()) {
      Object id = null;
      SessionState session = sessionState();
      // sessionState is fetched before the try block, so only unwrapEntity failures are caught.
      // Any Throwable, Errors included, goes to ProbeRegistry.handleThrowable. id then stays null
      // and recordResult is still called with null.
      try {
        id = describer.unwrapEntity(result);
      } catch (Throwable e) {
        ProbeRegistry.handleThrowable(e);
      }
      accessor.recordResult(session, id);
    }
  }

  public void endScroll() {
    accessor.endResult();
  }

  /** Creates and registers an action node; returns null when the action has no description. */
  private MetricsNode createAction(SessionState session, EntityDescriber describer, Object action) {
    // getName gives the dotted runtime name, for example org.hibernate.action.EntityDeleteAction,
    // which actionTypeOf and the "Collection" test below inspect.
    String className = action.getClass().getName();
    String entityName = describer.describeAction(action);
    // A null description means no node is created and nothing is stored in actionsByObject.
    if (entityName != null) {
      NodeData accum = null;
      int hibernateAction = actionTypeOf(className);
      // A delete action (code 5) is charged to the current node directly; nodesByObject is neither
      // read nor written.
      if (hibernateAction == 5) {
        accum = accessor.currentNode(session);
      } else if (className.contains("Collection")) {
        Object owner = describer.describeOwner(className, action);
        if (owner != null) {
          accum = session.nodesByObject.get(owner);
          // The node is filled in only when missing, so an owner already tracked keeps its node. A
          // new owner is bound to the current node, and later actions for the same owner reuse it.
          if (accum == null) {
            accum = accessor.currentNode(session);
            session.nodesByObject.put(owner, accum);
          }
        }
      } else {
        // Entity inserts and updates, and unmatched classes without "Collection", are resolved
        // through keyOf, using the same fill-if-missing rule as owners.
        Object key = describer.keyOf(action);
        accum = session.nodesByObject.get(key);
        if (accum == null) {
          accum = accessor.currentNode(session);
          session.nodesByObject.put(key, accum);
        }
      }
      // Reached when a collection action has no owner, which leaves accum null after the branches
      // above.
      if (accum == null) {
        accum = accessor.currentNode(session);
      }
      // The PendingResult is activated before it is stored. It is keyed by the action object
      // itself, which is what lookupAction looks up.
      PendingResult pendingResult = new PendingResult(contextImpl, entityName, hibernateAction, accum);
      pendingResult.activate();
      session.actionsByObject.put(action, pendingResult);
      return pendingResult;
    }
    return null;
  }

  /** Maps an action class name to its action type code. */
  static int actionTypeOf(String className) {
    // Checks class name suffixes in order. "org.hibernate.action.EntityIdentityInsertAction" gives
    // 6, the same code as EntityInsertAction. CollectionRecreateAction and CollectionUpdateAction
    // both give 9. A name with no matching suffix gives 0.
    if (className.endsWith("CollectionRecreateAction")) {
      return 9;
    } else if (className.endsWith("CollectionRemoveAction")) {
      return 8;
    } else if (className.endsWith("CollectionUpdateAction")) {
      return 9;
    } else if (className.endsWith("EntityDeleteAction")) {
      return 5;
    } else if (className.endsWith("EntityIdentityInsertAction")) {
      return 6;
    } else if (className.endsWith("EntityInsertAction")) {
      return 6;
    } else if (className.endsWith("EntityUpdateAction")) {
      return 7;
    } else {
      return 0;
    }
  }

  /**
   * Describes and unwraps Hibernate objects.
   */
  public interface EntityDescriber {
    /**
     * Its result becomes the pending query description in trackDescribedEntity, stored as
     * returned.
     */
    String describeEntity(Object object);

    /**
     * Called by trackRecordedResult. A throw here is reported and a null result is recorded
     * instead.
     */
    Object unwrapEntity(Object entity);

    /**
     * Supplies the pending description in beginDescribedAction.
     */
    String describeCollection(Object collection);

    /**
     * Consulted by trackCriteria only when the criteria's toString already carries the
     * CriteriaImpl wrapper.
     */
    String describeCriteria(Object criteria);

    /**
     * A null return makes createAction skip the action entirely.
     */
    String describeAction(Object action);

    /**
     * Supplies the nodesByObject key in trackKeyed.
     */
    Object extractKey(Object action);

    /**
     * Receives the action's class name as its first argument. The returned owner is the
     * nodesByObject key for collection actions, and null makes createAction fall back to the
     * current node.
     */
    Object describeOwner(String attempted, Object action);

    /**
     * Supplies the nodesByObject key for non-collection, non-delete actions in createAction.
     */
    Object keyOf(Object action);
  }

  /**
   * Any call throws UnsupportedOperationException; this class supplies no ProbeDescriptor.
   */
  @Override
  public ProbeDescriptor getMetaData() {
    throw new UnsupportedOperationException();
  }

  @Override
  public InterceptionDefinition[] queryInterceptions() {
    // Query entry points: QueryImpl maps to "query_0", CriteriaImpl to "criteria", SQLQueryImpl to
    // "query_1" and CollectionFilterImpl to "query_3", all scoped to HIBERNATE_3. SessionImpl find
    // and iterate map to "classicQuery_0" with parameter index 0, the String in those descriptors.
    // filter maps to "classicQuery_3" with index 1, because its String comes after an Object.
    // autoFlushIfRequired maps to "autoFlush" and has no scope.
    return new InterceptionDefinition[] {
        new InterceptionDefinition(QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;",
            34359738624L).setTargetMethodName("query_0").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 34359738624L)
            .setTargetMethodName("query_0").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 34359738624L)
            .setTargetMethodName("query_0").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(QUERY_IMPL_CLASS, "executeUpdate", "()I", 34359738624L)
            .setTargetMethodName("query_0").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(CRITERIA_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;",
            34359738624L).setTargetMethodName("criteria").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(CRITERIA_IMPL_CLASS, "list", "()Ljava/util/List;", 34359738624L)
            .setTargetMethodName("criteria").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;",
            34359738624L).setTargetMethodName("query_1").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 34359738624L)
            .setTargetMethodName("query_1").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 34359738624L)
            .setTargetMethodName("query_1").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "executeUpdate", "()I", 34359738624L)
            .setTargetMethodName("query_1").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(COLLECTION_FILTER_IMPL_CLASS, "list", "()Ljava/util/List;", 34359738624L)
            .setTargetMethodName("query_3").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(COLLECTION_FILTER_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 34359738624L)
            .setTargetMethodName("query_3").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(SESSION_IMPL_CLASS, FIND, "(Ljava/lang/String;)Ljava/util/List;", 256L)
            .setTargetMethodName("classicQuery_0").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(SESSION_IMPL_CLASS, FIND, "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/List;",
            256L).setTargetMethodName("classicQuery_0").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(SESSION_IMPL_CLASS, FIND,
            "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/List;", 256L)
            .setTargetMethodName("classicQuery_0").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(SESSION_IMPL_CLASS, ITERATE, "(Ljava/lang/String;)Ljava/util/Iterator;",
            256L).setTargetMethodName("classicQuery_0").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(SESSION_IMPL_CLASS, ITERATE,
            "(Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Iterator;", 256L)
            .setTargetMethodName("classicQuery_0").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(SESSION_IMPL_CLASS, ITERATE,
            "(Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Iterator;", 256L)
            .setTargetMethodName("classicQuery_0").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(SESSION_IMPL_CLASS, FILTER, "(Ljava/lang/Object;Ljava/lang/String;)Ljava/util/Collection;", 256L)
            .setTargetMethodName("classicQuery_3").setEnterParameterIndices(new int[] {1}),

        new InterceptionDefinition(SESSION_IMPL_CLASS, FILTER,
            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;Lorg/hibernate/type/Type;)Ljava/util/Collection;", 256L)
            .setTargetMethodName("classicQuery_3").setEnterParameterIndices(new int[] {1}),

        new InterceptionDefinition(SESSION_IMPL_CLASS, FILTER,
            "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;[Lorg/hibernate/type/Type;)Ljava/util/Collection;", 256L)
            .setTargetMethodName("classicQuery_3").setEnterParameterIndices(new int[] {1}),

        new InterceptionDefinition(SESSION_IMPL_CLASS, AUTO_FLUSH_IF_REQUIRED, "(Ljava/util/Set;)Z", 16640L)
            .setTargetMethodName("autoFlush")
    };
  }

  @Override
  public InterceptionDefinition[] cascadeInterceptions() {
    // Flush-side entry points: Cascade.cascade, execute and ActionQueue.addAction for the seven
    // action classes that actionTypeOf knows, the flush and save-or-update listeners, batching,
    // persistence-context addCollection, initializeEntity, and entity loaders. The persistent
    // collection mutators map to collectionAdd, collectionAddAll, mapPut and mapPutAll. The (int,
    // ...) overloads use parameter index 1, so the element or collection is chosen, not the
    // position; PersistentMap.put names both indices 0 and 1.
    return new InterceptionDefinition[] { new InterceptionDefinition("org/hibernate/engine/Cascade", "cascade",
        "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384L).setTargetMethodName("cascade")
        .setEnterParameterIndices(new int[] {1}),

        new InterceptionDefinition("org.hibernate.action.CollectionUpdateAction", "execute", "()V", 34359738368L)
            .setTargetMethodName("execute").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition("org.hibernate.action.CollectionRemoveAction", "execute", "()V", 34359738368L)
            .setTargetMethodName("execute").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition("org.hibernate.action.CollectionRecreateAction", "execute", "()V", 34359738368L)
            .setTargetMethodName("execute").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition("org.hibernate.action.EntityUpdateAction", "execute", "()V", 34359738368L)
            .setTargetMethodName("execute").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition("org.hibernate.action.EntityIdentityInsertAction", "execute", "()V", 34359738368L)
            .setTargetMethodName("execute").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition("org.hibernate.action.EntityDeleteAction", "execute", "()V", 34359738368L)
            .setTargetMethodName("execute").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition("org.hibernate.action.EntityInsertAction", "execute", "()V", 34359738368L)
            .setTargetMethodName("execute").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(ACTION_QUEUE_CLASS, ADD_ACTION, "(Lorg/hibernate/action/CollectionRecreateAction;)V", 6144L)
            .setTargetMethodName("addAction").setEnterParameterIndices(new int[] {0}).setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(ACTION_QUEUE_CLASS, ADD_ACTION, "(Lorg/hibernate/action/CollectionRemoveAction;)V", 6144L)
            .setTargetMethodName("addAction").setEnterParameterIndices(new int[] {0}).setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(ACTION_QUEUE_CLASS, ADD_ACTION, "(Lorg/hibernate/action/CollectionUpdateAction;)V", 6144L)
            .setTargetMethodName("addAction").setEnterParameterIndices(new int[] {0}).setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(ACTION_QUEUE_CLASS, ADD_ACTION, "(Lorg/hibernate/action/EntityDeleteAction;)V", 6144L)
            .setTargetMethodName("addAction").setEnterParameterIndices(new int[] {0}).setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(ACTION_QUEUE_CLASS, ADD_ACTION, "(Lorg/hibernate/action/EntityIdentityInsertAction;)V", 6144L)
            .setTargetMethodName("addAction").setEnterParameterIndices(new int[] {0}).setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(ACTION_QUEUE_CLASS, ADD_ACTION, "(Lorg/hibernate/action/EntityInsertAction;)V", 6144L)
            .setTargetMethodName("addAction").setEnterParameterIndices(new int[] {0}).setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(ACTION_QUEUE_CLASS, ADD_ACTION, "(Lorg/hibernate/action/EntityUpdateAction;)V", 6144L)
            .setTargetMethodName("addAction").setEnterParameterIndices(new int[] {0}).setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition("org/hibernate/event/def/DefaultFlushEntityEventListener", ON_FLUSH_ENTITY,
            "(Lorg/hibernate/event/FlushEntityEvent;)V", 16384L).setTargetMethodName("onFlushEntity").setEnterParameterIndices(new int[] {0})
            .setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition("org/hibernate/event/def/AbstractFlushingEventListener",
            FLUSH_EVERYTHING_TO_EXECUTIONS, "(Lorg/hibernate/event/FlushEvent;)V", 16384L)
            .setTargetMethodName("flushEverything"),

        new InterceptionDefinition("org/hibernate/event/def/DefaultSaveOrUpdateEventListener",
            ENTITY_IS + "Persistent", "(Lorg/hibernate/event/SaveOrUpdateEvent;)Ljava/io/Serializable;", 6144L)
            .setTargetMethodName("entityIs").setEnterParameterIndices(new int[] {0}).setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition("org/hibernate/event/def/DefaultSaveOrUpdateEventListener",
            ENTITY_IS + "Detached", "(Lorg/hibernate/event/SaveOrUpdateEvent;)V", 6144L).setTargetMethodName("entityIs")
            .setEnterParameterIndices(new int[] {0}).setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(BATCHING_BATCHER_CLASS, ADD_TO_BATCH, "(Lorg/hibernate/jdbc/Expectation;)V", 34359744512L)
            .setTargetMethodName("addToBatch"),

        new InterceptionDefinition(BATCHING_BATCHER_CLASS, ADD_TO_BATCH, "(I)V", 34359744512L)
            .setTargetMethodName("addToBatch"),

        new InterceptionDefinition(BATCHING_BATCHER_CLASS, DO_EXECUTE_BATCH, "(Ljava/sql/PreparedStatement;)V", 34359738368L)
            .setTargetMethodName("doExecuteBatch"),

        new InterceptionDefinition(STATEFUL_PERSISTENCE_CONTEXT_CLASS, ADD_COLLECTION,
            "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;)V", 6144L)
            .setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(STATEFUL_PERSISTENCE_CONTEXT_CLASS, ADD_COLLECTION,
            "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V", 6144L)
            .setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition("org/hibernate/engine/PersistenceContext", ADD_COLLECTION,
            "(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;Lorg/hibernate/EntityMode;)V",
            6144L).setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition("org/hibernate/engine/PersistenceContext", ADD_COLLECTION,
            "(Lorg/hibernate/collection/PersistentCollection;)Lorg/hibernate/engine/CollectionEntry;", 6144L).setTargetMethodName(
            "collectionAdd").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition("org/hibernate/engine/TwoPhaseLoad", "initializeEntity",
            "(Ljava/lang/Object;ZLorg/hibernate/engine/SessionImplementor;Lorg/hibernate/event/PreLoadEvent;Lorg/hibernate/event/PostLoadEvent;)V",
            6144L).setTargetMethodName("initializeEntity").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", LOAD,
            "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;",
            34359738624L).setTargetMethodName("load").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", LOAD,
            "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;",
            34359738624L).setTargetMethodName("load").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition("org/hibernate/loader/entity/EntityLoader", LOAD,
            "(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;",
            34359738624L).setTargetMethodName("load").setScope(InstrumentedLibrary.HIBERNATE_3),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentSet", "add", "(Ljava/lang/Object;)Z", 6144L)
            .setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentSet", "addAll", "(Ljava/util/Collection;)Z", 6144L)
            .setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144L)
            .setTargetMethodName("mapPut").setEnterParameterIndices(new int[] {0, 1}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentMap", "putAll", "(Ljava/util/Map;)V", 6144L)
            .setTargetMethodName("mapPutAll").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "add", "(Ljava/lang/Object;)Z", 6144L)
            .setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "add", "(ILjava/lang/Object;)V", 6144L)
            .setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] {1}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "addAll", "(Ljava/util/Collection;)Z", 6144L)
            .setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "addAll", "(ILjava/util/Collection;)Z", 6144L)
            .setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] {1}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L)
            .setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] {1}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "add", "(Ljava/lang/Object;)Z", 6144L)
            .setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "add", "(ILjava/lang/Object;)V", 6144L)
            .setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] {1}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "addAll", "(Ljava/util/Collection;)Z", 6144L)
            .setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "addAll", "(ILjava/util/Collection;)Z", 6144L)
            .setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] {1}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L)
            .setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] {1}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z", 6144L)
            .setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V", 6144L)
            .setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] {1}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z", 6144L)
            .setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] {0}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z", 6144L)
            .setTargetMethodName("collectionAddAll").setEnterParameterIndices(new int[] {1}),

        new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L)
            .setTargetMethodName("collectionAdd").setEnterParameterIndices(new int[] {1})
    };
  }
}
