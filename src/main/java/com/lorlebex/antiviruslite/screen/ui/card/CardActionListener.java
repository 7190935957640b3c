/*
 * Callback that BaseCard.onAction forwards a card's tap to.
 */
package com.lorlebex.antiviruslite.screen.ui.card;

public interface CardActionListener {
    void onAction();
}
