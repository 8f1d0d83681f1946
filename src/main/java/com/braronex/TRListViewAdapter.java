/*
 * Binds a list of transaction rows to a RecyclerView. A null entry becomes the loading row and any
 * other entry a filled transaction row. getItemViewType picks the type from the entry at a
 * position, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills only
 * ItemViewHolder rows, leaving the loading row as inflated. The list is held by reference, so
 * changes the holder makes to it show once the adapter is notified, and getItemCount always reads
 * its current size.
 */
package com.braronex;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Rows of the transactions tab. A null entry is the loading row that TranzakcioFragment adds while
 * a page is on its way; every other entry is a transaction.
 */
public class TRListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOADING = 1;
    /**
     * Kept by reference rather than copied, so a null added here counts as a row and turns that
     * position into a loading row.
     */
    private ArrayList<TRList_rowitem> rowitems;

    public TRListViewAdapter(ArrayList<TRList_rowitem> rowitems) {
        this.rowitems = rowitems;
    }

    @Override
    public int getItemViewType(int position) {
        return rowitems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_LOADING) {
            // The loading row has no fields to fill, so an anonymous subclass of the abstract
            // ViewHolder is enough; onBindViewHolder passes it by because it is not an
            // ItemViewHolder.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.tr_toltes, parent, false)) {};
        }
        return new ItemViewHolder(inflater.inflate(R.layout.tr_sor, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder sor = (ItemViewHolder) holder;
            TRList_rowitem item = rowitems.get(position);
            // The amount gets the STK suffix, so 1500 shows as "1500 STK".
            sor._osszeg.setText(item.getOsszeg() + " STK");
            // irany 1: incoming, anything else: outgoing
            sor._osszeg.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                    item.getIrany() == 1 ? R.color.bejovo : R.color.kimeno));
            sor._datum.setText(item.getDate());
            sor._leiras.setText(item.getDesc());
            sor._utalas.setText(item.getUtalas());
            sor._mobil.setText(item.getMobil());
        }
    }

    @Override
    public int getItemCount() {
        return rowitems.size();
    }

    /**
     * Looks up the five text views once per inflated row, so binding a recycled row does not
     * search the view tree again.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView _osszeg, _datum, _leiras, _utalas, _mobil;

        ItemViewHolder(View view) {
            super(view);
            _osszeg = view.findViewById(R.id.tr_osszeg);
            _datum = view.findViewById(R.id.tr_datum);
            _leiras = view.findViewById(R.id.tr_leiras);
            _utalas = view.findViewById(R.id.tr_utalas);
            _mobil = view.findViewById(R.id.tr_mobil);
        }
    }
}
