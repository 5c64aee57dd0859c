/*
 * Reads and writes the abbreviation tables of weblogic.rjvm message streams by reflection.
 * recordAbbrev takes an outbound stream, fetches its abbrev table, and adds the name followed by
 * AbbrevCodec's encoding of the class id and method hash. getInboundAbbrevs fetches an inbound
 * stream's table and returns its abbrevs field. Each of the four handles is looked up on its own,
 * and failures are swallowed, so the methods do nothing or return null rather than throw.
 */
package com.torrenex.agent.base.callee.context.tracking;

import com.torrenex.agent.base.interception.ServerTracking;
import com.torrenex.agent.base.probe2.AbbrevCodec;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WeblogicContextImpl implements ServerTracking.AbbrevContext {

    public static final WeblogicContextImpl INSTANCE = new WeblogicContextImpl();

    private static final Method outputAbbrevsMethod;
    private static final Method addAbbrevMethod;
    private static final Method inputAbbrevsMethod;
    private static final Field abbrevsField;

    static {
        Method outputAbbrevsMethod_ = null;
        try {
            outputAbbrevsMethod_ = Reflect.findMethodHierarchy(Class.forName("weblogic.rjvm.MsgAbbrevOutputStream"), "getAbbrevs", new Class[0]).value;
        } catch (final Throwable t) {
            // ignore
        }
        outputAbbrevsMethod = outputAbbrevsMethod_;

        Method addAbbrevMethod_ = null;
        try {
            addAbbrevMethod_ = Reflect.findMethodHierarchy(Class.forName("weblogic.rjvm.OutboundMsgAbbrev"), "addAbbrev", Object.class).value;
        } catch (final Throwable t) {
            // ignore
        }
        addAbbrevMethod = addAbbrevMethod_;


        Method inputAbbrevsMethod_ = null;
        try {
            inputAbbrevsMethod_ = Reflect.findMethodHierarchy(Class.forName("weblogic.rjvm.MsgAbbrevInputStream"), "getAbbrevs", new Class[0]).value;
        } catch (final Throwable t) {
            // ignore
        }
        inputAbbrevsMethod = inputAbbrevsMethod_;

        Field abbrevsField_ = null;
        try {
            abbrevsField_ = Reflect.findField(Class.forName("weblogic.rjvm.InboundMsgAbbrev"), "abbrevs").value;
        } catch (final Throwable t) {
            // ignore
        }
        abbrevsField = abbrevsField_;
    }

    /**
     * Both handles must be present. The added entry is one string: the name immediately followed
     * by the encoded class id and hash, with no separator. Any exception, including one from an
     * obj of the wrong type, is ignored, so this method never throws.
     */
    @Override
    public void recordAbbrev(final Object obj, final int classId, final long methodHash, final String name) {
        try {
            if (outputAbbrevsMethod != null && addAbbrevMethod != null) {
                Object abbrev = outputAbbrevsMethod.invoke(obj, Reflect.NO_ARGS);
                if (abbrev != null) {
                    addAbbrevMethod.invoke(abbrev, name + AbbrevCodec.encode(classId, methodHash));
                }
            }
        } catch (final Throwable t) {
            // ignore
        }
    }

    /**
     * Returns the raw abbrevs field value, whatever its type. It returns null when the stream has
     * no table, a handle is missing, or a lookup fails.
     */
    @Override
    public Object getInboundAbbrevs(final Object obj) {
        if (inputAbbrevsMethod != null && abbrevsField != null) {
            try {
                Object abbrev = inputAbbrevsMethod.invoke(obj, Reflect.NO_ARGS);
                if (abbrev == null) {
                    return null;
                }
                return abbrevsField.get(abbrev);
            } catch (final Throwable t) {
                // ignore
            }
        }
        return null;
    }

}
