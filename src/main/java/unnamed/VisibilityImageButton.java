/*
 * An ImageButton that records the visibility last set through setVisibility separately from
 * changes made with setVisibilityInternal(v, false). Code can therefore hide or show it
 * temporarily and still read back the caller-chosen value from getUserSetVisibility.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class VisibilityImageButton extends ImageButton {
   public int userSetVisibility;

   public VisibilityImageButton(Context context) {
      this(context, (AttributeSet)null);
   }

   public VisibilityImageButton(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public VisibilityImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      // Seeds the record with the visibility the superclass constructor left, such as one given by
      // an XML attribute.
      this.userSetVisibility = this.getVisibility();
   }

   /**
    * The real visibility always changes, but the recorded value only changes when fromUser is
    * true.
    */
   public final void setVisibilityInternal(int visibility, boolean fromUser) {
      super.setVisibility(visibility);
      if (fromUser) {
         this.userSetVisibility = visibility;
      }

   }

   public final int getUserSetVisibility() {
      return this.userSetVisibility;
   }

   @Override
   public void setVisibility(int visibility) {
      this.setVisibilityInternal(visibility, true);
   }
}
