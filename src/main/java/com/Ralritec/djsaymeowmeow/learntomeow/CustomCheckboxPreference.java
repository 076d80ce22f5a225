/*
 * Passes each constructor form straight to CheckBoxPreference and changes only the binding step,
 * where the row's title view is looked up by the platform title id and switched to multi-line.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Extends the {@link CheckBoxPreference} so that the title text can wrap to multiple lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    /**
     * The constructors mirror the parent's, so the preference can be inflated from XML with
     * attributes and default styles.
     */
    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(final Context context,
                                    final AttributeSet attrs,
                                    final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(final Context context,
                                    final AttributeSet attrs,
                                    final int defStyleAttr,
                                    final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The superclass binds the row first; only then is the title view present and filled in to be
     * adjusted.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleView = (TextView)holder.findViewById(android.R.id.title);
        // A row layout without a view carrying android.R.id.title is left as it is.
        if (titleView != null) {
            // Applied on every bind, since the row's views are rebound each time this preference
            // is shown.
            titleView.setSingleLine(false);
        }
    }
}
