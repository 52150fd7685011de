/*
 * Builds a screen of promoted-app buttons from settings. onCreate sets the layout, scales the
 * title and headline, wires the close button, then fills 12 or 9 slots through showBonusApp. Each
 * slot starts hidden and becomes visible only if its setting parses and its views and drawable
 * resolve. Every slot call is wrapped in its own try, so a failing slot stays hidden and the rest
 * still load.
 */
package com.zalvonex.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvonex.quotes.R;

/**
 * Shows the list of bonus apps
 */
public class BonusAppsActivity extends BaseActivity {	

	// shows a single bonus app matching the i_bonus_app_N id and t_bonus_app_N text for the specified N.
	public void showBonusApp(int n) {
		// View ids are looked up by name, so the layout needs i_bonus_app_N and t_bonus_app_N for
		// every N shown. A missing id makes findViewById return null and the next line throw.
		int iButtonRes = this.getResources().getIdentifier("i_bonus_app_"+n, "id", this.getPackageName());
		int tButtonRes = this.getResources().getIdentifier("t_bonus_app_"+n, "id", this.getPackageName());		
		final ImageView button = ((ImageView)this.findViewById(iButtonRes));
		button.setVisibility(View.GONE);
		final TextView tbutton = ((TextView)this.findViewById(tButtonRes));
		tbutton.setVisibility(View.GONE);		
		
	    final String bonusSetting = this.application.getSetting("PUB.BonusApps"+n);
	    if (bonusSetting==null) {
	    	// no bonus app entry for this slot
	    	return; 
	    }
	
	    // The setting needs lowercase letters before a colon: "myapp:Try it" passes, while
	    // "MyApp:x" or "myapp" leaves the slot hidden.
	    if (!bonusSetting.matches("^[a-z]+:.*$")) {
	    	return; 
	    }
	    
        // A limit of -1 keeps an empty trailing part, so "myapp:" gives empty text. Text with more
        // colons is cut: "a:b:c" gives "b".
        final String[] parts = bonusSetting.split(":", -1);
	    final String icon_name = parts[0];
	    final String text = parts[1];

	    // An unknown icon name yields 0, and getDrawable then throws, which the caller catches, so
	    // the slot stays hidden.
	    final int resID = this.getResources().getIdentifier(icon_name, "drawable", this.getPackageName());
        button.setImageDrawable(this.getResources().getDrawable(resID));
        tbutton.setText(text);
        this.application.scaleTextSize(tbutton);

    	String[] packageIDParts =  this.application.getPackageName().split("\\."); // last part is the app key.
    	String appname = packageIDParts[packageIDParts.length-1];
		// E.g. icon "myapp" in app "quotes" targets com.example.myapp with a referrer of
		// utm_source, campaign and adref values built from "quotes".
		final String target = "market://details?id=com.example."+icon_name
				+"&referrer=utm_source%3D"+appname
				+"%26utm_medium%3Ddev-bonus%26utm_campaign%3D"+appname
				+"-bonus%26adref%3D"+appname+"-bonus";

		// Both views get the same handler: log the click, then open the store link. If no app can
		// handle the link, the exception is printed.
		button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	BonusAppsActivity.this.application.logAction("ACTION/BonusAppClick/"+icon_name);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(target));
                    BonusAppsActivity.this.startActivity(intent);
                } catch  (Exception e) {
                	e.printStackTrace();
                }
            }
    	}); 

    	

    	tbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	BonusAppsActivity.this.application.logAction("ACTION/BonusAppClick/"+icon_name);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(target));
                    BonusAppsActivity.this.startActivity(intent);
                } catch  (Exception e) {
                	e.printStackTrace();
                }
            }
    	}); 

    	// Reached only after every step above succeeded, so a half-configured slot is never shown.
    	button.setVisibility(View.VISIBLE);
    	tbutton.setVisibility(View.VISIBLE);
	}
	
	/**
     * Sets up the bonus apps screen
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getIntent().getExtras();
        
        this.setContentView(R.layout.bonus_apps_activity);
		// An aspectRatio of 1.78 gives 12 slots, while 1.5 gives 9. Slots are numbered from 0 to
		// count-1.
		final int bonusAppCount = (this.application.aspectRatio>1.6) ? 12 : 9;
		
		final TextView title = (TextView) this.findViewById(R.id.bonus_apps_title);
        this.application.scaleTextSize(title);

		
		final TextView bonusHeadline = (TextView) this.findViewById(R.id.bonus_headline);
        this.application.scaleTextSize(bonusHeadline);
        String bonusAppsHeadline = this.application.getSetting("PUB.BonusAppsHeadline");
        if (bonusAppsHeadline!=null) {
            bonusHeadline.setText(bonusAppsHeadline);
        }else{
            // INVISIBLE rather than GONE keeps the headline's space, so the layout does not shift.
            bonusHeadline.setVisibility(View.INVISIBLE);
        }

		((ImageView)this.findViewById(R.id.bonus_button_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	BonusAppsActivity.this.application.logAction("ACTION/BonusAppClose");
            	BonusAppsActivity.this.onBackPressed();
            }
		}); 
       
		// Each slot is tried on its own, so one bad setting or resource does not stop the later
		// slots.
		for (int n=0; n<bonusAppCount; n++) {
			try {
				this.showBonusApp(n);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }    
    
    @Override
    public void onResume() {    	
    	super.onResume();
    }	
	
}
