/*
 * Main screen with a list of proxy links and two buttons, each opening one link through a view
 * intent. onCreate shows a spinner, fills the list from a built-in array and wires up the buttons.
 * onStart then uses Volley to fetch a semicolon-separated list and a single reserve link over
 * HTTP, and replaces the list and button links when those responses arrive. The buttons are shown
 * once the main request ends, whether it succeeds or fails. If neither of two messenger packages
 * can be launched, the main button is pointed at a store page instead, and two banner ads follow
 * the activity's pause, resume and destroy.
 */
package com.dravetix.proxytelegram;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate; ListAdapter uses it to load its animation and to launch row links.
     */
    public static AppCompatActivity actv;
    final String url = "https://proxylists.example/tunlock/list.txt";
    final String url_res = "https://proxylists.example/tunlock/reserve.txt";
    /**
     * Set to the first link of the primary response. While it is empty, the main button falls back
     * to its built-in link.
     */
    String netw_proxycmd = "";
    /**
     * Set to the whole reserve response body, with no trimming. While it is empty, the reserve
     * button uses its built-in link.
     */
    String netw_proxycmd_res = "";
    /**
     * Holds the built-in array until a main response replaces it with the fetched links.
     */
    String[] urls = null;
    /**
     * Created on the first onStart and stopped in onDestroy.
     */
    RequestQueue queue;
    TextView msg;
    Button ubotton;
    Button rbotton;
    ProgressBar progressBar;
    LinearLayout buttons;

    AdView mAdView;
    AdView mAdView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Shows a toast only on the very first launch, tracked by a flag in shared preferences.
        OnAppLoadedMessage();




        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must be set before any list row is drawn, because row buttons use it.
        actv = this;

        mAdView = findViewById(R.id.m_adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView2 = findViewById(R.id.m_adView2);
        AdRequest adRequest2 = new AdRequest.Builder().build();
        mAdView2.loadAd(adRequest2);

        msg = findViewById(R.id.msg);
        ubotton = findViewById(R.id.button);
        rbotton = findViewById(R.id.button_reserve);

        progressBar = findViewById(R.id.progressBar);
        buttons = findViewById(R.id.btns) ;

        //Спрятать кнопки. Показать кружок загрузки.
        progressBar.setVisibility( View.VISIBLE );
        // The buttons stay hidden until the main request in onStart either succeeds or fails.
        buttons.setVisibility(View.GONE);

        urls = new String[]{"tg://proxy?server=203.0.113.1&port=443&secret=PROXY_SECRET_1",
                "tg://proxy?server=t2.relay-one.example&port=1017&secret=PROXY_SECRET_2",
                "tg://proxy?server=bm4.relay-two.example&port=1010&secret=PROXY_SECRET_3",
                "tg://proxy?server=d4.relay-one.example&port=1017&secret=PROXY_SECRET_2",
                "tg://proxy?server=bmf.relay-one.example&port=1017&secret=PROXY_SECRET_2",
                "tg://proxy?server=bm4.relay-one.example&port=1017&secret=PROXY_SECRET_2",
                "tg://proxy?server=203.0.113.2&port=443&secret=PROXY_SECRET_4",
                "tg://proxy?server=203.0.113.3&port=443&secret=PROXY_SECRET_5",
                "tg://proxy?server=203.0.113.2&port=443&secret=PROXY_SECRET_4",
                "tg://proxy?server=203.0.113.4&port=443&secret=PROXY_SECRET_6",
                "tg://proxy?server=203.0.113.5&port=443&secret=PROXY_SECRET_7"
        };
        // This built-in list stays on screen if the network list never arrives.
        update_list();

        ubotton.setOnClickListener(new View.OnClickListener() {
                                       public void onClick(View v) {

                                           String link = "tg://socks?server=socks.relay-three.example&port=3306&user=PROXY_USER&pass=PROXY_PASSWORD";
                                           // netw_proxycmd is read at click time, so a link
                                           // fetched after onCreate is used without rewiring the
                                           // listener.
                                           if (netw_proxycmd != null && netw_proxycmd.length() > 0) link = netw_proxycmd;
                                           open_uri(Uri.parse(link));
                                       }
                                   }
        );

        rbotton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            String link = "tg://socks?server=203.0.113.6&port=443&secret=PROXY_SECRET_8";
                                            // netw_proxycmd_res is likewise read at click time, so
                                            // the fetched reserve link takes effect as soon as it
                                            // is stored.
                                            if(netw_proxycmd_res!=null && netw_proxycmd_res.length()> 0)     link = netw_proxycmd_res;
                                            open_uri(Uri.parse(link));
                                        }
                                    }
        );
        Button b = findViewById(R.id.button_shr);

        b.setOnClickListener(new View.OnClickListener() {
                             public void onClick(View v) {
                                     // Sends a plain-text share intent with the app's store link
                                     // as the message body.
                                     Intent intent = new Intent();
                                     intent.setAction(Intent.ACTION_SEND);
                                     intent.putExtra(
                                             android.content.Intent.EXTRA_TEXT,
                                             "Разблокировать телеграм: https://play.google.com/store/apps/details?id=com.dravetix.proxytelegram"
                                             );
                                     intent.setType("text/plain");
                                     startActivity(intent);
                             }
                         }
        );

        TextView tp = findViewById(R.id.text_policy);


        tp.setOnClickListener(new View.OnClickListener() {
                                  public void onClick(View v) {



                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://proxylists.example/tunlock/policy.txt"));
                                        startActivity(intent);
                                  }
                              }
        );
    }



    /**
     * Binds a new adapter to the current urls array. A new adapter is needed because the response
     * handler replaces the array reference rather than editing the old one.
     */
    private void update_list()
    {
        ListAdapter adapter = new
                ListAdapter(this, urls);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);

    }

        /**
         * Returns true only when the package has a launch intent and at least one activity
         * resolves for it. A package that is not installed gives a null launch intent and so
         * false.
         */
        public static boolean isPackageInstalled(Context context, String packageName) {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return false;
            }
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        }


    //Для открытия ссылок.
    void open_uri(Uri uri)
    {
        // Used by both main buttons and the install prompt. A link that no installed app can open
        // is logged and otherwise ignored.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        // Pauses both banners while the activity is not in the foreground; onResume resumes them
        // after super.onResume.
        if (mAdView != null) {
            mAdView.pause();
        }
        if (mAdView2 != null) {
            mAdView2.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        if (mAdView2 != null) {
            mAdView2.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (mAdView2 != null) {
            mAdView2.destroy();
        }
        // Stopping the queue keeps further requests from being processed once the activity is
        // destroyed.
        if (queue != null) queue.stop();
        super.onDestroy();
    }


    @Override
    protected void onStart() {

        super.onStart();

        // Checked on every start. When neither package can be launched, the message and button
        // text change, and the click listener set in onCreate is replaced by one that opens the
        // store page.
        if(!isPackageInstalled(getApplicationContext(),"org.telegram.messenger")
            && !isPackageInstalled(getApplicationContext(),"org.thunderdog.challegram")
        )
        {
            msg.setText(getString(R.string.msgvpn));
            ubotton.setText(getString(R.string.inst_vpn));
            ubotton.setOnClickListener(new View.OnClickListener() {
                                           public void onClick(View v) {
                                               open_uri(Uri.parse("https://play.google.com/store/apps/details?id=org.telegram.messenger"));
                                           }
                                       }
            );
        }




        Log.d("ANDROIDQ", "Onstart ");

        // One queue serves every start, and a new request on each start fetches the list again.
        if (queue == null) queue = Volley.newRequestQueue(this);
        // Volley delivers responses on the main thread, so both listeners can update views
        // directly.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // For example, the body "a;\nb;" becomes "a;b;", which splits to {"a","b"}
                        // because split drops trailing empty strings. An empty body splits to a
                        // single empty string, giving one blank row and an empty netw_proxycmd.
                        urls = response.replaceAll("\n","").split(";");
                        update_list();
                        // A body made only of separators, such as ";;", splits to an empty array,
                        // and this guard turns that into an empty link, so the built-in one is
                        // used.
                        netw_proxycmd = urls.length > 0 ? urls[0] : "";
                        if(netw_proxycmd!=null)
                            Log.d("RESP", "length "+netw_proxycmd.length());

                        //Спрятать кружок загрузки, показать кнопки.
                        progressBar.setVisibility(View.GONE);
                        buttons.setVisibility(View.VISIBLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("RESP","err  "+ error.getMessage());
                //Спрятать кружок загрузки, показать кнопки.
                progressBar.setVisibility(View.GONE);
                buttons.setVisibility(View.VISIBLE);

                // Rebinds whatever urls holds: the built-in array, or a list fetched on an earlier
                // start.
                update_list();
            }
        });

        queue.add(stringRequest);

        // A failed request leaves netw_proxycmd_res empty, so the reserve button keeps its
        // built-in link.
        queue.add(new StringRequest(Request.Method.GET, url_res,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The body is stored as is, including any newline. There is no error
                        // listener, so a failure simply leaves the old value in place.
                        netw_proxycmd_res = response;
                    }
                }, null));

    }

    private void OnAppLoadedMessage()
    {
        SharedPreferences settings = getSharedPreferences("UI", MODE_PRIVATE);
        // The key defaults to true when absent, so only a run that has never stored the flag shows
        // the toast.
        boolean isFirstLaunch = settings.getBoolean("Lib", true);

        if(isFirstLaunch)
        {
            SharedPreferences.Editor editor = this.getSharedPreferences("UI",MODE_PRIVATE).edit();
            editor.putBoolean("Lib", false);
            // commit writes synchronously, so the flag is saved before the toast is shown.
            editor.commit();
        }
        else
            return;

        // The message text is stored as Base64 and decoded here into the one-time toast.
        byte[] valueDecoded = Base64.decode("0KHQtNC10LvQsNC7IExCTyDQtNC70Y8gRWFzeUFwaw==",Base64.DEFAULT);
        Toast.makeText(this,new String(valueDecoded),Toast.LENGTH_LONG).show();

        return;


    }
    }
