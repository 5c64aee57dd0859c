package com.welneria.demo.server;

import java.util.EnumSet;

/**
 * The kinds of work that a demo server VM does. The starter passes their names as arguments.
 */
public enum SimulatorType
{
    RMI, WS, REQUEST, JDBC_JOB, JMS;

    public static EnumSet<SimulatorType> getFromArguments(String[] args)
    {
        EnumSet<SimulatorType> simulatorTypes = EnumSet.noneOf(SimulatorType.class);
        for (String arg : args)
        {
            simulatorTypes.add(valueOf(arg));
        }
        return simulatorTypes;
    }
}
