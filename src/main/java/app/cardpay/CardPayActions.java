/*
 * Card pay screen actions: show, hide and clear, plus getters for the title, subtitle and button
 * text.
 */
package app.cardpay;

import hf.a0_2;

public interface CardPayActions {
   void clear();

   void hide();

   a0_2 getButtonText();

   a0_2 getSubtitle();

   a0_2 getTitle();

   void show();
}
