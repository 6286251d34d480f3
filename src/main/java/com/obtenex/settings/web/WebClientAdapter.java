/*
 * Renders web client rows for a list, each showing the OS name, a date formatted by Utilities and
 * an icon chosen from the browser string. Rows are handed in by reference through setRows, which
 * has to be called before the list queries the adapter.
 */
package com.obtenex.settings.web;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelravex.core.action.WebClientItem;
import com.obtenex.R;
import com.obtenex.utilities.Utilities;

import java.util.ArrayList;
import java.util.Calendar;

public class WebClientAdapter extends BaseAdapter {
    /**
     * Holds the row's views, stored on the row under TAG_VIEW_HOLDER so a recycled row skips the
     * lookups; the contact row ids are reused, with username_view showing the date.
     */
    static class ViewHolder {
        TextView osNameView;
        TextView dateView;
        ImageView iconView;
        ViewHolder(View view) {
            osNameView = view.findViewById(R.id.view_name);
            dateView = view.findViewById(R.id.username_view);
            iconView = view.findViewById(R.id.view_avatar);
        }
    }
    private ArrayList<WebClientItem> objects;
    private LayoutInflater lInflater;

    public void setRows(ArrayList<WebClientItem> objects){
        this.objects = objects;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when a row before them is removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        lInflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // A null view means a new row to inflate; otherwise the holder comes back from the tag.
        if (view == null) {
            view = lInflater.inflate(R.layout.row_contact, parent, false);
            holder = new ViewHolder(view);
            view.setTag(R.id.TAG_VIEW_HOLDER, holder);
        } else {
            holder = (ViewHolder) view.getTag(R.id.TAG_VIEW_HOLDER);
        }

        WebClientItem clientItem = (WebClientItem) getItem(position);
        holder.osNameView.setText(clientItem.getOsName());
        holder.dateView.setText(Utilities.representDateForWebClient(parent.getContext(), clientItem.getDate()));

        // Case-sensitive substring checks in this order, first match wins: a browser string
        // holding both chrome and safari gets the Chrome icon, and one spelled Chrome gets the
        // unknown icon.
        if(clientItem.getBrowser().contains("chrome")) {
            holder.iconView.setImageResource(R.drawable.ic_chrome);
        }else if (clientItem.getBrowser().contains("opera")) {
            holder.iconView.setImageResource(R.drawable.ic_opera);
        }else if (clientItem.getBrowser().contains("safari")) {
            holder.iconView.setImageResource(R.drawable.ic_safari);
        }else if (clientItem.getBrowser().contains("firefox")) {
            holder.iconView.setImageResource(R.drawable.ic_firefox);
        }else if (clientItem.getBrowser().contains("edge")) {
            holder.iconView.setImageResource(R.drawable.ic_edge);
        }else {
            holder.iconView.setImageResource(R.drawable.ic_unknown_browser);
        }
        return view;
    }

    /**
     * Formats the millisecond time stamp in the default time zone as year-month-day and 24-hour
     * time.
     */
    private String getDate(long timeStamp){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        return DateFormat.format("yyyy-MM-dd HH:mm", calendar).toString();
    }
}
