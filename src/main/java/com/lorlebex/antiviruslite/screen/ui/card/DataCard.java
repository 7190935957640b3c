/*
 * Card bound to an AppInfo record. bind repeats the base setup, stores the data cast to AppInfo,
 * then calls populate and onAttached. The data is stored before populate runs, so subclasses can
 * read it there.
 */
package com.lorlebex.antiviruslite.screen.ui.card;

import android.content.Context;
import android.view.LayoutInflater;

import com.lorlebex.antiviruslite.data.AppInfo;

public abstract class DataCard extends InflatedCard {

    protected AppInfo data;

    public DataCard(Context ctx) {
        super(ctx);
    }

    @Override
    public void bind(int layerId, CardActionListener clickListener, CardDismissListener dismiss,
                     Object data) {
        inflater = LayoutInflater.from(context);
        this.layoutId = layerId;
        this.listener = clickListener;
        this.dismissListener = dismiss;
        view = createView(data);
        this.data = (AppInfo)data;
        populate(view);
        onAttached();
    }
}
