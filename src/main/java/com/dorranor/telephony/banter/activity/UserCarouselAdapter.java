/*
 * Supplies the image cells for a Gallery of SeenUser entries. Each cell is a fixed-size square
 * frame holding an ImageView that shows the user's picture, with a border set by online state.
 * setUsers replaces the contents without sending a change notification, so the caller must call
 * notifyDataSetChanged. getView reuses cells through a CarouselCellViewHolder kept in the frame's
 * tag, and fills the image from the ImageLoader memory cache or a placeholder. It also records the
 * user in the holder, so a later asynchronous load lands only on a cell still showing that user.
 */
package com.dorranor.telephony.banter.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.SeenUser;
import com.dorranor.telephony.banter.util.ImageLoader;

import java.util.List;

public class UserCarouselAdapter extends ArrayAdapter<SeenUser>
{
	/**
	 * Serves as the ImageLoader callback for one cell. setImage compares by identity against the
	 * user the cell currently shows, so a load that finishes after the cell was recycled for
	 * another user is dropped.
	 */
	static class CarouselCellViewHolder implements ImageLoader.Setable
	{
		ImageView mImage;
		SeenUser mUser;
		
		public void setImage(ImageLoader.Loadable loadable, Bitmap image)
		{
			if (this.mUser == loadable)
			{
				this.mImage.setImageBitmap(image);
			}
		}
	}
	
	public UserCarouselAdapter(Context context)
	{
		// The resource and text-view ids are 0 because getView builds every cell in code and never
		// inflates a layout.
		super(context, 0, 0);
	}

	public void setUsers(final List<SeenUser> users)
	{
		// Notifications are suspended so that clear and each add do not trigger a redraw.
		// Re-enabling them at the end sends no notification by itself.
		this.setNotifyOnChange(false);
		
		this.clear();
		
		final int size = users.size();
		
		for (int i = 0; i < size; i++)
		{
			final SeenUser thisUser = users.get(i);
			this.add(thisUser);
		}
		
		this.setNotifyOnChange(true);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		CarouselCellViewHolder holder = null;

		if (convertView == null)
		{
			/* Create convertView containing an ImageView */
            final float scale = this.getContext().getResources().getDisplayMetrics().density;
            final int animv_dim_dp = 64;
            final int image_margin_dp = 7;
            final int image_padding_dp = 2;
			// Converts dp to pixels with rounding. At density 1.5 the cell is 64*1.5+0.5=96.5,
			// truncated to 96 px, the margin is 11 px and the padding is 3 px.
			final int animv_dim = (int) (animv_dim_dp * scale + 0.5f);
			final int image_margin = (int) (image_margin_dp * scale + 0.5f);
			final int image_padding = (int) (image_padding_dp * scale + 0.5f);
			
			final ImageView imgView = new ImageView(this.getContext());
			final FrameLayout.LayoutParams imgLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0);
			imgLayoutParams.setMargins(image_margin, image_margin, image_margin, image_margin);
			imgView.setLayoutParams(imgLayoutParams);
			imgView.setPadding(image_padding, image_padding, image_padding, image_padding);
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			final FrameLayout frameLayout = new FrameLayout(this.getContext());
			frameLayout.setLayoutParams(new Gallery.LayoutParams(animv_dim, animv_dim));
			frameLayout.addView(imgView);
			
			holder = new CarouselCellViewHolder();
			holder.mImage = imgView;
			frameLayout.setTag(holder);
			convertView = frameLayout;
		}
		else
		{
			holder = (CarouselCellViewHolder) convertView.getTag();
		}
		
		SeenUser thisUser = null;
		
		try
		{
			// A failing lookup, such as a position past the end after the list shrank, leaves
			// thisUser null, and getView then returns no view.
			thisUser = this.getItem(position);
		}
		catch (final Exception e)
		{
			// Do nothing
		}
		
		if (thisUser != null)
		{
			// Recorded before any image is set, so the holder's identity check in setImage matches
			// this user.
			holder.mUser = thisUser;
			
			/* Look up the image in the in-memory cache */
			final ImageLoader imageLoader = ImageLoader.getInstance();
			final Bitmap cachedImage = imageLoader.getCachedImage(thisUser);
			
			/* If the image is already in the in-memory cache, take advantage of that right now, this avoids flicker */
			if (cachedImage != null)
			{
				holder.mImage.setImageBitmap(cachedImage);
			}
			
			/* Otherwise use the placeholder resource image */
			else
			{
				holder.mImage.setImageResource(R.drawable.placeholder_face);
			}
			
			/* Set border color */
			switch(thisUser.getOnlineState())
			{
				case UNKNOWN:
				case OFFLINE:
					// Resource id 0 removes any border left over from a recycled cell.
					holder.mImage.setBackgroundResource(0);
					break;
					
				case PUSHABLE:
					holder.mImage.setBackgroundResource(R.drawable.border_pushable);
					break;
						
				case ONLINE:
					holder.mImage.setBackgroundResource(R.drawable.border_online);
					break;
			}		
		}
		else
		{
			/* Return null for no view (if the item no longer exists) */
			convertView = null;
		}

		return convertView;
	}
}
