package nl.syrira.pvm.xml.route.qi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Map values to limited set and/or randomizes them.
 *
 * Example:
 *
 * <code>
 * <bean name="dg" class="....Obfuscator">
 *   <property name="mapUnmappedToUnknown" value="false" /> <!-- default is 'true' -->
 *   <property name="mapping">
 *     <map>
 *     <entry key="apples">
 *       <list>
 *         <value>green</value>
 *         <value>red</value>
 *       </list>
 *     </entry>
 *     <entry key="bananas">
 *       <list>
 *         <value>yellow</value>
 *       </list>
 *     </entry>
 *     ...
 *     </map>
 *   </property>
 * </bean>
 * </code>
 *
 * Note:
 *  when {@link #setMapUnmappedToUnknown(boolean)} is false and no mapping
 *  exists, the original value is preserved.
 *
 *
 */
public class Obfuscator {
  Collection<String> unkown;
  Map<String, Collection<String>> mapping;

  /**
   * If no mapping exists/ does not match any item in the key set,
   * the Obfuscator reverts to using the {@link #unkown} mapping.
   */
  boolean mapUnmappedToUnknown = true;

  /**
   * A fresh shuffle on each call means the same value can map to different outputs. Mapping lists
   * must be non-empty, or get(0) throws.
   */
  public String obfuscate(String value) {
    Collection<String> m = selectMapping(value);
    if (m == null) {
      return value;
    }
    List<String> l = new ArrayList<>(m);
    Collections.shuffle(l);
    return l.get(0);
  }

  /**
   * Blank values skip mapping and use unkown even when mapUnmappedToUnknown is false. A null
   * result keeps the original value.
   */
  Collection<String> selectMapping(String value) {
    Collection<String> m = null;
    if (StringUtils.isBlank(value)) {
      m = unkown;
    }
    else {
      m = mapping.get(value);
      if (m == null) {
        // The first case-insensitive or trimmed match in map iteration order wins. For a HashMap,
        // that order is unspecified among keys that differ only by case or whitespace.
        for (Map.Entry<String, Collection<String>> e : mapping.entrySet()) {
          if (e.getKey().equalsIgnoreCase(value)
            || e.getKey().trim().equalsIgnoreCase(value.trim()))
          {
            m = e.getValue();
            break;
          }
        }
      }
      if (m == null && mapUnmappedToUnknown) {
        m = unkown;
      }
    }
    return m;
  }

  public void setUnkown(List<String> unkown) {
    this.unkown = unkown;
  }

  public void setMapping(Map<String, Collection<String>> mapping) {
    this.mapping = mapping;
  }

  public void setMapUnmappedToUnknown(boolean mapUnmappedToUnknown) {
    this.mapUnmappedToUnknown = mapUnmappedToUnknown;
  }

}
