package com.torrenex.agent.base.callee.context.netty;

/**
 * Netty channel attribute keys, made by reflection against the application's Netty.
 */
public class NettyHelper {

    /**
     * AttributeKey.valueOf(name) of the given AttributeKey class: the key of that name, created on
     * first use.
     */
    public static Object newAttributeKey(Class<?> attributeKeyClass, String name) throws ReflectiveOperationException {
        return attributeKeyClass.getMethod("valueOf", String.class).invoke(null, name);
    }
}
