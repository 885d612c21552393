/*
 * Custom view that draws a rate chart from the array given to setData. Every setter stores its
 * value and calls invalidate, so onDraw always redraws from the current fields. onDraw reserves
 * one and a half text heights above and below for labels and draws the axes and texts. It then
 * scales the samples so the largest touches the top and spreads them evenly across the width.
 * formatRate does the unit conversion for the peak label and can be called from outside.
 */
package it.valrevan.datachart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Locale;

/**
 * A traffic rate chart: one sample per second in bytes per second, oldest first, drawn as a
 * filled line scaled to the largest sample. The peak is labelled in the chosen unit, and the axes
 * carry the texts set with setXText/setYText. Null data draws empty axes.
 */
public class DataChart extends View {
    public enum DataUnit {
        BytesSec,
        BitsSec
    }

    /**
     * Held by reference, not copied; later changes to the caller's array appear at the next
     * redraw.
     */
    private long[] data;
    private DataUnit dataUnit = DataUnit.BytesSec;
    /**
     * Null text is stored as empty so onDraw can measure and draw it without a check.
     */
    private String xText = "";
    private String yText = "";
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public DataChart(Context context) {
        this(context, null);
    }

    public DataChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density turns the stroke widths into pixels: 1 dp for the axes, 2 dp for the line.
        float density = getResources().getDisplayMetrics().density;
        axisPaint.setColor(Color.GRAY);
        axisPaint.setStrokeWidth(density);
        linePaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        fillPaint.setColor(Color.argb(0x50, 0x2E, 0x7D, 0x32));
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setData(long[] data) {
        this.data = data;
        invalidate();
    }

    public void setDataUnit(DataUnit dataUnit) {
        this.dataUnit = dataUnit;
        invalidate();
    }

    public void setXText(String text) {
        xText = text != null ? text : "";
        invalidate();
    }

    public void setYText(String text) {
        yText = text != null ? text : "";
        invalidate();
    }

    /**
     * A rate in the chosen unit with a k/M/G prefix, e.g. "1.5 kB/s" or "12.0 Mbit/s".
     */
    public String formatRate(long bytesPerSecond) {
        // Bits are bytes times eight, e.g. 1500 B/s becomes 12000 bit/s.
        double value = dataUnit == DataUnit.BitsSec ? bytesPerSecond * 8.0 : bytesPerSecond;
        String unit = dataUnit == DataUnit.BitsSec ? "bit/s" : "B/s";
        String[] prefixes = {"", "k", "M", "G", "T"};
        int i = 0;
        // Divides by 1000 until the value is below 1000 or the last prefix is reached: 1500 gives
        // 1.5 with "k", while 2e15 stops at "T" as 2000.0.
        while (value >= 1000 && i < prefixes.length - 1) {
            value /= 1000;
            i++;
        }
        // Uses the default locale, so the decimal separator may be a comma.
        return String.format(Locale.getDefault(), "%.1f %s%s", value, prefixes[i], unit);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = textPaint.getTextSize();
        float left = getPaddingLeft();
        // top and bottom leave room for the y text and peak above the plot and the x text below
        // it.
        float top = getPaddingTop() + textHeight * 1.5f;
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom() - textHeight * 1.5f;
        // A view too small for the plot area draws nothing, not even the axes.
        if (right <= left || bottom <= top) {
            return;
        }

        canvas.drawLine(left, bottom, right, bottom, axisPaint);
        canvas.drawLine(left, top, left, bottom, axisPaint);
        // The y text sits at top left and the peak at top right, on the same baseline.
        canvas.drawText(yText, left, top - textHeight * 0.5f, textPaint);
        canvas.drawText(xText, right - textPaint.measureText(xText), getHeight() - getPaddingBottom() - textHeight * 0.25f, textPaint);

        if (data == null || data.length == 0) {
            return;
        }
        // Starting at 0 means an array of zeros or negatives leaves max at 0.
        long max = 0;
        for (long v : data) {
            max = Math.max(max, v);
        }
        String peak = formatRate(max);
        canvas.drawText(peak, right - textPaint.measureText(peak), top - textHeight * 0.5f, textPaint);
        // A zero max would divide by zero in the y calculation, so only the peak label is drawn.
        if (max == 0) {
            return;
        }

        // A single sample gives step 0 and a one-point line at the left edge; 61 samples across
        // 600 px give a step of 10 px.
        float step = data.length > 1 ? (right - left) / (data.length - 1) : 0;
        path.reset();
        for (int i = 0; i < data.length; i++) {
            float x = left + i * step;
            // Linear scale: a sample of max/2 sits halfway between bottom and top.
            float y = bottom - (bottom - top) * data[i] / max;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, linePaint);
        // The same path is extended down to the baseline and back to the left, then closed, so it
        // fills the area under the curve; the fill is drawn after, and over, the line.
        path.lineTo(left + (data.length - 1) * step, bottom);
        path.lineTo(left, bottom);
        path.close();
        canvas.drawPath(path, fillPaint);
    }
}
