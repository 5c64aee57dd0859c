package com.torrenex.agent.base.api.probes.annotations.label;

import java.lang.annotation.Annotation;

/**
 * The label of a telemetry of a custom probe: its text, the line it is drawn in and its format.
 */
public interface Label extends Annotation {

    String getText();

    String getLine();

    NumberFormat getNumberFormat();
}
