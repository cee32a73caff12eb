/*
 * Only displays the activity_information layout, whose text explains how to use the app; it holds
 * no state and no logic of its own.
 */
package com.elnoria.usbgraphics.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elnoria.usbgraphics.R;

/** Shows how to use the app. */
public class InformationClass extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
    }
}
