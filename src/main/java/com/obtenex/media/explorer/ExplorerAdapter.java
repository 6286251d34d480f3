/*
 * Fills each explorer row with a cell's name and detail line, and picks the icon from its path.
 * The markers "folder" and "document" choose fixed drawables. Any other path is loaded by Picasso
 * as a 96×96 centre-cropped thumbnail, with the document icon shown until it arrives.
 */
package com.obtenex.media.explorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenex.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Rows of the file explorer: folder and document icons, a thumbnail for an image.
 */
public class ExplorerAdapter extends ArrayAdapter<ExplorerCell> {

    public ExplorerAdapter(Context context, List<ExplorerCell> cells) {
        super(context, R.layout.row_explorer, cells);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_explorer, parent, false);
        }
        ExplorerCell cell = getItem(position);
        ((TextView) view.findViewById(R.id.row_title)).setText(cell.name);
        ((TextView) view.findViewById(R.id.row_subtitle)).setText(cell.data);
        ImageView icon = view.findViewById(R.id.row_icon);
        // The marker strings are checked first, so they are never loaded as files; every other
        // value is taken as an image path.
        if ("folder".equals(cell.path)) {
            icon.setImageResource(R.drawable.ic_folder);
        } else if ("document".equals(cell.path)) {
            icon.setImageResource(R.drawable.ic_document);
        } else {
            Picasso.with(getContext()).load(new File(cell.path)).resize(96, 96).centerCrop()
                    .placeholder(R.drawable.ic_document).into(icon);
        }
        return view;
    }
}
