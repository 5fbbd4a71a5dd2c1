/*
 * View side of card pay: a state getter, dismiss, a progress toggle and a suspend load taking a
 * Continuation.
 */
package app.cardpay;

import app.base.BaseViewModel;

import kotlin.coroutines.Continuation;

public interface CardPayView extends BaseViewModel {
   void dismiss();

   hf.d_2 getState();

   void setProgressVisible(boolean visible);

   Object load(Continuation continuation);
}
