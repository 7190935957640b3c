/*
 * Callback that BaseCard.onDismissed notifies, when one is set.
 */
package com.lorlebex.antiviruslite.screen.ui.card;

public interface CardDismissListener {
    void onDismissed();
}
