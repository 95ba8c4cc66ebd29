package net.misaren.Dev.mhdjazmatiATgmail.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import net.misaren.Dev.mhdjazmatiATgmail.R;

/**
 * Shows a photo over the whole screen: the given bitmap, or else the image at imageUrl. A tap on
 * the photo or on the close button closes it. It is shown as soon as it is created.
 */
public class PhotoFullPopupWindow extends PopupWindow {

    public PhotoFullPopupWindow(Context ctx, int layout, View v, String imageUrl, Bitmap bitmap) {
        super(LayoutInflater.from(ctx).inflate(layout, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0xCC000000));

        View view = getContentView();
        ImageView photo_full = view.findViewById(R.id.photo_full);
        ImageButton photo_full_close = view.findViewById(R.id.photo_full_close);
        final AVLoadingIndicatorView photo_full_loading = view.findViewById(R.id.photo_full_loading);

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };
        photo_full.setOnClickListener(close);
        photo_full_close.setOnClickListener(close);

        if (bitmap != null) {
            photo_full.setImageBitmap(bitmap);
        } else {
            // Without a path Picasso shows the placeholder and calls back neither way.
            if (imageUrl != null)
                photo_full_loading.setVisibility(View.VISIBLE);
            // The caches are bypassed as on the profile screen, so a newly uploaded photo shows.
            Picasso.with(ctx).load(imageUrl)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .placeholder(R.drawable.profile_placeholder)
                    .into(photo_full, new Callback() {
                        @Override
                        public void onSuccess() {
                            photo_full_loading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            photo_full_loading.setVisibility(View.GONE);
                        }
                    });
        }
        showAtLocation(v, Gravity.CENTER, 0, 0);
    }
}
