package com.welneria.demo.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

// starts multiple demo servers from the same codebase, each in its own VM with its own agent
public class TorrenexDemoServerStarter
{
    public static final String VM_NAME_RMI_HANDLER = "RMI handler";
    public static final String VM_NAME_WEB_SERVICE_HANDLER = "Web service handler";

    public static void main(String[] args) throws Exception
    {
        // Collects every child that started successfully, so the shutdown hook can destroy them
        // all.
        final List<Process> processes = new ArrayList<Process>();
        // start a specific RMI remote method call handling server and one for webservice handling
        startServer(VM_NAME_RMI_HANDLER, "Workers", EnumSet.of(SimulatorType.RMI), processes);
        // The RMI and web service handlers start first. The one-second sleep gives them a head
        // start before the other servers.
        startServer(VM_NAME_WEB_SERVICE_HANDLER, "Workers", EnumSet.of(SimulatorType.WS), processes);
        // give them a bit of head start
        Thread.sleep(1000);
        // Three rounds give nine pooled VMs plus the two named ones, 11 processes in total. Only
        // the JMS VMs get a 64 MB heap.
        for (int i = 1; i <= 3; i++)
        {
            System.err.println("Starting servers round " + i);
            startServer(null, "Web", EnumSet.of(SimulatorType.REQUEST), processes);
            startServer(null, "Workers/JDBC", EnumSet.of(SimulatorType.JDBC_JOB), processes);
            startServer(null, "Workers/JMS", EnumSet.of(SimulatorType.JMS), processes, Arrays.asList("-Xmx64m"));
        }
        // Destroys all children when this VM exits, for example on Ctrl-C.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                System.err.println("Shutting down servers ...");
                for (Process process : processes)
                {
                    process.destroy();
                }
                System.err.println("Shut down completed.");
            }
        });
        // Blocks until every child exits, in start order. An interrupt is printed, and waiting
        // moves on to the next process.
        for (Process process : processes)
        {
            try
            {
                process.waitFor();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    private static void startServer(String name, String group, EnumSet<SimulatorType> simulatorTypes, List<Process> processes)
    {
        startServer(name, group, simulatorTypes, processes, Collections.<String> emptyList());
    }

    private static void startServer(String name, String group, EnumSet<SimulatorType> simulatorTypes, List<Process> processes, List<String> vmParameters)
    {
        StringBuilder executable = new StringBuilder();
        executable.append(System.getProperty("java.home")).append(File.separator).append("bin").append(File.separator).append("java");
        if (System.getProperty("os.name").toLowerCase().startsWith("win"))
        {
            executable.append(".exe");
        }
        StringBuilder agent = new StringBuilder();
        agent.append("-javaagent:");
        // Resolved against the working directory. The dist path is used without checking that it
        // exists.
        File javaAgentJar = new File("agent/torrenex.jar");
        if (!javaAgentJar.exists())
        {
            javaAgentJar = new File("dist/agent/torrenex.jar");
        }
        agent.append(javaAgentJar.getPath());
        // the VM name is only added if it has been specified
        agent.append("=");
        if (name != null)
        {
            agent.append("name=").append(name);
        }
        // An empty group maps to plain "Demo".
        if (group.length() > 0)
        {
            group = "Demo/" + group;
        }
        else
        {
            group = "Demo";
        }
        // if we have a VM name, we're not using a common pool
        if (name != null)
        {
            agent.append(",group=").append(group);
        }
        else
        {
            agent.append(",pool=").append(group);
        }
        // no custom keystore
        agent.append(",keyStore=");
        // now for the commands
        List<String> commands = new ArrayList<String>();
        commands.add(executable.toString());
        commands.add(agent.toString());
        for (String vmParameter : vmParameters)
        {
            commands.add(vmParameter);
        }
        // use the same classpath as this VM
        commands.add("-classpath");
        commands.add(System.getProperty("java.class.path"));
        // Passed on only when it is true in this VM.
        if (Boolean.getBoolean("torrenex.logRmi"))
        {
            commands.add("-Dperfino.logRmi=true");
        }
        commands.add("-Djdk.xml.entityExpansionLimit=0");
        commands.add(TorrenexDemoServer.class.getName());
        // the simulator types are passed as arguments
        for (SimulatorType simulatorType : simulatorTypes)
        {
            // Enum names that TorrenexDemoServer.main reads back through
            // SimulatorType.getFromArguments.
            commands.add(simulatorType.name());
        }
        // start the process
        try
        {
            // Child output goes to this console. If a start fails, the error is printed and that
            // server is skipped while the rest still start.
            Process process = new ProcessBuilder(commands).inheritIO().start();
            processes.add(process);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
