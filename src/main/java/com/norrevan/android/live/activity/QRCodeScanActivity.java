/*
 * Scans a QR code with the camera and gives its text back to the caller as the "result" extra with
 * RESULT_OK, then closes. onResume hands this activity to the scanner view as its result handler
 * and starts the camera, and onPause stops it, so the camera runs only while the screen is in
 * front. The back button finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.norrevan.android.live.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.Result;
import com.norrevan.android.R;
import com.norrevan.android.ui.base.BaseActivity;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * 扫描二维码：识别结果以extra "result"返回
 */
public class QRCodeScanActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;
    private Button __btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scan);
        findViewById();
        initView();
    }

    @Override
    protected void findViewById() {
        scannerView = (ZXingScannerView) findViewById(R.id.scanner_view);
        __btn_back = (Button) findViewById(R.id.__btn_back);
        // The shared title bar's close button has no use on this screen, so it is hidden.
        findViewById(R.id.__btn_close).setVisibility(View.GONE);
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.__text_page_title)).setText(R.string.scan_title);
        __btn_back.setTypeface(iconfont);
        __btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent data = new Intent();
        data.putExtra("result", rawResult.getText());
        setResult(RESULT_OK, data);
        finish();
    }
}
