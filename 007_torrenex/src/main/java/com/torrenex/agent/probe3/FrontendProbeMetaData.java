/*
 * Holds a probe's meta data as read from a binary stream and answers index and label queries over
 * the inherited chart series. readFields must run first: it fills the name, payload type and
 * extended flag, and only when the flag is set does it read the series data through the inherited
 * read, which getProbeAt and describePayloadType then use.
 */
package com.torrenex.agent.probe3;

import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.telemetry.model.TelemetryDescriptor;
import com.torrenex.agent.common.collections.HashIntMap;

import java.io.DataInput;
import java.io.IOException;

/** Value holder for probe meta data. */
public class FrontendProbeMetaData extends ChartDescriptor {
   private String probeName;

   private int payloadType;

   private boolean extendedMetaAvailable;

   private HashIntMap<TelemetryDescriptor> activeProbes;

   /**
    * Fields are read in the writer's order: a UTF name, an int payload type, then a boolean flag.
    * A false flag leaves the inherited chart data untouched.
    */
   public void readFields(DataInput dataInput, int protocolVersion) throws IOException {
      probeName = dataInput.readUTF();
      payloadType = dataInput.readInt();
      extendedMetaAvailable = dataInput.readBoolean();

      if (extendedMetaAvailable) {
         read(dataInput, probeName, protocolVersion);
      }
   }

   /**
    * On the first call, builds a compact index over only the series whose kind is non-zero, then
    * reuses it, so series read later are not seen. Example: kinds 0, 3, 0, 5 map index 0 to the
    * second series and index 1 to the fourth.
    */
   public TelemetryDescriptor getProbeAt(int idx) {
      if (activeProbes == null) {
         activeProbes = new HashIntMap<TelemetryDescriptor>();

         int realIdx = 0;
         for (TelemetryDescriptor probe : getSeries()) {
            if (probe.getKind() != 0) {
               activeProbes.put(realIdx++, probe);
            }
         }
      }

      return activeProbes.get(idx);
   }

   public String getProbeName() {
      return probeName;
   }

   public int getPayloadType() {
      return payloadType;
   }

   public boolean isExtendedMetaDataAvailable() {
      return extendedMetaAvailable;
   }

   @Override
   public String toString() {
      return "FrontendProbeMetaData{" + "probeName='" + probeName + '\'' + ", payloadType=" + payloadType
            + ", extendedMetaDataAvailable=" + extendedMetaAvailable + '}' + " " + super.toString();
   }

   /**
    * A name starting with a digit gets the custom. prefix and any other name gets builtin., so 42x
    * becomes custom.42x. An empty name throws from charAt(0).
    */
   public static String qualifyProbeName(String name) {
      String probeName;
      if (Character.isDigit(name.charAt(0))) {
         probeName = "custom." + name;
      } else {
         probeName = "builtin." + name;
      }
      return probeName;
   }

   /**
    * Codes 0 to 2 map to fixed labels. From 10 up, the code minus 10 indexes the series names, so
    * 12 gives the third name. Codes 3 to 9, negative codes and codes past the last name give the
    * invalid marker. The parameter hides the field of the same name.
    */
   public String describePayloadType(int payloadType) {
      switch (payloadType) {
      case 0:
         return "Default";
      case 1:
         return getOpenLabel();
      case 2:
         return getCloseLabel();
      default:
         int realType = payloadType - 10;
         String[] seriesNames = getSeriesNames();
         if (realType >= 0 && realType < seriesNames.length) {
            return seriesNames[realType];
         }
         return "<invalid type " + payloadType + ">";
      }
   }
}
