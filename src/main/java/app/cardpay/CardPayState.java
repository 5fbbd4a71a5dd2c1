/*
 * An immutable value holding the card pay ActionStyle; equality, hash code and text form all
 * depend on that one field.
 */
package app.cardpay;

import com.obvator.welritec.paylibnative.ui.common.view.ActionStyle;

import kotlin.jvm.internal.Intrinsics;

public final class CardPayState {
   private final ActionStyle actionStyle;

   /**
    * A null style is rejected here, which lets hashCode call actionStyle.hashCode() without a null
    * check.
    */
   public CardPayState(ActionStyle actionStyle) {
      Intrinsics.checkNotNullParameter(actionStyle, "actionStyle");
      this.actionStyle = actionStyle;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CardPayState)) {
         return false;
      } else {
         return !Intrinsics.areEqual(this.actionStyle, ((CardPayState)other).actionStyle) ? false : true;
      }
   }

   public final ActionStyle getActionStyle() {
      return this.actionStyle;
   }

   @Override
   public int hashCode() {
      return this.actionStyle.hashCode();
   }

   @Override
   public String toString() {
      return "CardPayState(actionStyle=" + this.actionStyle + ')';
   }
}
