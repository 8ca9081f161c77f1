package de.veldalin.bosch.baudoku.rating;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.veldalin.bosch.baudoku.R;

/**
 * Factory for creating the rating dialog.
 * 
 */
public class RatingDialog extends Dialog {
    /**
     * Prefix for the market schema.
     */
    private static final String MARKET_DETAILS_URL = "market://details?id=";

    /**
     * Creates the dialog for rating an application.
     * 
     * @param context
     *            the current context.
     */
    private RatingDialog(final Context context) {
        super(context);

        setContentView(R.layout.rating_dialog);
        setTitle(R.string.rating_title);
        // Back and outside touches cannot close the dialog; one of the three buttons must be used.
        setCancelable(false);

        // Center text in dialog
        TextView title = (TextView) findViewById(android.R.id.title);
        // Uses the platform dialog title view so long titles wrap and stay centered.
        title.setSingleLine(false);
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // Create market uri for the current application package name.
        final String packageName = context.getPackageName();
        // Built from the running package name, unlike the fixed name in RatingCondition.
        final Uri marketUri = Uri.parse(MARKET_DETAILS_URL + packageName);

        // Because the rating was positive we can disable displaying the rating
        // anymore.
        Button positiveButton = (Button) findViewById(R.id.rating_positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    context.startActivity(intent);
                    // Marked as rated once the store listing opens, so the dialog stays hidden
                    // until the app version changes.
                    RatingCondition.deactivate(context);
                } catch (ActivityNotFoundException e) {
                    // No app opens the store listing: nothing is rated, so the rating is asked again.
                }

                RatingDialog.this.dismiss();
            }
        });

        // The neutral answer only closes the dialog, so the rating is asked
        // again.
        Button neutralButton = (Button) findViewById(R.id.rating_neutral);
        neutralButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Leaves the stored state untouched; since the count already reached the
                // threshold, matches() stays true and the dialog returns on the next check.
                RatingDialog.this.dismiss();
            }
        });

        // The negative answer disables the rating dialog.
        Button negativeButton = (Button) findViewById(R.id.rating_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Declining sets the same rated flag, so it is treated like a rating until the
                // version changes.
                RatingCondition.deactivate(context);

                RatingDialog.this.dismiss();
            }
        });
    }

    /**
     * Factory method which creates a rating dialog.
     * 
     * @param context
     *            the context for which the dialog is displayed.
     * @return the dialog for rating.
     */
    public static final Dialog create(final Context context) {
        // The constructor is private, so this is the only way to get an instance.
        return new RatingDialog(context);
    }
}
