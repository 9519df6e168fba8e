/*
 * Renders one prize plate from a prize-bundle JSON object. initWithInformation fills in the prize
 * title, the rank range text and the image, and setPlateIndex sets the heading from the plate's
 * position. Callers in this code create the plate with null attributes, call initWithInformation
 * and then setPlateIndex, and add it to a LinearLayout. Adding it to a layout triggers
 * onAttachedToWindow, which sets the plate to a fixed size scaled by screen density and
 * TournamentsManager.viewScale.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.res.Resources;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormetix.doodlejumpmod.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TournamentPrizePlateView extends ConstraintLayout
{
    private Context mContext = null;
    private boolean sizeAligned = false;
    
    /**
     * The layout is inflated into this view straight away, so the setters below can find their
     * children.
     */
    public TournamentPrizePlateView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.tournament_prize_plate_view, this);
    }
    
    private void setTextAndFontsForView(String plateTitle, String prizeTitle)
    {
        TextView plateTitleLabel = (TextView)findViewById(R.id.titleLabel);
        if (plateTitleLabel != null)
        {
            plateTitleLabel.setTypeface(TournamentsManager.typeFace);
            plateTitleLabel.setText(plateTitle);
        }
        
        TextView plateDescLabel = (TextView)findViewById(R.id.subTitleLabel);
        if (plateDescLabel != null)
        {
            plateDescLabel.setTypeface(TournamentsManager.typeFace);
            plateDescLabel.setText(prizeTitle);
        }
        
        TextView plateTimeLabel = (TextView)findViewById(R.id.timeLabel);
        if (plateTimeLabel != null)
        {
            plateTimeLabel.setTypeface(TournamentsManager.typeFace);
        }
    }
    
    /**
     * Reads "title", "rankFrom" and "rankTo" before touching any view, so if one is missing the
     * labels stay untouched. A missing "imageUrl" throws only after the labels are set, which
     * leaves them set but the image unloaded.
     */
    public void initWithInformation(JSONObject prizeInfo)
    {
        if (prizeInfo != null)
        {
            try
            {
                String infoText = prizeInfo.getString("title");
                int rankFrom = prizeInfo.getInt("rankFrom");
                int rankTo = prizeInfo.getInt("rankTo");
                
                TextView infoLabel = (TextView)findViewById(R.id.infoLabel);
                if (infoLabel != null)
                {
                    infoLabel.setTypeface(TournamentsManager.typeFace);
                    infoLabel.setText(infoText);
                }
                
                String rankingSubstr;
                // Example: a bundle for rank 1 to 1 uses RANK_SINGLE with one argument, while a
                // bundle for ranks 4 to 10 uses RANK_COMPLEX with 4 and 10.
                if (rankFrom == rankTo)
                    rankingSubstr = String.format(TournamentsManager.instance.getString("RANK_SINGLE"), rankFrom);
                else
                    rankingSubstr = String.format(TournamentsManager.instance.getString("RANK_COMPLEX"), rankFrom, rankTo);
                
                TextView subInfoLabel = (TextView)findViewById(R.id.subTitleLabel);
                if (subInfoLabel != null)
                {
                    subInfoLabel.setTypeface(TournamentsManager.typeFace);
                    subInfoLabel.setText(rankingSubstr);
                }
    
                // iconView is cast and used without a null check.
                NetImageView prizeImage = (NetImageView)findViewById(R.id.iconView);
                prizeImage.processUrl(prizeInfo.getString("imageUrl"));
            }
            catch (JSONException e)
            {
                Log.d("Doodle Jump", "error parsing json");
            }
        }
    }
    
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        // sizeAligned is set even when there is no parent, so a later attach does not retry the
        // sizing.
        if (!sizeAligned)
        {
            View view = (View) getParent();
            if (view != null)
            {
                ConstraintLayout plate = (ConstraintLayout)findViewById(R.id.tournamentprizeplate);
                
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                float scaling = TournamentsManager.viewScale;
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)plate.getLayoutParams();
                // Fixed base size of 100 by 176 dp, multiplied by viewScale. For example, density
                // 2.0 with viewScale 1.0 gives 200 by 352 pixels.
                mlp.width = (int)(100.0f * metrics.density * scaling);
                mlp.height = (int)(176.0f * metrics.density * scaling);
                plate.setLayoutParams(mlp);
                
                for (int i = 0; i < plate.getChildCount(); ++i)
                    TournamentsManager.resizeView(plate.getChildAt(i));
            }
            
            sizeAligned = true;
        }
    }
    
    /**
     * Indices 0, 1 and 2 get the first, second and third prize headings. Any other index, such as
     * 3 or -1, sets an empty heading.
     */
    public void setPlateIndex(int plateIndex)
    {
        String plateTitle = "";
        
        switch (plateIndex)
        {
            case 0:
                plateTitle = TournamentsManager.instance.getString("1ST_PRIZE");
                break;
            
            case 1:
                plateTitle = TournamentsManager.instance.getString("2ND_PRIZE");
                break;
    
            case 2:
                plateTitle = TournamentsManager.instance.getString("3RD_PRIZE");
                break;
    
            default:
                break;
        }
    
        TextView plateTitleLabel = (TextView)findViewById(R.id.titleLabel);
        if (plateTitleLabel != null)
        {
            plateTitleLabel.setTypeface(TournamentsManager.typeFace);
            plateTitleLabel.setText(plateTitle);
        }
    }
}
