/*
 * Adapts a flat string list to a RecyclerView and shows each consecutive pair as one two-line row,
 * with the even index in the upper text and the odd index in the lower one.
 */
package de.zalvevan.energieverbrauch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

// list of found loggers: foundLogger holds pairs of IP and logger name
class ListLoggerItem extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private ArrayList<String> foundLogger;

    public ListLoggerItem(Context context, ArrayList<String> foundLogger) {
        inflater = LayoutInflater.from(context);
        // The list is held by reference. The caller can change it and then notify the adapter to
        // refresh the rows.
        this.foundLogger = foundLogger;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        return new RecyclerView.ViewHolder(row) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView loggerIP = holder.itemView.findViewById(android.R.id.text1);
        TextView loggerName = holder.itemView.findViewById(android.R.id.text2);
        // Row 2, for example, reads entries 4 and 5.
        loggerIP.setText(foundLogger.get(position * 2));
        loggerName.setText(foundLogger.get(position * 2 + 1));
    }

    @Override
    public int getItemCount() {
        // Integer division drops an unpaired last entry: 5 strings give 2 rows, and the fifth
        // string is never shown.
        return foundLogger.size() / 2;
    }
}
