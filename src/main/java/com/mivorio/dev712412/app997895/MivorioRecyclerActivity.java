/*
 * Lays out the dashboard and fills its recycler with one tile per class name from
 * getActivityClasses; a tap on a tile opens that screen. The base onCreate sets the layout through
 * setContentLayout, so the recycler is looked up only after it returns, and each tile holder reads
 * the shared name array by its adapter position.
 */
package com.mivorio.dev712412.app997895;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Shows the screens of getActivityClasses as a grid of tiles; a tap starts that screen.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

	@Override
	protected void setContentLayout(){
		setContentView(R.layout.dashboard);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs setContentLayout first; before that, findViewById below finds no recycler.
		super.onCreate(savedInstanceState);
		RecyclerView recycler = findViewById(R.id.recycler);
		recycler.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		recycler.setAdapter(new TileAdapter(getActivityClasses()));
	}

	private class TileAdapter extends RecyclerView.Adapter<TileAdapter.TileHolder> {
		private final String[] classNames;

		TileAdapter( String[] classNames ){
			this.classNames = classNames;
		}

		@Override
		public TileHolder onCreateViewHolder( ViewGroup parent, int viewType ){
			return new TileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_tile, parent, false));
		}

		@Override
		public void onBindViewHolder( TileHolder holder, int position ){
			// Tile i shows label i from TrackLabels and opens classNames[i], so the label and the
			// target are picked by the same position.
			holder.title.setText(TrackLabels.getLabel(MivorioRecyclerActivity.this, position));
			// Every tile loads the same drawable; only the title differs.
			Glide.with(MivorioRecyclerActivity.this).load(R.drawable.dashboard_tile).into(holder.image);
		}

		@Override
		public int getItemCount(){
			return classNames.length;
		}

		class TileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			final ImageView image;
			final TextView title;

			TileHolder( View view ){
				super(view);
				image = view.findViewById(R.id.tile_image);
				title = view.findViewById(R.id.tile_title);
				view.setOnClickListener(this);
			}

			@Override
			public void onClick( View view ){
				Intent intent = new Intent();
				// Entries are relative to the app package: with package "com.example" and entry
				// "Screen", the intent starts "com.example.Screen".
				intent.setClassName(MivorioRecyclerActivity.this, getPackageName() + "." + classNames[getAdapterPosition()]);
				startActivity(intent);
			}
		}
	}
}
