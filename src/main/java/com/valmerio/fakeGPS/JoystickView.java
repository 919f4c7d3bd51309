package com.valmerio.fakeGPS;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round pad with a knob. While a finger holds the pad the listener hears every interval
 * milliseconds the knob's compass bearing (0 = up/north, clockwise), its strength (0..100, the
 * distance from the centre) and one of eight directions (1..8); on release it hears direction 0.
 */
public class JoystickView extends View {

    public interface JoystickListener {
        void onMove(int angle, int strength, int direction);
    }

    // The direction numbers MockGPSService names, per 45-degree sector from north clockwise.
    private static final int[] SECTORS = {6, 5, 8, 2, 1, 3, 4, 7};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private JoystickListener listener;
    private int interval;
    private float knobX, knobY;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                int angle = getAngle();
                int strength = getStrength();
                listener.onMove(angle, strength, strength == 0 ? 0 : SECTORS[(int) ((angle + 22.5) / 45) % 8]);
            }
            postDelayed(this, interval);
        }
    };

    public JoystickView(Context context) {
        super(context);
    }

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMoveListener(JoystickListener listener, int intervalMs) {
        this.listener = listener;
        this.interval = intervalMs;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    private int getAngle() {
        return (int) Math.round((Math.toDegrees(Math.atan2(knobX, -knobY)) + 360) % 360);
    }

    private int getStrength() {
        return radius() == 0 ? 0 : (int) (100 * Math.hypot(knobX, knobY) / radius());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                knobX = event.getX() - getWidth() / 2f;
                knobY = event.getY() - getHeight() / 2f;
                double distance = Math.hypot(knobX, knobY);
                if (distance > radius()) {
                    knobX *= radius() / distance;
                    knobY *= radius() / distance;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    removeCallbacks(repeat);
                    post(repeat);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(repeat);
                knobX = 0;
                knobY = 0;
                if (listener != null) listener.onMove(0, 0, 0);
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius(), paint);
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        canvas.drawCircle(cx + knobX, cy + knobY, radius() / 3, paint);
    }
}
