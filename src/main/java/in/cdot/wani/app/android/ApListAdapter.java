/*
 * Backs the access-point list and also holds the shared state for the connection flow. getView
 * binds each row's SSID, status text, signal icon and provider logo, adds a long-click info
 * dialog, and attaches an ApClickListener. That listener writes the tapped row's ssid, macId and
 * cpUrl, the WifiManager and the connected flag into this adapter's package fields.
 * ReconnectCallback, TokenFlowCallback and handleActivityResult then read those fields. The
 * manual-connect and Wi-Fi-disabled dialogs start system Wi-Fi screens by casting context to
 * Activity, so the adapter must be built with an Activity context.
 */
package in.cdot.wani.app.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.cdot.wani.app.android.sangatech.R;

import java.util.List;

/**
 * List adapter for access points. Each row shows the SSID, with the status text under it.
 */
public class ApListAdapter extends BaseAdapter {

    /**
     * Also used as the log tag by ApClickListener and both SSID callbacks.
     */
    String logTag = "CustomAdapterForApList";
    /**
     * Holds the result of the latest reconnect() call made by ApClickListener.
     */
    boolean connected = false;
    /**
     * A one-element array so it can stay final while the dialog and callback classes flip it. It
     * is set true on every tap. It is cleared when a callback starts the token task or when the
     * user answers No in the manual dialog.
     */
    final boolean[] clicked = new boolean[]{true};
    /**
     * Shared with the caller rather than copied; getView and ApClickListener both index it by list
     * position.
     */
    List<AccessPoint> apList;
    /**
     * One dialog is shared by every row, every token task and both callbacks, which dismiss it
     * when a connection attempt does not match.
     */
    ProgressDialog progressDialog;
    Context context;
    /**
     * Stays null until the first tap assigns it, and handleActivityResult passes it to
     * WaniTokenTask.
     */
    WifiManager wifiManager;
    /**
     * These three fields are set on every tap, so they hold the values of the row tapped last;
     * handleActivityResult reads them.
     */
    String cpUrl;
    String ssid;
    String macId;
    /**
     * Handed to each WaniTokenTask together with the progress dialog.
     */
    RelativeLayout rootLayout;

    public ApListAdapter(Context context, List<AccessPoint> apList, ProgressDialog progressDialog, RelativeLayout relativeLayout) {
        Log.d("CustomAdapterForApList", "CustomAdapterForApList loaded");
        this.apList = apList;
        this.progressDialog = progressDialog;
        this.context = context;
        rootLayout = relativeLayout;
    }

    /**
     * Fades the icon from transparent to opaque over 1000 ms and reverses forever. start is the
     * offset in milliseconds; getView passes 1.
     */
    private void blink(ImageView imageView, int start) {
        Animation animation = new AlphaAnimation(0f, 1);
        animation.setDuration(1000);
        animation.setStartOffset(start);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        imageView.startAnimation(animation);
    }

    /**
     * The dialog is not cancelable, so the user has to choose. Yes opens the Wi-Fi network picker
     * below Android 10 (API 29, Q) and the Wi-Fi settings panel from Q on.
     */
    final void showManualConnectDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Unable to Connect");
        alertDialogBuilder
                .setMessage("Unable to connect automatically\n\n" + "Manually connect through system wifi chooser?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent panelIntent;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            panelIntent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                        } else {
                            panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                        }
                        ((Activity) context).startActivity(panelIntent);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing the pending-tap flag sends any later SSID report in
                        // ReconnectCallback or TokenFlowCallback to the branch that only dismisses
                        // the progress dialog.
                        clicked[0] = false;
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Yes opens the full Wi-Fi settings screen below Q and the Wi-Fi panel from Q on. No only
     * closes the dialog and leaves clicked set.
     */
    final void showWifiDisabledDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setMessage("Your Wi-Fi seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent panelIntent;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            panelIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        } else {
                            panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                        }
                        ((Activity) context).startActivity(panelIntent);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * From API 23, the result is true only when the active network reports both the INTERNET and
     * VALIDATED capabilities. No active network gives null capabilities and so false. Below API 23
     * it always returns true. TokenFlowCallback starts its token flow only when this is false.
     */
    static boolean hasInternet(Context context) {
        boolean hasInternet = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
            hasInternet = (nc != null
                    && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        }
        return hasInternet;
    }

    /**
     * The signal level indexes the five icons directly, so level 3 shows the three-bar icon. A
     * level outside 0 to 4 leaves the view's previous image unchanged.
     */
    private void setSignalIcon(ImageView imageView, int strength) {
        int[] wifiLogos = {
                R.drawable.ic_signal_wifi_0_bar_black_24dp,
                R.drawable.ic_signal_wifi_1_bar_black_24dp,
                R.drawable.ic_signal_wifi_2_bar_black_24dp,
                R.drawable.ic_signal_wifi_3_bar_black_24dp,
                R.drawable.ic_signal_wifi_4_bar_black_24dp,
        };
        if (strength >= 0 && strength <= 4)
            imageView.setImageDrawable(context.getResources().getDrawable(wifiLogos[strength], context.getTheme()));
    }

    /**
     * The Okay handler is empty; the button press alone closes the dialog.
     */
    final void showLowSignalDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context, R.style.MyDialogTheme);
        alertDialogBuilder.setTitle("Low Signal Strength");
        alertDialogBuilder.setMessage("Please move closer to AP!");
        alertDialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Plain themed info dialog, used by the row long-click to show macId and cpUrl.
     */
    private void showDialog(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context, R.style.MyDialogTheme);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public int getCount() {
        return apList.size();
    }

    /**
     * Every row reports id 0. Nothing here relies on item ids.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates only when there is no recycled row to reuse; every field below is rebound on
        // each call.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_list_ap_adapter, parent, false);

        RelativeLayout relativeLayout = convertView.findViewById(R.id.relativelayout);
        TextView ssidView = convertView.findViewById(R.id.ssid);
        ImageView rssiView = convertView.findViewById(R.id.signal_strength_logo);
        ImageView pdoaView = convertView.findViewById(R.id.pdoa_logo);
        TextView statusView = convertView.findViewById(R.id.status);
        setSignalIcon(rssiView, apList.get(position).getSignalLevel());
        // Captured as finals so the long-click and click listeners keep this row's values.
        final String ssid = apList.get(position).getSsid();
        final String macId = apList.get(position).getBssid();
        final String cpUrl = apList.get(position).getCpUrl();
        ssidView.setText(apList.get(position).getSsid());
        statusView.setText(apList.get(position).getStatus());
        // Exact-text match on the status; both connected states make the signal icon blink, any
        // other status clears a blink left on a recycled view.
        if (apList.get(position).getStatus().equals("Connected, No internet")) {
            Log.d(logTag, "This is the connected AP but there is no Internet!");
            blink(rssiView, 1);
        } else if (apList.get(position).getStatus().equals("Connected, Internet")) {
            Log.d(logTag, "This is the connected AP with Internet!");
            blink(rssiView, 1);
        } else {
            rssiView.clearAnimation();
        }

        // The logo is chosen by SSID text and the first match wins: a case-insensitive CDOT
        // prefix, then an exact match on the trimmed SSID, then case-insensitive wi-dot or nxt
        // substrings. For example, cdot-nxt gets the first logo.
        if (ssid.trim().toUpperCase().startsWith("CDOT")) {
            pdoaView.setImageDrawable(context.getResources().getDrawable(R.drawable.cdotlogo, context.getTheme()));
        } else if (ssid.trim().equals("0ne Free Wifi")) {
            pdoaView.setImageDrawable(context.getResources().getDrawable(R.drawable.i2e1, context.getTheme()));
        } else if (ssid.trim().toLowerCase().contains("wi-dot")) {
            pdoaView.setImageDrawable(context.getResources().getDrawable(R.drawable.widot, context.getTheme()));
        } else if (ssid.trim().toLowerCase().contains("nxt")) {
            pdoaView.setImageDrawable(context.getResources().getDrawable(R.drawable.nxtwifi, context.getTheme()));
        }
        Log.d(logTag, "Setting Long clickable");
        relativeLayout.setLongClickable(true);
        Log.d(logTag, "Setting Long click listener");
        // Returning true consumes the long press, so the row's click listener does not also fire.
        relativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Log.d(logTag, "Inside on long click");
                String info = "MAC ID:\n\t" + macId + "\nCP URL:\n" + cpUrl;
                Log.d(logTag, "Info: " + info);
                showDialog(ssid, info);
                return true;
            }
        });
        // The listener captures this row's values at bind time and hands them to the shared
        // adapter fields when the row is tapped.
        relativeLayout.setOnClickListener(new ApClickListener(this, ssid, macId, cpUrl, position));
        return convertView;
    }

    @Override
    public AccessPoint getItem(int position) {
        return apList.get(position);
    }

    /**
     * Acts only on request code 10. On RESULT_OK it replaces the receiver's listener with one that
     * compares the next reported SSID with ssid, the row tapped last, after trimming both. A match
     * starts the token task; a mismatch dismisses the progress dialog and shows a toast.
     * RESULT_CANCELED is only logged.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(logTag, "network successfully added");
                WifiStateReceiver.setWifiListener(new SsidListener() {
                    @Override
                    public void onSsidReceived(String ssidReceived) {
                        Log.e(logTag, "SSID-Received: " + ssidReceived + " and Tapped-SSID: " + ssid);
                        if (ssidReceived.trim().equals(ssid.trim())) {
                            new WaniTokenTask(context, progressDialog, rootLayout, ssid, wifiManager).execute(cpUrl, macId);
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(context, "Not connected to " + ssid + ", Try Again! ", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(logTag, "User denied network addition");
            }
        }
    }
}
