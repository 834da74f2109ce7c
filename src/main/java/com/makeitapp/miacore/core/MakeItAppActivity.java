package com.makeitapp.miacore.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's screens: a nav bar with the screen's title on top, the screen's layout below it, and one progress
 * dialog at a time.
 */
public abstract class MakeItAppActivity extends Activity {

    private LinearLayout    root;
    private TextView        navBarTextView;
    private ProgressDialog  progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        float density = getResources().getDisplayMetrics().density;
        navBarTextView = new TextView(this);
        navBarTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (56 * density)));
        navBarTextView.setGravity(Gravity.CENTER);
        navBarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        navBarTextView.setTypeface(Typeface.DEFAULT_BOLD);
        navBarTextView.setTextColor(0xFFFFFFFF);
        navBarTextView.setBackgroundColor(0xFF212121);
        root.addView(navBarTextView);
    }

    /**
     * Builds the screen's content, once its layout is shown.
     */
    public abstract void onCreateContentView();

    /**
     * Shows the layout below the nav bar.
     *
     * @return the layout's view of id containerId, in which the screen finds its own views.
     */
    public View setContentView(int layoutResId, int containerId) {
        View content = getLayoutInflater().inflate(layoutResId, root, false);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        return content.findViewById(containerId);
    }

    public TextView getNavBarTextView() {
        return navBarTextView;
    }

    /**
     * Shows the progress dialog with this title and message; where it is already shown, it takes them.
     */
    public void showProgressDialogWithArgs(String title, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Hides the progress dialog, if shown; it may be called from any thread.
     */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
