/*
 * Fills navigation-drawer rows with a label from the string list and an icon from the resource-id
 * list at the same position, recycling row views through a cached ViewHolder.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.camnews.R;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends ArrayAdapter<String> {

    Context mContext;
    String mCode;
    List<Integer> mRes;

    public DrawerAdapter(Context context, ArrayList<String> users, String code, List<Integer> res) {
        super(context, 0, users);
        mContext = context;
        mCode = code;
        mRes = res;
    }

    public static class ViewHolder {
        public TextView name;
        public ImageView image;
        /**
         * Icon resource last applied to this row.
         */
        public int res;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        String name = getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            vi = LayoutInflater.from(getContext()).inflate(R.layout.drawer_listview_item, parent, false);

            holder = new ViewHolder();
            holder.image = (ImageView)vi.findViewById(R.id.ivImage);
            holder.name = (TextView)vi.findViewById(R.id.tvName);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder)vi.getTag();
        }

        // A missing icon leaves ivRes at -1: the list may be shorter than the labels, null, or
        // hold a null element. Neither the label nor the icon is then set, so a recycled row keeps
        // its previous content.
        int ivRes = -1;
        try {
            ivRes = mRes.get(position);
        } catch (Exception e) {
        }
        if (ivRes != -1) {
            holder.name.setText(name);
            holder.image.setImageResource(ivRes);
            holder.res = ivRes;
        }

        return vi;
    }
}
