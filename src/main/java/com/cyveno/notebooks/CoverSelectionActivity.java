package com.cyveno.notebooks;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Shows the covers of the current theme; tapping one returns RESULT_OK with its "position".
 */
public class CoverSelectionActivity extends BaseActivity {

	static final int[] COVERS = { R.drawable.cover_1, R.drawable.cover_2, R.drawable.cover_3, R.drawable.cover_4 };
	static final int[] COVERS_DARK = { R.drawable.cover_dark_1, R.drawable.cover_dark_2, R.drawable.cover_dark_3,
			R.drawable.cover_dark_4 };

	/**
	 * Theme 0 takes the light set, any other theme the dark one. An id outside the set gives the
	 * first cover.
	 */
	public static int getCoverDrawable(int coverId, int theme) {
		int[] covers = theme == 0 ? COVERS : COVERS_DARK;
		if (coverId < 0 || coverId >= covers.length)
			coverId = 0;
		return covers[coverId];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cover_selection);
		addInset();

		final int theme = mSP.getInt("theme", 0);
		GridView grid = findViewById(R.id.cover_grid);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return COVERS.length;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = convertView instanceof ImageView ? (ImageView) convertView
						: new ImageView(CoverSelectionActivity.this);
				view.setImageResource(getCoverDrawable(position, theme));
				view.setAdjustViewBounds(true);
				return view;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("position", position);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
