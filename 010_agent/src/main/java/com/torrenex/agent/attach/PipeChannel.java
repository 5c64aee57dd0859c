/*
 * Attaches to a Windows process by opening its process handle, then for each command creates a
 * randomly named pipe, enqueues the request into the target through that handle and reads the
 * reply from the pipe. The constructor probes the target with an empty request. Once connect has
 * closed the handle, execute fails, so every command must run before connect. The volatile handle
 * is shared between execute and the synchronized connect, with -1 as the closed marker.
 */
package com.torrenex.agent.attach;

import com.torrenex.agent.dump.ProcessingException;
import com.torrenex.agent.dump.ValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

/**
 * Attach channel over a named pipe. The target process handle opened here stays valid until connect
 * (which releases the target) sets it to -1.
 */
class PipeChannel extends AbstractAttachProvider {
    private static final String PIPE_PREFIX = "\\\\.\\pipe\\javatool";

    /**
     * Process handle used to enqueue every request; -1 once closed.
     */
    private volatile long handle;
    /**
     * Bitness flag passed to every request built in sendRequest.
     */
    private final boolean verified;

    public PipeChannel(int pid) throws ValidationException, IOException {
        super(pid);
        handle = AttachNative.winOpenProcess(pid);
        // Defaults to true so a failing bitness check still lets construction go on; the exception
        // is only printed.
        boolean verified = true;
        try {
            verified = AttachNative.winIs64BitHandle(handle, pid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.verified = verified;
        try {
            // Probe request with an empty pipe name; if it cannot be enqueued the handle is closed
            // here, because no caller ever gets the object to release it.
            sendRequest("", new String[] { "" });
        } catch (IOException e) {
            AttachNative.winCloseHandle(handle);
            throw new ValidationException(e.getMessage());
        }
    }

    @Override
    public synchronized void connect() throws IOException {
        if (handle != -1) {
            AttachNative.winCloseHandle(handle);
            handle = -1;
        }
    }

    @Override
    protected InputStream execute(String... args) throws ProcessingException, IOException {
        Random rnd = new Random();
        long hPipe = 0;
        String pipeName = "";
        // Up to five random names are tried; nextInt can be negative, so a name may end in a minus
        // sign and digits.
        for (int i = 0; hPipe == 0 && i < 5; i++) {
            pipeName = PIPE_PREFIX + rnd.nextInt();
            hPipe = AttachNative.winCreatePipe(pipeName);
        }
        if (hPipe == 0)
            throw new IOException("could not open pipe");
        // The new pipe is closed before throwing, so a release that raced ahead does not leave it
        // open.
        if (handle == -1) {
            AttachNative.winCloseHandle(hPipe);
            throw new IOException("already detached");
        }
        try {
            sendRequest(pipeName, args);
            // Waits for the target to connect to the pipe named in the request just enqueued.
            AttachNative.winConnectPipe(hPipe);
            WinPipeInputStream pis = new WinPipeInputStream(hPipe);
            // A nonzero status means the rest of the stream is error text, which is read whole and
            // handed to checkCommandFailure.
            int statusCode = readStatusCode(pis);
            if (statusCode != 0) {
                String response = readAllText(pis);
                pis.close();
                checkCommandFailure(response, args);
            }
            return pis;
        } catch (IOException e) {
            AttachNative.winCloseHandle(hPipe);
            throw e;
        }
    }

    private void sendRequest(String pipeName, String[] args) throws IOException {
        // Builds the request data for this pipe and these arguments; both parts must be non-null
        // before they are enqueued into the target through handle.
        WinAttachProvider provider = WinAttachProvider.attach(pipeName, args, verified);
        if (provider.response == null || provider.agentCode == null)
            throw new IOException("code not get enqueue data: " + provider.response + provider.agentCode);
        AttachNative.winEnqueue(handle, provider.response, provider.agentCode);
    }
    
    private static class WinPipeInputStream extends AbstractAttachProvider.PipeInputStream {
        private long handle;

        public WinPipeInputStream(long pHandle) {
            handle = pHandle;
        }

        @Override
        public int readNative(@NotNull byte[] buffer, int off, int len) throws IOException {
            return AttachNative.winReadPipe(handle, buffer, off, len);
        }

        @Override
        public synchronized void close() throws IOException {
            // -1 marks the handle as closed, so repeated close calls release it only once.
            if (handle != -1) {
                AttachNative.winCloseHandle(handle);
                handle = -1;
            }
        }
    }
}
