package com.torrenex.agent.base.hibernate;

import com.torrenex.agent.base.callee.context.persistence.Hibernate3ContextImpl;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.probe2.ProbeRig;

import org.hibernate.criterion.Restrictions;
import org.hibernate.impl.CriteriaImpl;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Hibernate 3 work through the persistence probe's ORM hooks: a criteria query described by Hibernate's own
 * criteria and timed over its find, and the entity action of a flush timed over the flush; the outermost
 * call of nested ones records.
 */
class HibernateProbeTest {

    @Test
    void criteriaQueryAndFlushedEntityActionAreRecordedOnceTheirOutermostCallEnds() {
        InterceptionState state = new InterceptionState(true);
        ProbeRig.Recorder recorder = ProbeRig.attach(state, "Persistence");
        HibernateInterceptor hooks = new HibernateInterceptor(state, false);
        CriteriaImpl criteria = new CriteriaImpl("Order", null);
        criteria.add(Restrictions.eq("id", 5L));

        // SessionImpl.list(CriteriaImpl): the criteria, then the find around the statements, one find nested
        hooks.trackCriteria(Hibernate3ContextImpl.INSTANCE, criteria);
        hooks.beforeFind();
        hooks.beforeFind();
        hooks.afterFind();
        assertEquals(0, recorder.nodes.size());
        hooks.afterFind();
        // a flush that runs an entity insert
        hooks.beforeFlush();
        hooks.beginAction(6, "Order");
        hooks.afterFlush();

        List<String> recorded = new ArrayList<>();
        for (MetricsNode node : recorder.nodes) {
            InterceptionState.PendingResult result = (InterceptionState.PendingResult) node;
            recorded.add(result.kind + " " + ProbeRig.Recorder.nameOf(result.getPayload()));
        }
        assertEquals(List.of("2 Order:this id=5", "6 Order"), recorded);
    }

    /**
     * A statement batch that has ended leaves the session's depth as it found it, so the query after it records.
     */
    @Test
    void queryAfterAStatementBatchIsRecorded() {
        InterceptionState state = new InterceptionState(true);
        ProbeRig.Recorder recorder = ProbeRig.attach(state, "Persistence");
        HibernateQueryInterceptor hooks = new HibernateQueryInterceptor(state, false);
        hooks.beginStatementBatch();
        hooks.endStatementBatch();
        hooks.trackCriteria(Hibernate3ContextImpl.INSTANCE, new CriteriaImpl("Order", null));
        hooks.beforeFind();
        hooks.afterFind();
        assertEquals(1, recorder.nodes.size());
    }
}
