package app.walkie.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmetro.walkie.WalkieService;

/** View helpers and the server address, shared by the screens. */
public final class Ui {

    /** Team colours, in the order new teams take them. */
    public static final String[] PALETTE = {
            "#1F6F5C", "#2F5DA8", "#B3402A", "#7A4BA0", "#C07A12", "#2C8A9E", "#A23A6B", "#5E6B2E"};

    public static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static TextView label(Context context, CharSequence text, float sizeSp, int colorRes, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(context.getColor(colorRes));
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    public static TextView button(Context context, CharSequence text, int background, int foreground) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(16f);
        view.setTextColor(foreground);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 16f), dp(context, 14f), dp(context, 16f), dp(context, 14f));
        view.setBackground(roundedBackground(context, background, 14f));
        view.setClickable(true);
        return view;
    }

    public static TextView chip(Context context, CharSequence text, int background, int foreground) {
        TextView view = button(context, text, background, foreground);
        view.setTextSize(14f);
        view.setPadding(dp(context, 14f), dp(context, 8f), dp(context, 14f), dp(context, 8f));
        view.setBackground(roundedBackground(context, background, 18f));
        return view;
    }

    public static GradientDrawable roundedBackground(Context context, int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    public static LinearLayout.LayoutParams marginParams(Context context, float topDp, float bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, topDp);
        params.bottomMargin = dp(context, bottomDp);
        return params;
    }

    public static void styleInput(EditText input) {
        Context context = input.getContext();
        input.setTextColor(context.getColor(2130837522));
        input.setHintTextColor(context.getColor(2130837530));
        input.setTextSize(16f);
    }

    /** The server's base URL: https:// and the host, or the setting itself when it holds a scheme. */
    public static String serverUrl(Context context) {
        String host = WalkieService.serverHost(context);
        return host.contains("://") ? host : "https://" + host;
    }

    /** The token of an invite link (the last path segment after "/i/"), or null for anything else. */
    public static String parseInviteToken(String text) {
        Uri uri = Uri.parse(text.trim());
        String path = uri.getPath();
        int start = path == null ? -1 : path.indexOf("/i/");
        if (!("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) || start < 0) {
            return null;
        }
        String rest = path.substring(start + 3);
        while (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        String token = rest.substring(rest.lastIndexOf('/') + 1);
        return token.isEmpty() ? null : token;
    }
}
