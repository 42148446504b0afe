package com.melbeno.forza.call.close;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.util.SystemLog;

import java.io.ByteArrayOutputStream;

/**
 * Signature pad for closing a call. The customer signs on SignaturePadView; Clear wipes the pad and
 * Accept returns the signature to CompleteSummary with result code 2: extra "result" holds the PNG
 * bytes of the signed area and extra "dimens" the Rect bounding the strokes on the pad. Leaving
 * through Home or Back returns no signature.
 */
public class Signature extends AppCompatActivity {

    public static final String TAG = "Signature";

    /**
     * Result code CompleteSummary reads as "a signature was returned".
     */
    public static final int RESULT_SIGNATURE = 2;

    private SignaturePadView mPad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        ForzaApp.setCurrentActivity(this);
        setTitle(getResources().getString(R.string.label_act_signature));

        mPad = (SignaturePadView) findViewById(R.id.signature_pad);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.signature, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.signature_clear) {
            mPad.clear();
            return true;
        } else if (id == R.id.signature_accept) {
            acceptSignature();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty pad returns nothing; the user is asked to sign instead.
     */
    private void acceptSignature() {
        if (mPad.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.msg_please_add_signature_to_finish_call), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Rect bounds = mPad.getSignatureBounds();
            Bitmap signature = mPad.getSignatureBitmap(bounds);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            signature.compress(Bitmap.CompressFormat.PNG, 100, baos);

            Intent data = new Intent();
            data.putExtra("result", baos.toByteArray());
            data.putExtra("dimens", bounds);
            setResult(RESULT_SIGNATURE, data);
            finish();
        } catch (Exception e) {
            SystemLog.LogException(TAG, "Error Processing Signature", e);
            Toast.makeText(this, getResources().getString(R.string.error_generating_signature), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws the finger strokes as one black path on a white pad and keeps the box around them.
     */
    public static class SignaturePadView extends View {

        private static final float STROKE_WIDTH_DP = 3f;

        private final Paint mPaint = new Paint();
        private final Path mPath = new Path();
        private final float mStrokeWidth;

        /**
         * Box around every point touched so far; only meaningful while mEmpty is false.
         */
        private float mMinX, mMinY, mMaxX, mMaxY;
        private boolean mEmpty = true;

        public SignaturePadView(Context context, AttributeSet attrs) {
            super(context, attrs);

            mStrokeWidth = STROKE_WIDTH_DP * getResources().getDisplayMetrics().density;

            mPaint.setAntiAlias(true);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(mStrokeWidth);

            setBackgroundColor(Color.WHITE);
        }

        public boolean isEmpty() {
            return mEmpty;
        }

        public void clear() {
            mPath.reset();
            mEmpty = true;
            invalidate();
        }

        /**
         * The strokes' box widened by the stroke width and kept inside the pad, in pad pixels.
         */
        public Rect getSignatureBounds() {
            int pad = (int) Math.ceil(mStrokeWidth);
            int left = Math.max(0, (int) Math.floor(mMinX) - pad);
            int top = Math.max(0, (int) Math.floor(mMinY) - pad);
            int right = Math.min(getWidth(), (int) Math.ceil(mMaxX) + pad);
            int bottom = Math.min(getHeight(), (int) Math.ceil(mMaxY) + pad);
            return new Rect(left, top, right, bottom);
        }

        /**
         * The signed area cut out of the pad, black strokes on white.
         */
        public Bitmap getSignatureBitmap(Rect bounds) {
            Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.translate(-bounds.left, -bounds.top);
            canvas.drawPath(mPath, mPaint);
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mPath.moveTo(x, y);
                    // A tap alone leaves a dot.
                    mPath.lineTo(x + 0.1f, y);
                    addPoint(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Points batched since the last event are drawn too, so fast strokes stay smooth.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        float hx = event.getHistoricalX(i);
                        float hy = event.getHistoricalY(i);
                        mPath.lineTo(hx, hy);
                        addPoint(hx, hy);
                    }
                    mPath.lineTo(x, y);
                    addPoint(x, y);
                    break;
                default:
                    return false;
            }

            invalidate();
            return true;
        }

        private void addPoint(float x, float y) {
            if (mEmpty) {
                mMinX = mMaxX = x;
                mMinY = mMaxY = y;
                mEmpty = false;
            } else {
                mMinX = Math.min(mMinX, x);
                mMaxX = Math.max(mMaxX, x);
                mMinY = Math.min(mMinY, y);
                mMaxY = Math.max(mMaxY, y);
            }
        }
    }
}
