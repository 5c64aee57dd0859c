/*
 * Entry, exit and result callbacks for HBase operations. Each is a static method that copies the
 * shared static probe field into a local, returns at once while it is null, and otherwise forwards
 * its arguments to one HBaseProbe method. Most callbacks come in enter/exit pairs, and a pair
 * passes the same fixed integer, equal to the digit in its method names, so the probe can tell the
 * query, batch and aggregation variants apart. Any Throwable raised by the probe is caught and
 * passed to probe.onError, so a probe failure does not reach the instrumented caller; only a
 * Throwable from onError itself escapes through the declared throws clause.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.probes.HBaseProbe;

import java.util.List;

@SuppressWarnings({"rawtypes"})
public class PM37Callee {
   // Shared by every callback below, and while it is null all of them return without doing
   // anything. It is not volatile, and each method reads it exactly once.
   public static HBaseProbe probe;

   // Entry of query variant 3 passes the class and its single argument to onOperation with id 3,
   // and __ejt_i_exit_query_3 closes it with the same id.
   public static void __ejt_i_enter_query_3(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1) throws Throwable {
      // Reading the field once means the null check and the call use the same reference even if
      // the field is reassigned in between.
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onOperation(3, _ejt_plugin_parm0, _ejt_plugin_parm1);
      } catch (Throwable t) {
         // The error goes to the same probe instance that failed, and if onError throws, that
         // Throwable leaves this method uncaught.
         probe.onError(t);
      }
   }

   // Exit callbacks receive only the class, with no arguments or return value, and pass the same
   // id 3 that was used at entry.
   public static void __ejt_i_exit_query_3(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onOperationEnd(3, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   // Batch entry methods take one more argument than query entries, and the third is handed to
   // onBatchOperation as a raw List.
   public static void __ejt_i_enter_batch_2(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1,
         Object _ejt_plugin_parm2) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         // If the third argument is not a List, the cast throws ClassCastException, which the
         // catch below passes to onError; a null argument casts without error.
         probe.onBatchOperation(2, _ejt_plugin_parm0, _ejt_plugin_parm1, (List) _ejt_plugin_parm2);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   // Closes batch variant 2 through onBatchEnd with the same id that was passed at entry.
   public static void __ejt_i_exit_batch_2(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onBatchEnd(2, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   // Variant 4 has the same shape as variant 3 and differs only in the id it passes.
   public static void __ejt_i_enter_query_4(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onOperation(4, _ejt_plugin_parm0, _ejt_plugin_parm1);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_exit_query_4(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onOperationEnd(4, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_enter_batch_1(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1,
         Object _ejt_plugin_parm2) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onBatchOperation(1, _ejt_plugin_parm0, _ejt_plugin_parm1, (List) _ejt_plugin_parm2);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_exit_batch_1(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onBatchEnd(1, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   // Unlike the numbered pairs, put passes no id: entry goes to onBatch and the matching exit goes
   // to onFlush.
   public static void __ejt_i_enter_put(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         // Both arguments go to onBatch unchanged, with no cast, so any value type is accepted
         // here.
         probe.onBatch(_ejt_plugin_parm0, _ejt_plugin_parm1);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   // The exit side of put calls onFlush rather than one of the numbered end methods.
   public static void __ejt_i_exit_put(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onFlush(_ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   // Query variant 0. Ids 0 to 4 are all routed to the same onOperation and onOperationEnd
   // methods.
   public static void __ejt_i_enter_query_0(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onOperation(0, _ejt_plugin_parm0, _ejt_plugin_parm1);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_exit_query_0(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onOperationEnd(0, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_enter_query_1(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onOperation(1, _ejt_plugin_parm0, _ejt_plugin_parm1);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_exit_query_1(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onOperationEnd(1, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   // Batch variant 0. The three batch pairs use ids 0, 1 and 2.
   public static void __ejt_i_enter_batch_0(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1,
         Object _ejt_plugin_parm2) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onBatchOperation(0, _ejt_plugin_parm0, _ejt_plugin_parm1, (List) _ejt_plugin_parm2);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_exit_batch_0(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onBatchEnd(0, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_enter_query_2(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onOperation(2, _ejt_plugin_parm0, _ejt_plugin_parm1);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_exit_query_2(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onOperationEnd(2, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   // Only an entry callback exists for mapper in this class, and it takes four arguments after the
   // class.
   public static void __ejt_i_enter_mapper(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1,
         Object _ejt_plugin_parm2, Object _ejt_plugin_parm3, Object _ejt_plugin_parm4) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         // The second argument after the class is cast to String, so a non-String value ends in
         // onError rather than in recordStatement.
         probe.recordStatement(_ejt_plugin_parm0, _ejt_plugin_parm1, (String) _ejt_plugin_parm2,
               _ejt_plugin_parm3, _ejt_plugin_parm4);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   // Aggregation entries pass three arguments after the class to onAggregate. Seven pairs in this
   // class cover ids 0 to 6.
   public static void __ejt_i_enter_aggregation_5(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1,
         Object _ejt_plugin_parm2, Object _ejt_plugin_parm3) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         // The id goes first to onAggregate, ahead of the class and the three arguments.
         probe.onAggregate(5, _ejt_plugin_parm0, _ejt_plugin_parm1, _ejt_plugin_parm2, _ejt_plugin_parm3);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   // Closes aggregation variant 5 through onAggregateEnd with id 5.
   public static void __ejt_i_exit_aggregation_5(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onAggregateEnd(5, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   // The map-reduce wait passes no id: entry goes to onMapReduce and exit goes to the general
   // onEnd.
   public static void __ejt_i_enter_mapReduceWait(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1)
         throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onMapReduce(_ejt_plugin_parm0, _ejt_plugin_parm1);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   // Exit of the map-reduce wait, which uses onEnd rather than one of the numbered end methods.
   public static void __ejt_i_exit_mapReduceWait(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onEnd(_ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_enter_aggregation_6(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1,
         Object _ejt_plugin_parm2, Object _ejt_plugin_parm3) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onAggregate(6, _ejt_plugin_parm0, _ejt_plugin_parm1, _ejt_plugin_parm2, _ejt_plugin_parm3);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_exit_aggregation_6(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onAggregateEnd(6, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_enter_aggregation_3(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1,
         Object _ejt_plugin_parm2, Object _ejt_plugin_parm3) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onAggregate(3, _ejt_plugin_parm0, _ejt_plugin_parm1, _ejt_plugin_parm2, _ejt_plugin_parm3);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_exit_aggregation_3(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onAggregateEnd(3, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_enter_aggregation_4(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1,
         Object _ejt_plugin_parm2, Object _ejt_plugin_parm3) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onAggregate(4, _ejt_plugin_parm0, _ejt_plugin_parm1, _ejt_plugin_parm2, _ejt_plugin_parm3);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_exit_aggregation_4(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onAggregateEnd(4, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_enter_aggregation_1(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1,
         Object _ejt_plugin_parm2, Object _ejt_plugin_parm3) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onAggregate(1, _ejt_plugin_parm0, _ejt_plugin_parm1, _ejt_plugin_parm2, _ejt_plugin_parm3);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_exit_aggregation_1(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onAggregateEnd(1, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_enter_aggregation_2(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1,
         Object _ejt_plugin_parm2, Object _ejt_plugin_parm3) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onAggregate(2, _ejt_plugin_parm0, _ejt_plugin_parm1, _ejt_plugin_parm2, _ejt_plugin_parm3);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_exit_aggregation_2(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onAggregateEnd(2, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   // Aggregation variant 0 is the last of the seven aggregation pairs in this class.
   public static void __ejt_i_enter_aggregation_0(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1,
         Object _ejt_plugin_parm2, Object _ejt_plugin_parm3) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onAggregate(0, _ejt_plugin_parm0, _ejt_plugin_parm1, _ejt_plugin_parm2, _ejt_plugin_parm3);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   public static void __ejt_i_exit_aggregation_0(Class _ejt_plugin_parm0) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onAggregateEnd(0, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   // Scanner entry hands the class and one argument to onTableAccess.
   public static void __ejt_i_enter_scanner(Class _ejt_plugin_parm0, Object _ejt_plugin_parm1) throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onTableAccess(_ejt_plugin_parm0, _ejt_plugin_parm1);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }

   // The only exit callback with a return-value parameter. That parameter comes before the class
   // and is forwarded to onResult in the same order.
   public static void __ejt_i_exit_scanner(Object _ejt_plugin_parmReturn, Class _ejt_plugin_parm0)
         throws Throwable {
      HBaseProbe probe = PM37Callee.probe;
      if (probe == null) return;
      try {
         probe.onResult(_ejt_plugin_parmReturn, _ejt_plugin_parm0);
      } catch (Throwable t) {
         probe.onError(t);
      }
   }
}
