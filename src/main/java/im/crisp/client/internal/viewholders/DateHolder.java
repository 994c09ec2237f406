/*
 * Shows a day separator row by writing the formatted date into its single text view.
 */
package im.crisp.client.internal.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.utils.DateFormatter;

import java.util.Date;

final class DateHolder extends RecyclerView.ViewHolder {
    private final TextView dateView;

    public DateHolder(@NonNull View itemView) {
        super(itemView);
        dateView = itemView.findViewById(R.id.crisp_sdk_date);
    }

    public final void setDate(Date date) {
        // Formatting is left entirely to DateFormatter.format.
        dateView.setText(DateFormatter.format(date));
    }
}
