/*
 * Adds nothing to AsyncCard and only passes the context through.
 */
package com.lorlebex.antiviruslite.screen.ui.card;

import android.content.Context;

public abstract class InflatedCard extends AsyncCard {

    public InflatedCard(Context ctx) {
        super(ctx);
    }
}
