package com.torrenex.agent.probe3;

import com.torrenex.agent.probe2.Recorder;

/**
 * Observer which is notified of new samples.
 */
public interface SampleListener {
   /**
    * Notification of a batch of samples.
    * 
    * @param recorder
    *           used to collect probe
    * @param sampleData
    *           the sample values
    */
   void onSampleBatch(Recorder recorder, long[] sampleData);
}
