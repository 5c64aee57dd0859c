/*
 * Holds the HTTP client probe settings: how URLs become hotspot names, whether a script filters
 * the tracked URLs, when timing ends, and whether the full query is kept. load reads them from a
 * config node after the inherited settings, while readFrom and writeTo copy the same four keys
 * from and to another object. changesFrom sorts a difference into a core change or a timing-only
 * change. The two script getters hand back a script reference only while the matching mode is
 * SCRIPT.
 */
package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.callback.NameMapper;
import com.torrenex.agent.base.callback.StringMatcher;
import com.torrenex.agent.base.change.ChangeKind;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe.ContextStore;

import java.io.IOException;
import java.util.EnumSet;

public class HttpClientConfig extends ClassNames
{
   /**
    * Key names shared by load, readFrom and writeTo, so all three read and write the same entries.
    */
   private static final String FULL_QUERY_KEY = "fullQuery";
   private static final String HOTSPOT_TYPE_KEY = "hotspotType";
   private static final String TRACKING_TYPE_KEY = "trackingType";
   private static final String TIMING_KEY = "timing";
   
   /**
    * These public names are both the getRef keys and the names listed by getScriptNames.
    */
   public static final String HOTSPOT_SCRIPT = "hotspotScript";
   public static final String TRACKING_SCRIPT = "trackingScript";
   private static final UrlStyle DEFAULT_HOTSPOT_TYPE = UrlStyle.WITHOUT_QUERY;
   private static final TrackingMode DEFAULT_TRACKING_TYPE = TrackingMode.ALL;
   public static final TimingMode DEFAULT_TIMING = TimingMode.BODY_CONSUMED;
   private static final boolean DEFAULT_FULL_QUERY = false;
   
   private boolean fullQuery = DEFAULT_FULL_QUERY;
   private UrlStyle hotspotType = DEFAULT_HOTSPOT_TYPE;
   private TrackingMode trackingType = DEFAULT_TRACKING_TYPE;
   private TimingMode timing = DEFAULT_TIMING;
   
   public UrlStyle getHotspotType()
   {
      return hotspotType;
   }
   
   public void setHotspotType(UrlStyle hotspotType)
   {
      this.hotspotType = hotspotType;
   }
   
   public TrackingMode getTrackingType()
   {
      return trackingType;
   }
   
   public void setTrackingType(TrackingMode type)
   {
      this.trackingType = type;
   }
   
   public TimingMode getTiming()
   {
      return timing;
   }
   
   public void setTiming(TimingMode timing)
   {
      this.timing = timing;
   }
   
   public boolean isFullQuery()
   {
      return fullQuery;
   }
   
   public void setFullQuery(boolean fullQuery)
   {
      this.fullQuery = fullQuery;
   }

   public NameMapper getHotspotScript()
   {
      // A script can stay configured while its mode is something else; it is then ignored and null
      // is returned.
      if (getHotspotType() == UrlStyle.SCRIPT)
         return (NameMapper) getRef(HOTSPOT_SCRIPT);
      return null;
   }

   public StringMatcher getTrackingScript()
   {
      if (getTrackingType() == TrackingMode.SCRIPT)
         return (StringMatcher) getRef(TRACKING_SCRIPT);
      return null;
   }

   @Override
   public void load(ConfigNode config) throws IOException
   {
      // Inherited settings load first, then the four keys of this class.
      super.load(config);
      hotspotType = UrlStyle.fromValue(config.getString(HOTSPOT_TYPE_KEY, ""), hotspotType);
      // An absent key gives "", which matches no TrackingMode or TimingMode value, so fromValue
      // returns the current field and the setting is unchanged.
      trackingType = TrackingMode.fromValue(config.getString(TRACKING_TYPE_KEY, ""), trackingType);
      timing = TimingMode.fromValue(config.getString(TIMING_KEY, ""), timing);
      fullQuery = config.getBoolean(FULL_QUERY_KEY, fullQuery);
   }
   
   @Override
   public void readFrom(Object dest)
   {
      // Uses the same keys and the same fallback to the current value as load.
      hotspotType = UrlStyle.fromValue(getString(dest, HOTSPOT_TYPE_KEY, ""), hotspotType);
      trackingType = TrackingMode.fromValue(getString(dest, TRACKING_TYPE_KEY, ""), trackingType);
      timing = TimingMode.fromValue(getString(dest, TIMING_KEY, ""), timing);
      fullQuery = getBoolean(dest, FULL_QUERY_KEY, fullQuery);
   }

   @Override
   public void writeTo(Object dest)
   {
      // Each value is passed together with its default, so the store can compare the two.
      putString(dest, HOTSPOT_TYPE_KEY, hotspotType.getValue(), DEFAULT_HOTSPOT_TYPE.getValue());
      putString(dest, TRACKING_TYPE_KEY, trackingType.getValue(), DEFAULT_TRACKING_TYPE.getValue());
      putString(dest, TIMING_KEY, timing.getValue(), DEFAULT_TIMING.getValue());
      putBoolean(dest, FULL_QUERY_KEY, fullQuery, DEFAULT_FULL_QUERY);
   }
   
   @Override
   public EnumSet<ChangeKind> changesFrom(ClassNames other)
   {
      // A null or a different class counts as a core change.
      if (other == null || getClass() != other.getClass())
         return EnumSet.of(ChangeKind.CORE);
      EnumSet<ChangeKind> changes = EnumSet.noneOf(ChangeKind.class);
      HttpClientConfig that = (HttpClientConfig) other;
      // Any change to naming, tracking or the query flag is core; a change to timing alone gives
      // only HTTP_CLIENT_TIMING, and equal settings give an empty set.
      if (this.hotspotType != that.hotspotType || this.trackingType != that.trackingType || this.fullQuery != that.fullQuery)
         changes.add(ChangeKind.CORE);
      if (this.timing != that.timing)
         changes.add(ChangeKind.HTTP_CLIENT_TIMING);
      return changes;
   }
   
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null || getClass() != obj.getClass())
         return false;
      HttpClientConfig that = (HttpClientConfig) obj;
      // Only the four fields of this class are compared; inherited state is not part of equality.
      if (this.hotspotType != that.hotspotType)
         return false;
      if (this.trackingType != that.trackingType)
         return false;
      if (this.timing != that.timing)
         return false;
      if (this.fullQuery != that.fullQuery)
         return false;
      return true;
   }
   
   @Override
   public int hashCode()
   {
      // Combines the same four fields that equals compares, so equal configs give equal hashes.
      int result = hotspotType.hashCode();
      result = 31 * result + trackingType.hashCode();
      result = 31 * result + timing.hashCode();
      result = 31 * result + (fullQuery ? 1 : 0);
      return result;
   }
   
   @Override
   public String[] getScriptNames()
   {
      return new String[] {
            "hotspotScript",
            "trackingScript"
      };
   }

   @Override
   public String[] getParamTypes(String scriptName)
   {
      // scriptName is ignored: both scripts get the same two parameters, a context store and the
      // URL string.
      return new String[] { 
            ContextStore.class.getName(), 
            "java.lang.String"
      };
   }

   @Override
   public String[] getParamNames(String scriptName)
   {
      return new String[] { "scriptContext", "url" };
   }

   @Override
   public Class getFieldType(String name)
   {
      // The hotspot script has result type String; any other name, including the tracking script,
      // gets boolean.
      if (HOTSPOT_SCRIPT.equals(name))
         return String.class;
      return boolean.class;
   }

   @Override
   public Class getFieldClass(String name)
   {
      if (HOTSPOT_SCRIPT.equals(name))
         return NameMapper.class;
      return StringMatcher.class;
   }

   @Override
   public boolean isSet(String name)
   {
      // A script name counts as set only while its mode is SCRIPT; every other name is left to the
      // superclass.
      if (HOTSPOT_SCRIPT.equals(name))
         return hotspotType == UrlStyle.SCRIPT;
      if (TRACKING_SCRIPT.equals(name))
         return trackingType == TrackingMode.SCRIPT;
      return super.isSet(name);
   }
}
