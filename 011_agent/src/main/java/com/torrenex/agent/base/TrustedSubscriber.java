/*
 * Callback contract: intercept gets a service, a ContextHolder with its matching payload, and an
 * int stage.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.util.ContextHolder;

import org.jetbrains.annotations.NotNull;

public interface TrustedSubscriber
{
    public <P> Object intercept(@NotNull Object service, @NotNull ContextHolder<P> context, @NotNull P payload, int stage);
}
