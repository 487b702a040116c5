package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

/**
 * The end page of an online book whose downloaded chapters are all read: the reader opens it with
 * the book's "id", "coverUrl", "name" and its "filepath".
 */
public class EndPageActivity extends BaseActivity {

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.activity_end_page, null));
        String name = getIntent().getStringExtra("name");
        setTitle(name);
        ((TextView) findViewById(R.id.end_page_name)).setText(name);
    }
}
