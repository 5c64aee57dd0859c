package com.torrenex.agent.base.api.probes.annotations.label;

import java.lang.annotation.Annotation;

/**
 * The format of a telemetry value of a custom probe: its type, its decimal scale and whether its
 * lines are stacked.
 */
public interface NumberFormat extends Annotation {

    FormatType getType();

    int getScale();

    boolean isStacked();
}
