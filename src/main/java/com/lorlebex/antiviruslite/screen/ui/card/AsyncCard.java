/*
 * Adds a populate hook and an attach/detach lifecycle to the base card. bind inflates the layout,
 * fills it through populate, then calls onAttached, and dismissal calls onDetached after notifying
 * the dismiss listener.
 */
package com.lorlebex.antiviruslite.screen.ui.card;

import android.content.Context;
import android.view.View;

public abstract class AsyncCard extends BaseCard {

    public String tag = "cardAync";

    public AsyncCard(Context ctx) {
        super(ctx);
    }

    @Override
    public void bind(int layerId, CardActionListener clickListener, CardDismissListener dismiss,
                     Object data) {
        super.bind(layerId, clickListener, dismiss, data);
        // This runs only after super.bind has set view, so subclasses can look up children of the
        // inflated layout here.
        populate(view);
        onAttached();
    }

    public abstract void populate(View v);

    @Override
    public void onDismissed() {
        super.onDismissed();
        onDetached();
    }

    @Override
    protected final View createView(Object data) {
        view = inflater.inflate(layoutId, null);
        return view;
    }
}
