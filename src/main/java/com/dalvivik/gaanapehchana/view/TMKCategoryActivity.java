/*
 * A screen that only inflates the activity_tmkcategory layout and adds no behavior of its own.
 */
package com.dalvivik.gaanapehchana.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalvivik.gaanapehchana.R;

public class TMKCategoryActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tmkcategory);
  }

}
