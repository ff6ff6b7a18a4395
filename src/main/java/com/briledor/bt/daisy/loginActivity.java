/*
 * Entry screen that switches between a login fragment and a register fragment inside one
 * container. First it jumps straight to MainActivity when the "login" preferences record is_login
 * as "yes". Two tab-style buttons swap their text colours and backgrounds and call setChioceItem,
 * which hides whichever fragments exist and then adds or shows the chosen one.
 */
package com.briledor.bt.daisy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

public class loginActivity extends FragmentActivity {

    private TextView login_button_login;
    private TextView login_button_register;
    /**
     * Created lazily by setChioceItem the first time its tab is chosen and kept afterwards, so
     * switching tabs shows the same instance again instead of recreating it.
     */
    public fg_login fg_login;
    public fg_register fg_register;
    private FragmentManager fm;

    public void back(View view) {
        finish();
        overridePendingTransition(R.anim.backin,R.anim.backout);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        fm = getSupportFragmentManager();

        SharedPreferences sp = this.getSharedPreferences("login",
                Activity.MODE_PRIVATE);
        // Any value other than "yes", including the empty default when the key is missing, keeps
        // the user on this screen.
        String state = sp.getString("is_login", "");

        if (state.equals("yes")){
            Intent intent = new Intent(this,
                    MainActivity.class);

            startActivity(intent);
            overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            // finish does not end onCreate, so the views and listeners below are still set up and
            // the login fragment is still added.
            finish();
        }

        login_button_login=(TextView)findViewById(R.id.login_button_login);
        login_button_register=(TextView)findViewById(R.id.login_button_register);
        login_button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login_button_login.setTextColor(Color.WHITE);
                login_button_login.setBackgroundResource(R.drawable.shape_rr_login_left_black);
                login_button_register.setTextColor(Color.BLACK);
                login_button_register.setBackgroundResource(R.drawable.shape_rr_login_right_white);
                setChioceItem(0);
            }
        });
        login_button_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login_button_login.setTextColor(Color.BLACK);
                login_button_login.setBackgroundResource(R.drawable.shape_rr_login_left_white);
                login_button_register.setTextColor(Color.WHITE);
                login_button_register.setBackgroundResource(R.drawable.shape_rr_login_right_black);
                setChioceItem(1);
            }
        });
        setChioceItem(0);
    }
    /**
     * The first selection of an index adds its fragment to R.id._content, and later selections
     * only show it. Index 0 is login and 1 is register; any other index just hides both and
     * commits.
     */
    public void setChioceItem(int index) {
        FragmentTransaction transaction = fm.beginTransaction();
        hideFragments(transaction);
        switch (index) {
            case 0:
                if (fg_login == null) {
                    fg_login = new fg_login();
                    transaction.add(R.id._content, fg_login);
                } else {
                    transaction.show(fg_login);
                }
                break;
            case 1:
                if (fg_register == null) {
                    fg_register= new fg_register();
                    transaction.add(R.id._content, fg_register);
                } else {
                    transaction.show(fg_register);
                }
                break;


        }
        transaction.commit();
    }
    /**
     * Hides only fragments already created, so on the very first call nothing is hidden.
     */
    private void hideFragments(FragmentTransaction transaction) {

        if (fg_login != null) {
            transaction.hide(fg_login);
        }
        if (fg_register != null) {
            transaction.hide(fg_register);
        }



    }
    @Override
    protected void onStart() {
        //把当前Activity传给Application
        BtApplication.nowcontext = this;
        // Assigned before super.onStart, so BtApplication.nowcontext holds the most recently
        // started activity.
        super.onStart();
    }

}
