/*
 * Plain message classes for the data model, each a final subclass of ProtoMessage with public
 * mutable fields, a shared zero-length EMPTY array used as the default for array fields of that
 * type, and value-based equals and hashCode. The types nest: an Envelope holds Entry elements and
 * one Config, an Entry points to a Group, a Group holds Range elements, and a Config holds Pair,
 * Flags, Counters and Version values. Because equals uses Arrays.equals and the field's own
 * equals, comparing two Envelopes walks that whole tree. Every equals and hashCode also takes in
 * the inherited fieldData, so two messages with equal declared fields still differ when fieldData
 * differs.
 */
package app.model;

import common.EmptyArrays;
import common.ProtoMessage;
import java.util.Arrays;
import protocol.Messages.Message;

/**
 * Message classes of the data model.
 */
public interface MessageTypes {

  /**
   * Top-level container tying a list of entries to one optional configuration and a title.
   */
  final class Envelope extends ProtoMessage {
    public static final Envelope[] EMPTY  = new Envelope[0] ;
    public Entry[] items  = Entry.EMPTY;
    public Config detail  = null          ;
    public String title  = ""            ;
    
    /**
     * Final and exact to the class via instanceof, and since the class itself is final, a subclass
     * can never make the comparison lopsided.
     */
    @Override public final boolean equals(Object o1) {
      if(o1 == this) return true;
      if(!(o1 instanceof Envelope)) return false;
      Envelope o = (Envelope)o1;
      // Arrays.equals compares items element by element with Entry.equals, so order matters and a
      // null array equals only another null array, not an empty one.
      return Arrays.equals(items, o.items)      &&
             (detail  == null ? o.detail  == null : detail .equals(o.detail ) ) &&
             (title  == null ? o.title  == null : title .equals(o.title ) ) &&
             (fieldData  == null ? o.fieldData  == null : fieldData .equals(o.fieldData ) );
    }

    /**
     * Fields are folded in the same order equals checks them; adding a field to one method without
     * the other breaks the rule that equal objects share a hash.
     */
    @Override public int hashCode() {
      int  h = 17;
      // A null array multiplies by 31 while an empty array leaves h unchanged, so with items null
      // h becomes 527 but with Entry.EMPTY it stays 17, matching equals treating the two as
      // different.
      if(items == null) h *= 31;
      else for(int i = 0; i < items.length; ++i) h = h * 31 + (items [i] == null ? 0 : items [i] .hashCode());
      // Null references contribute 0, mirroring the null-equals-null case in equals.
      h = h * 31 + (detail  == null ? 0 : detail .hashCode());
      h = h * 31 + (title  == null ? 0 : title .hashCode());
      h = h * 31 + (fieldData  == null ? 0 : fieldData .hashCode());
      return h;
    }

  }


  /**
   * One labelled item whose attribute is a protocol Message and whose group, when set, carries the
   * attribute lists and ranges.
   */
  final class Entry extends ProtoMessage {
    public static final Entry[] EMPTY  = new Entry[0] ;
    public String               label  = ""           ;
    public Message              attribute  = null         ;
    public Group                group  = null         ;
    
    /**
     * The attribute is compared with Message.equals, so its notion of equality decides whether two
     * entries match.
     */
    @Override public final boolean equals(Object o1) {
      if(o1 == this) return true;
      if(!(o1 instanceof Entry)) return false;
      Entry o = (Entry)o1;
      return (label  == null ? o.label  == null : label .equals(o.label ) ) &&
             (attribute  == null ? o.attribute  == null : attribute .equals(o.attribute ) ) &&
             (group  == null ? o.group  == null : group .equals(o.group ) ) &&
             (fieldData  == null ? o.fieldData  == null : fieldData .equals(o.fieldData ) );
    }

    /**
     * Each scalar or reference field is mixed with the usual multiply-by-31 step; int overflow
     * simply wraps and needs no handling.
     */
    @Override public int hashCode() {
      int  h = 17;
      h = h * 31 + (label  == null ? 0 : label .hashCode());
      h = h * 31 + (attribute  == null ? 0 : attribute .hashCode());
      h = h * 31 + (group  == null ? 0 : group .hashCode());
      h = h * 31 + (fieldData  == null ? 0 : fieldData .hashCode());
      return h;
    }

  }

  /**
   * Holds two attribute lists and a list of ranges; all three default to shared zero-length arrays
   * rather than null.
   */
  final class Group extends ProtoMessage {
    public static final Group[] EMPTY       = new Group[0] ;
    public Message[]            primaryAttributes       = Message.EMPTY  ;
    public Message[]            secondaryAttributes     = Message.EMPTY  ;
    public Range[]              ranges      = Range.EMPTY;
    
    /**
     * All three arrays must match in length, order and element values; swapping primary and
     * secondary attributes makes the groups unequal.
     */
    @Override public final boolean equals(Object o1) {
      if(o1 == this) return true;
      if(!(o1 instanceof Group)) return false;
      Group o = (Group)o1;
      return Arrays.equals(primaryAttributes, o.primaryAttributes)      &&
             Arrays.equals(secondaryAttributes, o.secondaryAttributes)      &&
             Arrays.equals(ranges, o.ranges)      &&
             (fieldData  == null ? o.fieldData  == null : fieldData .equals(o.fieldData ) );
    }

    /**
     * Each array is hashed element by element in turn, so moving an element from one array to the
     * next still changes the result, since the multiplier count before it shifts.
     */
    @Override public int hashCode() {
      int  h = 17;
      if(primaryAttributes == null) h *= 31;
      else for(int i = 0; i < primaryAttributes.length; ++i) h = h * 31 + (primaryAttributes [i] == null ? 0 : primaryAttributes [i] .hashCode());
      if(secondaryAttributes == null) h *= 31;
      else for(int i = 0; i < secondaryAttributes.length; ++i) h = h * 31 + (secondaryAttributes [i] == null ? 0 : secondaryAttributes [i] .hashCode());
      if(ranges == null) h *= 31;
      else for(int i = 0; i < ranges.length; ++i) h = h * 31 + (ranges [i] == null ? 0 : ranges [i] .hashCode());
      h = h * 31 + (fieldData  == null ? 0 : fieldData .hashCode());
      return h;
    }

  }

  /**
   * Named numeric span with an on/off switch and an offset; the default span runs from 0 up to the
   * largest int value.
   */
  final class Range extends ProtoMessage {
    public static final Range[] EMPTY    = new Range[0] ;
    public String               name     = ""           ;
    public long                 minimum     = 0            ;
    /**
     * The long holds the value of Integer.MAX_VALUE, so its high 32 bits are zero.
     */
    public long                 maximum     = 2147483647   ;
    public boolean              enabled     = false        ;
    public long                 offset     = 0            ;
    
    /**
     * Long and boolean fields are compared with ==, and name with String.equals.
     */
    @Override public final boolean equals(Object o1) {
      if(o1 == this) return true;
      if(!(o1 instanceof Range)) return false;
      Range o = (Range)o1;
      return (name  == null ? o.name  == null : name .equals(o.name ) ) &&
             minimum == o.minimum &&
             maximum == o.maximum &&
             enabled == o.enabled &&
             offset == o.offset &&
             (fieldData  == null ? o.fieldData  == null : fieldData .equals(o.fieldData ) );
    }

    /**
     * For the default maximum the fold below gives (int)(2147483647 ^ 0) = 2147483647, since the
     * shifted high half is zero.
     */
    @Override public int hashCode() {
      int  h = 17;
      h = h * 31 + (name  == null ? 0 : name .hashCode());
      // XOR of the high and low halves squeezes each long into an int so that a change in either
      // half alters the hash.
      h = h * 31 + (int)(minimum^(minimum >>> 32));
      h = h * 31 + (int)(maximum^(maximum >>> 32));
      // Booleans map to 1 or 2 instead of 0 or 1 so that both states shift the running hash.
      h = h * 31 + (enabled ? 1 : 2);
      h = h * 31 + (int)(offset^(offset >>> 32));
      h = h * 31 + (fieldData  == null ? 0 : fieldData .hashCode());
      return h;
    }

  }

  /**
   * Largest message: string lists, attribute and pair lists, three Flags lists, Counters, text
   * fields, an optional Version and a few scalars; arrays default to shared empty arrays and
   * strings to empty text.
   */
  final class Config extends ProtoMessage {
    public static final Config[] EMPTY       = new Config[0]     ;
    public String[]              names = EmptyArrays.STRINGS;
    public String[]              aliases = EmptyArrays.STRINGS;
    public Message[]             attributes        = Message.EMPTY     ;
    public Pair[]                pairs             = Pair.EMPTY        ;
    public Flags[]               sections          = Flags.EMPTY       ;
    public Flags[]               subsections  = Flags.EMPTY       ;
    public Flags[]               extras = Flags.EMPTY       ;
    public Counters[]            counters          = Counters.EMPTY    ;
    public String                prefix            = ""                ;
    public String                suffix            = ""                ;
    /**
     * Kept as text with a default of "0", so it is compared as a string, not numerically.
     */
    public String                revision          = "0"               ;
    public String                description           = ""                ;
    public Version               version           = null              ;
    public float                 scale      = 0.0F              ;
    public boolean               strict = false             ;
    public String[]              tags              = EmptyArrays.STRINGS     ;
    public int                   limit = 0                 ;
    
    /**
     * Every field takes part, arrays by Arrays.equals and nested messages by their own equals, so
     * a single differing element anywhere in the tree makes the configs unequal.
     */
    @Override public final boolean equals(Object o1) {
      if(o1 == this) return true;
      if(!(o1 instanceof Config)) return false;
      Config o = (Config)o1;
      return Arrays.equals(names, o.names)      &&
             Arrays.equals(aliases, o.aliases)      &&
             Arrays.equals(attributes, o.attributes)      &&
             Arrays.equals(pairs, o.pairs)      &&
             Arrays.equals(sections, o.sections)      &&
             Arrays.equals(subsections, o.subsections)      &&
             Arrays.equals(extras, o.extras)      &&
             Arrays.equals(counters, o.counters)      &&
             (prefix  == null ? o.prefix  == null : prefix .equals(o.prefix ) ) &&
             (suffix  == null ? o.suffix  == null : suffix .equals(o.suffix ) ) &&
             (revision  == null ? o.revision  == null : revision .equals(o.revision ) ) &&
             (description  == null ? o.description  == null : description .equals(o.description ) ) &&
             (version  == null ? o.version  == null : version .equals(o.version ) ) &&
             scale == o.scale &&
             strict == o.strict &&
             Arrays.equals(tags, o.tags)      &&
             limit == o.limit &&
             (fieldData  == null ? o.fieldData  == null : fieldData .equals(o.fieldData ) );
    }

    /**
     * Hashes fields in the same order equals lists them, with tags hashed after strict and before
     * limit.
     */
    @Override public int hashCode() {
      int  h = 17;
      if(names == null) h *= 31;
      else for(int i = 0; i < names.length; ++i) h = h * 31 + (names [i] == null ? 0 : names [i] .hashCode());
      if(aliases == null) h *= 31;
      else for(int i = 0; i < aliases.length; ++i) h = h * 31 + (aliases [i] == null ? 0 : aliases [i] .hashCode());
      if(attributes == null) h *= 31;
      else for(int i = 0; i < attributes.length; ++i) h = h * 31 + (attributes [i] == null ? 0 : attributes [i] .hashCode());
      if(pairs == null) h *= 31;
      else for(int i = 0; i < pairs.length; ++i) h = h * 31 + (pairs [i] == null ? 0 : pairs [i] .hashCode());
      if(sections == null) h *= 31;
      else for(int i = 0; i < sections.length; ++i) h = h * 31 + (sections [i] == null ? 0 : sections [i] .hashCode());
      if(subsections == null) h *= 31;
      else for(int i = 0; i < subsections.length; ++i) h = h * 31 + (subsections [i] == null ? 0 : subsections [i] .hashCode());
      if(extras == null) h *= 31;
      else for(int i = 0; i < extras.length; ++i) h = h * 31 + (extras [i] == null ? 0 : extras [i] .hashCode());
      if(counters == null) h *= 31;
      else for(int i = 0; i < counters.length; ++i) h = h * 31 + (counters [i] == null ? 0 : counters [i] .hashCode());
      h = h * 31 + (prefix  == null ? 0 : prefix .hashCode());
      h = h * 31 + (suffix  == null ? 0 : suffix .hashCode());
      h = h * 31 + (revision  == null ? 0 : revision .hashCode());
      h = h * 31 + (description  == null ? 0 : description .hashCode());
      h = h * 31 + (version  == null ? 0 : version .hashCode());
      // Mixes the float through its raw bit pattern from Float.floatToIntBits.
      h = h * 31 + (Float.floatToIntBits(scale ) );
      h = h * 31 + (strict ? 1 : 2);
      if(tags == null) h *= 31;
      else for(int i = 0; i < tags.length; ++i) h = h * 31 + (tags [i] == null ? 0 : tags [i] .hashCode());
      h = h * 31 + limit;
      h = h * 31 + (fieldData  == null ? 0 : fieldData .hashCode());
      return h;
    }

  }
  
  /**
   * Ten parallel-looking int arrays; only the arrays themselves are stored, and nothing here
   * checks that their lengths agree.
   */
  final class Counters extends ProtoMessage {
    public static final Counters[] EMPTY = new Counters[0];
    public int[]                   ids = EmptyArrays.INTS;
    public int[]                   sizes = EmptyArrays.INTS;
    public int[]                   offsets = EmptyArrays.INTS;
    public int[]                   weights = EmptyArrays.INTS;
    public int[]                   widths = EmptyArrays.INTS;
    public int[]                   heights = EmptyArrays.INTS;
    public int[]                   starts = EmptyArrays.INTS;
    public int[]                   ends = EmptyArrays.INTS;
    public int[]                   steps = EmptyArrays.INTS;
    public int[]                   limits = EmptyArrays.INTS;
    
    /**
     * Arrays.equals on int arrays compares lengths then values, so two Counters with the same
     * numbers in a different array are unequal.
     */
    @Override public final boolean equals(Object o1) {
      if(o1 == this) return true;
      if(!(o1 instanceof Counters)) return false;
      Counters o = (Counters)o1;
      return Arrays.equals(ids, o.ids)      &&
             Arrays.equals(sizes, o.sizes)      &&
             Arrays.equals(offsets, o.offsets)      &&
             Arrays.equals(weights, o.weights)      &&
             Arrays.equals(widths, o.widths)      &&
             Arrays.equals(heights, o.heights)      &&
             Arrays.equals(starts, o.starts)      &&
             Arrays.equals(ends, o.ends)      &&
             Arrays.equals(steps, o.steps)      &&
             Arrays.equals(limits, o.limits)      &&
             (fieldData  == null ? o.fieldData  == null : fieldData .equals(o.fieldData ) );
    }

    /**
     * Int elements are added directly; with ids = {3} and everything else empty or null-free, h
     * goes from 17 to 17*31+3 = 530 before the remaining arrays.
     */
    @Override public int hashCode() {
      int  h = 17;
      if(ids == null) h *= 31;
      else for(int i = 0; i < ids.length; ++i) h = h * 31 + ids [i];
      if(sizes == null) h *= 31;
      else for(int i = 0; i < sizes.length; ++i) h = h * 31 + sizes [i];
      if(offsets == null) h *= 31;
      else for(int i = 0; i < offsets.length; ++i) h = h * 31 + offsets [i];
      if(weights == null) h *= 31;
      else for(int i = 0; i < weights.length; ++i) h = h * 31 + weights [i];
      if(widths == null) h *= 31;
      else for(int i = 0; i < widths.length; ++i) h = h * 31 + widths [i];
      if(heights == null) h *= 31;
      else for(int i = 0; i < heights.length; ++i) h = h * 31 + heights [i];
      if(starts == null) h *= 31;
      else for(int i = 0; i < starts.length; ++i) h = h * 31 + starts [i];
      if(ends == null) h *= 31;
      else for(int i = 0; i < ends.length; ++i) h = h * 31 + ends [i];
      if(steps == null) h *= 31;
      else for(int i = 0; i < steps.length; ++i) h = h * 31 + steps [i];
      if(limits == null) h *= 31;
      else for(int i = 0; i < limits.length; ++i) h = h * 31 + limits [i];
      h = h * 31 + (fieldData  == null ? 0 : fieldData .hashCode());
      return h;
    }

  }  
  /**
   * Three-part version number whose defaults read as major 1, minor 0, patch 0.
   */
  final class Version extends ProtoMessage {
    public static final Version[] EMPTY  = new Version[0];
    public int           major  = 1          ;
    public int           minor  = 0          ;
    public int           patch  = 0          ;
    
    @Override public final boolean equals(Object o1) {
      if(o1 == this) return true;
      if(!(o1 instanceof Version)) return false;
      Version o = (Version)o1;
      return major == o.major &&
             minor == o.minor &&
             patch == o.patch &&
             (fieldData  == null ? o.fieldData  == null : fieldData .equals(o.fieldData ) );
    }

    /**
     * With the defaults and fieldData null the steps run 528, 16368, 507408, then 15729648.
     */
    @Override public int hashCode() {
      int  h = 17;
      h = h * 31 + major;
      h = h * 31 + minor;
      h = h * 31 + patch;
      h = h * 31 + (fieldData  == null ? 0 : fieldData .hashCode());
      return h;
    }

  }

  /**
   * Int values plus start and end positions and two boolean switches.
   */
  final class Flags extends ProtoMessage {
    public static final Flags[] EMPTY    = new Flags[0] ;
    public int[]        values       = EmptyArrays.INTS;
    public int          start        = 0            ;
    public int          end          = 0            ;
    public boolean      compact      = false        ;
    public boolean      inverted     = false        ;
    
    /**
     * The values array and both positions must match exactly, and both switches must agree.
     */
    @Override public final boolean equals(Object o1) {
      if(o1 == this) return true;
      if(!(o1 instanceof Flags)) return false;
      Flags o = (Flags)o1;
      return Arrays.equals(values, o.values)      &&
             start == o.start &&
             end == o.end &&
             compact == o.compact &&
             inverted == o.inverted &&
             (fieldData  == null ? o.fieldData  == null : fieldData .equals(o.fieldData ) );
    }

    /**
     * Values are folded first, then the scalars in declaration order, each boolean as 1 or 2.
     */
    @Override public int hashCode() {
      int  h = 17;
      if(values == null) h *= 31;
      else for(int i = 0; i < values.length; ++i) h = h * 31 + values [i];
      h = h * 31 + start;
      h = h * 31 + end;
      h = h * 31 + (compact ? 1 : 2);
      h = h * 31 + (inverted ? 1 : 2);
      h = h * 31 + (fieldData  == null ? 0 : fieldData .hashCode());
      return h;
    }

  }
  
  /**
   * Two ints kept as one message so lists of them can be stored in Config.pairs.
   */
  final class Pair extends ProtoMessage {
    public static final Pair[] EMPTY  = new Pair[0] ;
    public int                 first  = 0           ;
    public int                 second  = 0          ;
    
    @Override public final boolean equals(Object o1) {
      if(o1 == this) return true;
      if(!(o1 instanceof Pair)) return false;
      Pair o = (Pair)o1;
      return first == o.first &&
             second == o.second &&
             (fieldData  == null ? o.fieldData  == null : fieldData .equals(o.fieldData ) );
    }

    /**
     * For first 1, second 2 and fieldData null, h runs 17, 528, 16370 and ends at 507470.
     */
    @Override public int hashCode() {
      int  h = 17;
      h = h * 31 + first;
      h = h * 31 + second;
      h = h * 31 + (fieldData  == null ? 0 : fieldData .hashCode());
      return h;
    }

  }
  
  
}
