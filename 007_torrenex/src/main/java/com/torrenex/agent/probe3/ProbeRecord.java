/*
 * Identifies a probe by numeric id, with a display name and a flag, and writes the id and name to
 * a data stream. Equality and hash use only the id, so records with the same id but different
 * names or flags count as one in sets and maps.
 */
package com.torrenex.agent.probe3;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Information class containing probe attributes.
 */
public final class ProbeRecord implements Serializable {
   private int id;

   private String name;

   /**
    * SampleRecorder.serialize writes a record only while this is false and then sets it, so each
    * record is sent once.
    */
   private boolean enabled;

   static final int MAX_STRING_LENGTH = 10000;

   public ProbeRecord(int id, String name) {
      this.id = id;
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public int getId() {
      return id;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (other == null || getClass() != other.getClass()) {
         return false;
      }

      ProbeRecord probeRecord = (ProbeRecord) other;

      if (id != probeRecord.id) {
         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      return id;
   }

   public void writeTo(DataOutputStream out) throws IOException {
      out.writeInt(id);
      writeString(out, name);
   }

   /**
    * Null is written as the text <null>, and strings over 10000 chars are cut to their first
    * 10000. At most three bytes per char, that stays under the 65535-byte limit of writeUTF.
    */
   public static void writeString(DataOutputStream out, String s) throws IOException {
      if (s == null) {
         out.writeUTF("<null>");
      } else if (s.length() > MAX_STRING_LENGTH) {
         out.writeUTF(s.substring(0, MAX_STRING_LENGTH));
      } else {
         out.writeUTF(s);
      }
   }

   @Override
   public String toString() {
      return name;
   }
}
