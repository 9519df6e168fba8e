/*
 * Builds a tournaments error panel from a JSON error object. The constructor inflates the layout
 * and fills the title, the close label and an optional message. It then rescales the inflated
 * views through TournamentsManager. The close button and the back key both send the same
 * thread-safe "tournaments view closed" message; the view does not remove itself.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.dormetix.doodlejumpmod.R;

import org.json.JSONObject;

public class TournamentsErrorView extends ConstraintLayout {
    private Context mContext = null;

    public TournamentsErrorView(Context context, JSONObject errorData) {
        super(context, null);

        mContext = context;

        // Inflation has to happen first, because the resize calls below look views up by id and
        // would get null before the layout exists.
        showErrorView(errorData);

        TournamentsManager.resizeAutoContainer(findViewById(R.id.errorContainer));
        TournamentsManager.resizeView(findViewById(R.id.titleLabel));
        TournamentsManager.resizeView(findViewById(R.id.infoLabel));
        TournamentsManager.resizeView(findViewById(R.id.closeBtn));
    }

    private void loadParentContainer(int parentContainerId) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(parentContainerId, this);
    }

    /**
     * Skips ids that are not in the inflated layout; otherwise it applies the shared tournament
     * typeface, then the text.
     */
    private void setTextAndFontForView(int viewId, String text) {
        android.widget.TextView textView = (android.widget.TextView)findViewById(viewId);
        if (textView != null) {
            textView.setTypeface(TournamentsManager.typeFace);
            textView.setText(text);
        }
    }

    private void showErrorView(JSONObject errorData) {
        loadParentContainer(R.layout.tournaments_error_view);

        setTextAndFontForView(R.id.titleLabel, TournamentsManager.instance.getString("TOURNAMENTS"));
        setTextAndFontForView(R.id.closeBtn, "close");

        android.widget.Button okButton = (android.widget.Button)findViewById(R.id.closeBtn);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_TournamentsViewClosed, null,0, 0);
                }
            });
        }

        try {
            // isNull is true both for a missing key and for an explicit JSON null, so in either
            // case the info label keeps the text the layout gives it.
            if (!errorData.isNull("message")) {
                setTextAndFontForView(R.id.infoLabel, errorData.getString("message"));
            }
        }
        catch (org.json.JSONException e) {
            Log.d("Doodle Jump", "error parsing json");
        }
    }

    /**
     * Routes the back key through the close button so both paths send the same closed message;
     * does nothing if the button is not in the layout.
     */
    public void onBackPressed() {
        android.widget.Button okButton = (android.widget.Button)findViewById(R.id.closeBtn);
        if (okButton != null) {
            okButton.performClick();
        }
    }
}
