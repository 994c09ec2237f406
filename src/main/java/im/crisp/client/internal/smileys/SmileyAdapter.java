/*
 * Shows a list of smileys in a RecyclerView: onCreateViewHolder inflates one row layout per
 * holder, and onBindViewHolder hands the smiley at each position to SmileyViewHolder.bind, which
 * sets its icon and click.
 */
package im.crisp.client.internal.smileys;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.h0.Smiley;

import java.util.List;

public final class SmileyAdapter extends RecyclerView.Adapter<SmileyViewHolder> {

    private final List<Smiley> smileys;

    public SmileyAdapter(final List<Smiley> smileys) {
        // Keeps the caller's list itself rather than a copy, so changes to it appear only after
        // the adapter is notified.
        this.smileys = smileys;
    }

    @Override
    public int getItemCount() {
        return smileys.size();
    }

    @Override
    public void onBindViewHolder(SmileyViewHolder holder, int position) {
        holder.bind(smileys.get(position));
    }

    @Override
    public SmileyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // attachToRoot is false because RecyclerView attaches rows itself; parent is passed so the
        // row gets matching layout params.
        View v = LayoutInflater.from(context).inflate(R.layout.crisp_sdk_row_smiley, parent, false);
        return new SmileyViewHolder(v);
    }
}
