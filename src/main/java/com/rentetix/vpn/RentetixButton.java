/*
 * Draws a round toggle view from two bitmaps stretched over its bounds. When the state changes
 * between ON and not ON, it cross-fades between the bitmaps; while CONNECTING, it draws a pulsing
 * radial glow behind them. setUiState resets fadeProgress and pulseAlpha and starts ValueAnimators
 * with ButtonAnimatorListener update listeners; onDraw reads both fields. onSizeChanged must run
 * before the glow can draw, since it builds the shader and bounds. Touches count only inside a
 * circle of 0.667 of half the smaller side.
 */
package com.rentetix.vpn;

import app.update.ButtonAnimatorListener;
import app.update.UiState;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

public final class RentetixButton extends View {
    public static final int defaultState = 0;
    public final Paint bitmapPaint;
    public final Paint glowPaint;
    public final RectF bounds;
    public ValueAnimator connectingAnimator;
    /**
     * Runs the 250 ms on/off bitmap fade despite its name. The press shrink uses animate() in
     * setPressed instead.
     */
    public ValueAnimator pressAnimator;
    public RadialGradient glowShader;
    public final Bitmap onBitmap;
    public final Bitmap offBitmap;
    public final Rect srcRect;
    /**
     * At 1 only the current bitmap shows. Below 1, onDraw also draws the previous bitmap at alpha
     * 1 - fadeProgress.
     */
    public float fadeProgress = 1.0f;
    /**
     * Scales the glow alpha as pulseAlpha * 220, so 1 gives 220 and 0.35 gives 77. It is reset to
     * 1 whenever the pulse stops.
     */
    public float pulseAlpha;
    public UiState uiState = UiState.OFF;

    public RentetixButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        Intrinsics.checkNotNullParameter(context, "context");
        Bitmap decodeResource = BitmapFactory.decodeResource(getResources(), R.drawable.rentetix_on);
        Intrinsics.checkNotNullExpressionValue(decodeResource, "decodeResource(...)");
        this.onBitmap = decodeResource;
        Bitmap decodeResource2 = BitmapFactory.decodeResource(getResources(), R.drawable.rentetix_off);
        Intrinsics.checkNotNullExpressionValue(decodeResource2, "decodeResource(...)");
        this.offBitmap = decodeResource2;
        // FILTER_BITMAP smooths stretched bitmaps; the glow
        // paint uses anti-aliasing only.
        this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.bounds = new RectF();
        this.srcRect = new Rect();
        this.pulseAlpha = 1.0f;
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Stretches the whole bitmap into the view's bounds at alpha * 255, capped at 255. For
     * example, an alpha of 0.5 gives 127.
     */
    public final void drawFaded(Canvas canvas, Bitmap bmp, float alpha) {
        int intrinsicW = bmp.getWidth();
        int intrinsicH = bmp.getHeight();
        this.srcRect.set(0, 0, intrinsicW, intrinsicH);
        this.bitmapPaint.setAlpha(RangesKt.coerceAtMost((int) (255 * alpha), 255));
        canvas.drawBitmap(bmp, this.srcRect, this.bounds, this.bitmapPaint);
    }

    public final UiState getUiState() {
        return this.uiState;
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        ValueAnimator valueAnimator = this.connectingAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        this.connectingAnimator = null;
        this.pulseAlpha = 1.0f;
        ValueAnimator valueAnimator2 = this.pressAnimator;
        if (valueAnimator2 != null) {
            valueAnimator2.cancel();
        }
        this.fadeProgress = 1.0f;
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Bitmap bitmap;
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        if (this.uiState == UiState.CONNECTING) {
            this.glowPaint.setShader(this.glowShader);
            this.glowPaint.setAlpha((int) (this.pulseAlpha * 220));
            float width = getWidth() / 2.0f;
            float height = getHeight() / 2.0f;
            // The glow fills a circle of half the smaller side. A 200x300 view gets radius 100
            // centred at (100, 150).
            float min = Math.min(getWidth(), getHeight()) / 2.0f;
            canvas.drawCircle(width, height, min, this.glowPaint);
        }
        UiState uiState = this.uiState;
        UiState uiState2 = UiState.ON;
        if (uiState == uiState2) {
            bitmap = this.onBitmap;
        } else {
            bitmap = this.offBitmap;
        }
        // Cross-fades from the previous bitmap while the on/off switch animates.
        if (this.fadeProgress < 1.0f) {
            // The previous bitmap is whichever one is not current. At fadeProgress 0.25, the old
            // bitmap draws at 0.75 and the new one over it at 0.25.
            drawFaded(canvas, uiState != uiState2 ? this.onBitmap : this.offBitmap, 1.0f - this.fadeProgress);
            drawFaded(canvas, bitmap, this.fadeProgress);
            return;
        }
        drawFaded(canvas, bitmap, 1.0f);
    }

    @Override // android.view.View
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.bounds.set(0.0f, 0.0f, w, h);
        float left = w / 2.0f;
        float top = h / 2.0f;
        // For any nonzero size, inner works out to 0.667. The clamp keeps it between 0.1 and 0.98,
        // inside the 0 and 1 stops of the gradient.
        float visibleR = Math.min(w, h) / 2.0f * 0.667f;
        float glowR = Math.min(w, h) / 2.0f;
        float inner = visibleR / glowR;
        if (inner < 0.1f) {
            inner = 0.1f;
        } else if (inner > 0.98f) {
            inner = 0.98f;
        }
        // The first two colours span from the centre to the inner stop, then blend to the third
        // colour at glowR. CLAMP repeats the edge colour beyond that radius.
        int[] iArr = {1727440929, 1727440929, 16164897};
        float[] fArr = {0.0f, inner, 1.0f};
        this.glowShader = new RadialGradient(left, top, glowR, iArr, fArr, Shader.TileMode.CLAMP);
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        // Uses the same radius as the glow's inner stop. In a 300x300 view that is about 100 px: a
        // press must start within it, and the release counts up to about 130 px away.
        float visibleR = (Math.min(getWidth(), getHeight()) / 2.0f) * 0.667f;
        float dist = (float) Math.hypot(event.getX() - cx, event.getY() - cy);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (dist > visibleR) {
                    // Returning false on a down outside the circle means this view receives no
                    // further events of that gesture.
                    return false;
                }
                setPressed(true);
                return true;
            case MotionEvent.ACTION_UP:
                boolean wasPressed = isPressed();
                setPressed(false);
                // A click needs the press still held (moving past 1.3x the radius clears it), an
                // enabled view, and a release within 1.3x the radius.
                if (wasPressed && isEnabled() && dist <= visibleR * 1.3f) {
                    super.performClick();
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dist > visibleR * 1.3f) {
                    setPressed(false);
                    break;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
            default:
                // Actions other than down, up, move and cancel fall back to View's default
                // handling.
                return super.onTouchEvent(event);
        }
        return true;
    }

    @Override // android.view.View
    public final boolean performClick() {
        // Returns true whatever the base call reports.
        super.performClick();
        return true;
    }

    @Override // android.view.View
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Disabled views still change pressed state but skip the scale; pressed shrinks to 94%
        // over 90 ms.
        if (!isEnabled()) {
            return;
        }
        animate().scaleX(pressed ? 0.94f : 1.0f).scaleY(pressed ? 0.94f : 1.0f).setDuration(90L).start();
    }

    public final void setUiState(UiState value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Setting the same state returns early, so repeated calls neither restart the animations
        // nor redraw.
        if (this.uiState == value) {
            return;
        }
        UiState uiState = this.uiState;
        UiState uiState2 = UiState.ON;
        boolean oldOn = uiState == uiState2;
        this.uiState = value;
        boolean newOn = value == uiState2;
        // Fades only when ON-ness flips. OFF to CONNECTING keeps the off bitmap, while CONNECTING
        // to ON fades. Any running fade is cancelled and restarts from 0.
        if (oldOn != newOn) {
            ValueAnimator valueAnimator = this.pressAnimator;
            if (valueAnimator != null) {
                valueAnimator.cancel();
            }
            this.fadeProgress = 0.0f;
            ValueAnimator gA = ValueAnimator.ofFloat(0.0f, 1.0f);
            gA.setDuration(250L);
            gA.setInterpolator(new AccelerateDecelerateInterpolator());
            gA.addUpdateListener(new ButtonAnimatorListener(this, 0));
            gA.start();
            this.pressAnimator = gA;
        }
        if (this.uiState == UiState.CONNECTING) {
            // The null check keeps a single pulse animator running across states.
            if (this.connectingAnimator == null) {
                ValueAnimator gC = ValueAnimator.ofFloat(0.35f, 1.0f);
                gC.setDuration(850L);
                // The glow swings 0.35 to 1 and back
                // every 1.7 s.
                gC.setRepeatMode(ValueAnimator.REVERSE);
                gC.setRepeatCount(ValueAnimator.INFINITE);
                gC.setInterpolator(new AccelerateDecelerateInterpolator());
                gC.addUpdateListener(new ButtonAnimatorListener(this, 1));
                gC.start();
                this.connectingAnimator = gC;
            }
        } else {
            // Leaving CONNECTING stops the pulse and restores pulseAlpha; onDraw draws no glow
            // outside CONNECTING anyway.
            ValueAnimator valueAnimator2 = this.connectingAnimator;
            if (valueAnimator2 != null) {
                valueAnimator2.cancel();
            }
            this.connectingAnimator = null;
            this.pulseAlpha = 1.0f;
        }
        // One redraw picks up the new bitmap, glow or fade start.
        invalidate();
    }
}
