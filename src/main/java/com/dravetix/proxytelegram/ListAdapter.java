/*
 * Shows each proxy link from a string array as a list row with a caption and a button. The caption
 * strips the link scheme and everything from the first '&' on, leaving just the server part. The
 * button passes the full link to whichever app handles it, through a view intent. Loading the
 * animation and launching the link both go through MainActivity.actv, so that field must be set
 * before any row is drawn.
 */
package com.dravetix.proxytelegram;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

public class ListAdapter extends ArrayAdapter<String> {
	private final Activity context;
    /**
     * This is the same array handed to the superclass, and getView reads links from it by
     * position, so the two must stay in step.
     */
    private String[] web = null;

    
    public ListAdapter(Activity context, String[] web) {
        super(context, R.layout.item_list, web);
        this.context = context;
        this.web = web;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.item_list, null, true);

        //this code gets references to objects in the item_list.xml file
        TextView txtTitle = rowView.findViewById(R.id.text);

        //this code sets the values of the objects to values from the arrays

        String proxyname = "Сервер: "+this.web[position].replace("tg://proxy?server=","").replace("tg://socks?server=","");
        int end = proxyname.indexOf("&");
        txtTitle.setText(end >= 0 ? proxyname.substring(0,end) : proxyname);


        // The link is parsed once per row and captured by the listener, so a click opens this
        // row's link.
        final Uri uri = Uri.parse(web[position]);

        Button b = rowView.findViewById(R.id.button);
        final Animation animScale = AnimationUtils.loadAnimation(MainActivity.actv, R.anim.bzoom);

        b.setOnClickListener(new View.OnClickListener() {
                                 public void onClick(View v) {
                                     try {
                                         v.startAnimation(animScale);
                                         Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                         MainActivity.actv.startActivity(intent);
                                     } catch (ActivityNotFoundException ex) {
                                         // If no installed app can open the link, the click only
                                         // logs the failure.
                                         ex.printStackTrace();
                                     }
                                 }
                             }
        );

        return rowView;
    }
	}
