// Stand-in for the AdMob SDK's AdView (an ad service, which is not rebuilt here): a view that never has an ad.
// It takes the attributes of R.styleable.com_admob_android_ads_AdView; with isGoneWithoutAd it stays gone.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	private boolean goneWithoutAd;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		goneWithoutAd = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/" + context.getPackageName(),
				"isGoneWithoutAd", false);
		setVisibility(getVisibility());
	}

	public boolean hasAd() {
		return false;
	}

	public void setGoneWithoutAd(boolean gone) {
		goneWithoutAd = gone;
		setVisibility(getVisibility());
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(goneWithoutAd ? GONE : visibility);
	}

	/**
	 * These ignore their arguments in this stub, while the AdMob view used keywords, query and
	 * interval for the ads it fetched.
	 */
	public void setKeywords(String keywords) {
	}

	public void setSearchQuery(String searchQuery) {
	}

	public void setRequestInterval(int seconds) {
	}
}
