/*
 * Equality, hashing and text for a property reference. Every method casts this to PropertyRef, so
 * subclasses must also be PropertyRef. equals also compares the receiver, but hashCode leaves it
 * out, so objects that are equal still hash alike.
 */
package unnamed;

public abstract class KPropertyBase extends SerializableDelegateBase implements ReceiverProperty {
   @Override
   public boolean equals(Object other) {
      if (other == this) {
         return true;
      } else if (other instanceof KPropertyBase) {
         SerializableDelegateBase otherBase = (KPropertyBase)other;
         PropertyRef self = (PropertyRef)this;
         PropertyRef that = (PropertyRef)otherBase;
         return self.owner.equals(that.owner) &&
                 self.name.equals(that.name) &&
                 self.signature.equals(that.signature) &&
                 Equality.areEqual(this.receiver, otherBase.receiver);
      } else if (other instanceof ReceiverProperty) {
         // For any other ReceiverProperty, the comparison goes to that object's equals, given this
         // object's delegate.
         return other.equals(this.getDelegate());
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      PropertyRef self = (PropertyRef)this;
      return (self.owner.hashCode() * 31 + self.name.hashCode()) * 31 + self.signature.hashCode();
   }

   @Override
   public String toString() {
      ReflectedCallable delegate = this.getDelegate();
      // A delegate that is this object itself would recurse, so a fixed text built from the name
      // is used instead.
      return delegate != this ? delegate.toString() : StringHelper.newBuilder("property ").append(((PropertyRef)this).name).append(" (Kotlin reflection is not available)").toString();
   }
}
