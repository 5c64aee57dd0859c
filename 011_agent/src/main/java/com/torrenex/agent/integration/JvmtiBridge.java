package com.torrenex.agent.integration;

import java.lang.management.ManagementFactory;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Runs diagnostic commands of this JVM (such as gcClassHistogram, threadPrint and jvmtiAgentLoad)
 * through its DiagnosticCommand MBean. Each command takes one String[] of arguments and answers with
 * its text output.
 */
public class JvmtiBridge {

    private static final String BEAN_NAME = "com.sun.management:type=DiagnosticCommand";
    private static final String[] SIGNATURE = new String[] {String[].class.getName()};

    private JvmtiBridge() {
    }

    /**
     * Whether every one of the commands is there; false if the MBean is not.
     */
    public static boolean isAvailable(String[] operations) {
        try {
            MBeanOperationInfo[] infos = ManagementFactory.getPlatformMBeanServer().getMBeanInfo(new ObjectName(BEAN_NAME))
                    .getOperations();
            for (String operation : operations) {
                boolean found = false;
                for (MBeanOperationInfo info : infos) {
                    MBeanParameterInfo[] params = info.getSignature();
                    if (info.getName().equals(operation) && String.class.getName().equals(info.getReturnType())
                            && params.length == 1 && SIGNATURE[0].equals(params[0].getType())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Runs the command with the arguments and returns its output.
     */
    public static String execute(String operation, String[] arguments) throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        return (String) server.invoke(new ObjectName(BEAN_NAME), operation, new Object[] {arguments}, SIGNATURE);
    }
}
