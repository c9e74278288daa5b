/*
 * Key and value notification that does not name a metric. The no-argument base constructor fills
 * in the empty placeholder name, so every notify message reports the same metric name and equality
 * rests on the key and value.
 */
package com.belberen.mad.protocol;

/**
 * A notification: one key and value, with no metric name.
 */
public class MadMessageNotify extends AbstractMadMessage {
   protected final String _key;
   protected final String _value;
   
   /**
    * Neither string is checked; either may be null, and hashCode and equals treat null as a
    * distinct value.
    */
   public MadMessageNotify(String key, String value) {
      _key = key;
      _value = value;
   }

   @Override
   public MadMessageType getType() {
      return MadMessageType.MAD_MSG_NOTIFY;
   }

   public String getKey() {
      return _key;
   }

   public String getValue() {
      return _value;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      // The base hash comes from the type and the shared placeholder name, so it is the same for
      // all notify messages.
      int result = super.hashCode();
      result = prime * result + ((_key == null) ? 0 : _key.hashCode());
      result = prime * result + ((_value == null) ? 0 : _value.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (!super.equals(obj))
         return false;
      if (getClass() != obj.getClass())
         return false;
      MadMessageNotify other = (MadMessageNotify) obj;
      if ((_key == null) ? other._key != null : !_key.equals(other._key))
         return false;
      return (_value == null) ? other._value == null : _value.equals(other._value);
   }

   @Override
   public <T> T accept(MadMessageVisitor<T> visitor) {
      return visitor.visit(this);
   }

}
