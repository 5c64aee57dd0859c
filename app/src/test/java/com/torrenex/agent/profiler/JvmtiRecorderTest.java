package com.torrenex.agent.profiler;

import com.torrenex.agent.request.RecordingRequest;

import org.junit.jupiter.api.Test;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An on-demand sampling run needs the agent's JVMTI library, which a plain VM has not got: the run fails
 * instead of recording, and so does every later one.
 */
class JvmtiRecorderTest {

	@Test
	void samplingFailsWithoutTheLibrary() throws Exception {
		for (int i = 0; i < 2; i++) {
			ExecutionException e = assertThrows(ExecutionException.class,
					() -> JvmtiRecorder.recordAsync(new RecordingRequest(1, 5, 0, false)).get(30, TimeUnit.SECONDS));
			assertEquals("could not enable JVMTI", e.getCause().getMessage());
		}
	}
}
