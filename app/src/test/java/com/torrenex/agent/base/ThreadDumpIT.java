package com.torrenex.agent.base;

import com.torrenex.agent.AgentVm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The virtual-thread container dump in a VM with the agent: the platform helper writes the thread container tree
 * with each thread's frames to the tagged binary file, and a second dump is appended.
 */
class ThreadDumpIT {
    @TempDir
    Path dir;

    public static class Main {
        static void waitHere(CountDownLatch latch) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public static void main(String[] args) throws Exception {
            CountDownLatch started = new CountDownLatch(2);
            CountDownLatch done = new CountDownLatch(1);
            try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
                for (int i = 0; i < 2; i++) {
                    executor.submit(() -> {
                        started.countDown();
                        waitHere(done);
                    });
                }
                started.await();
                Thread.sleep(200);
                RuntimeSupport helper = PlatformSupport.getPlatformHelper();
                long first = helper.getDefaultValue(args[0], false);
                long second = helper.getDefaultValue(args[0], true);
                System.out.println("helper=" + helper.getClass().getSimpleName() + " lengths " + (first > 0) + " " + (second == 2 * first));
                done.countDown();
            }
        }
    }

    @Test
    void dumpHoldsTheVirtualThreadsWithTheirFrames() throws Exception {
        File dump = dir.resolve("threads.bin").toFile();
        String out = AgentVm.run(AgentVm.AGENT_JAR, "name=vm1", dir.resolve("out.txt").toFile(), Main.class, dump.getPath());
        assertTrue(out.contains("helper=ContinuationThreadSupport lengths true true\n"), out);

        Map<Integer, String> strings = new HashMap<>();
        Map<Integer, String> nodes = new HashMap<>();
        int dumps = 0;
        int waitingVirtual = 0;
        boolean platformMain = false;
        try (DataInputStream in = new DataInputStream(new FileInputStream(dump))) {
            while (in.available() > 0) {
                byte tag = in.readByte();
                if (tag == StringIo.TAG_END) {
                    dumps++;
                } else if (tag == StringIo.TAG_STRING) {
                    strings.put(in.readInt(), in.readUTF());
                } else if (tag == StringIo.TAG_NODE) {
                    int id = in.readInt();
                    nodes.put(id, in.readInt() + ":" + StringIo.readNullableString(in));
                } else {
                    assertTrue(tag == StringIo.TAG_THREAD, "tag " + tag);
                    String node = nodes.get(in.readInt());
                    in.readLong();
                    String name = in.readUTF();
                    in.readByte();
                    boolean virtual = in.readBoolean();
                    if (!virtual) {
                        StringIo.readNullableString(in);
                    }
                    boolean waiting = false;
                    for (int i = in.readInt(); i > 0; i--) {
                        String className = strings.get(in.readInt());
                        String method = strings.get(in.readInt());
                        in.readInt();
                        waiting |= className.equals(Main.class.getName()) && method.equals("waitHere");
                    }
                    if (virtual && waiting) {
                        // the executor's container, a child of the root
                        assertTrue(node.startsWith("1:"), node);
                        waitingVirtual++;
                    }
                    platformMain |= !virtual && name.equals("main") && node.startsWith("0:");
                }
            }
        }
        assertTrue(dumps == 2 && waitingVirtual == 4 && platformMain, dumps + " " + waitingVirtual + " " + platformMain + " " + nodes);
    }
}
