/*
 * Binds a list of Channel records to ListView rows, inflating channel_item only when no recycled
 * view is offered. Each row shows the title, the description, an optional 100x100 center-cropped
 * image loaded through CustomPicasso, and a subscription label taken from the subs_types array.
 */
package com.zaltetec.cards.churches;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltetec.cards.churches.base.CustomPicasso;

import java.util.ArrayList;

public class ChannelsAdapter extends BaseAdapter {

    ArrayList<Channel> items;
    LayoutInflater lInflater;
    Context context;
    /**
     * Keeps the caller's list object itself, so the fragment can change its contents and call
     * invalidateViews() to redraw.
     */
    ChannelsAdapter(Context context, ArrayList<Channel> items){
        this.context = context;
        this.items = items;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.channel_item, parent, false);
        }
        Channel item = items.get(position);
        ((TextView) view.findViewById(R.id.title)).setText(item.title);
        ((TextView) view.findViewById(R.id.desc)).setText(item.desc);
        // Rows without an image link skip loading. sub_type then indexes subs_types directly, so a
        // value of 2 picks the third label.
        if (item.imageLink.length() > 0){
            CustomPicasso.getInstance(context).load(item.imageLink).centerCrop()
                    .resize(100, 100).into((ImageView) view.findViewById(R.id.image));
        }
        ((TextView) view.findViewById(R.id.subs_type))
                .setText(context.getResources().getStringArray(R.array.subs_types)[item.sub_type]);
        return view;
    }
}
