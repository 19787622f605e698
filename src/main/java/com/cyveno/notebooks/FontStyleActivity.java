/*
 * Font picker screen that lists sample text in each bundled typeface and returns the chosen font
 * id to the caller, with result code 119 and the launching intent as data. A row tap sends its
 * position plus 2, and the default-font button sends 1. Every exit, back included, goes through
 * showInterstitial, which finishes at once when prepareInterstitialBase returns false and
 * otherwise leaves finishing to interstitialClosed.
 */
package com.cyveno.notebooks;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class FontStyleActivity extends BaseActivity{

	int NUM_FONTS = 11;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.font_style_layout);
		
		addInset(findViewById(R.id.theme_header_layout), 0, findViewById(R.id.content), 0, findViewById(R.id.content), 1);
		setAdHolder(findViewById(R.id.ad_holder));
		
		
		ListView lv = findViewById(R.id.font_style_list_view);
		lv.setAdapter(new FontStyleAdapter());
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Row 0 reports id 2 and row 11 reports id 13, leaving id 1 for the default-font
				// button below.
				getIntent().putExtra("fontId", position + 2);
				setResult(119, getIntent());
				showInterstitial();
				
			}
			
		});
		
		findViewById(R.id.set_to_default_font).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getIntent().putExtra("fontId", 1);
				setResult(119, getIntent());
				showInterstitial();
			}
		});

	}
	
	/**
	 * Runs when the interstitial closes, and is where the picker finishes on that path, carrying
	 * any result set earlier.
	 */
	public void interstitialClosed() {
		finish();
		super.interstitialClosed();
	}

	void showInterstitial() {
		if (prepareInterstitialBase() == false) {
			finish();
		}
	}
	
	/**
	 * Back also goes through the interstitial path. Without an earlier tap no result has been set,
	 * so the caller gets the default cancelled result.
	 */
	@Override
	public void onBackPressed() {
		showInterstitial();
	}
	
	class FontStyleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Gives 12 rows, one more than NUM_FONTS. The last row asks getTypeface for id 12,
			// which matches no case and so shows the default typeface.
			return NUM_FONTS + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int index, View v, ViewGroup vg) {
			View view = getLayoutInflater().inflate(R.layout.font_style_list_item, null);
			
			TextView tv = view.findViewById(R.id.font_style_content);
			tv.setTypeface(getTypeface(index + 1));
			
			return view;
		}
		
		/**
		 * Maps ids 1 to 11 to font files in the app's assets and loads the file on every call; any
		 * other id gives Typeface.DEFAULT.
		 */
		public Typeface getTypeface(int fontId) {
			Typeface tf = Typeface.DEFAULT;
			switch(fontId) 
			{
			//Times new roman
			case 1:
				tf = Typeface.createFromAsset(getResources().getAssets(), "times.ttf"); 
				break;
				
			case 2:
				tf = Typeface.createFromAsset(getResources().getAssets(), "ComicRelief.ttf");
				break;
				
			case 3:
				tf = Typeface.createFromAsset(getResources().getAssets(), "Blokletters-Balpen.ttf");
				break;
				
			case 4:
				tf = Typeface.createFromAsset(getResources().getAssets(), "Architects Daughter.ttf");
				break;
				
			case 5:
				tf = Typeface.createFromAsset(getResources().getAssets(), "Pacifico.ttf");
				break;
				
			case 6:
				tf = Typeface.createFromAsset(getResources().getAssets(), "ShortStack-Regular.otf");
				break;
				
			case 7:
				tf = Typeface.createFromAsset(getResources().getAssets(), "Lintel-Regular.otf");
				break;
				
			case 8:
				tf = Typeface.createFromAsset(getResources().getAssets(), "NotoSans-Regular.ttf");
				break;

			case 9:
				tf = Typeface.createFromAsset(getResources().getAssets(), "NotoSerif-Regular.ttf");
				break;
				
			case 10:
				tf = Typeface.createFromAsset(getResources().getAssets(), "Belligerent.ttf");
				break;
			
			case 11:
				tf = Typeface.createFromAsset(getResources().getAssets(), "AlexBrush-Regular.ttf");
				
			
			}
			return tf;
		}
		
	}
}
