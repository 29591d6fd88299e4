/*
 * Keeps the latest capture passed to updateVisualizer, which may be called from any thread through
 * postInvalidate. On each draw, it joins neighbouring samples into line segments across the full
 * width, with the midline at half height.
 */
package vortex.music.player.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the last waveform capture of the Visualizer as a line across the view.
 */
public class VisualizerView extends View {
    private byte[] bytes;
    private float[] points;
    private final Paint paint = new Paint();

    public VisualizerView(Context context) {
        super(context);
        paint.setStrokeWidth(2f);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
    }

    public void updateVisualizer(byte[] bytes) {
        this.bytes = bytes;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fewer than two samples give no segment to draw.
        if (bytes == null || bytes.length < 2) {
            return;
        }
        // Four floats per segment (x0, y0, x1, y1); the buffer is reused and grows only for a
        // longer capture.
        if (points == null || points.length < bytes.length * 4) {
            points = new float[bytes.length * 4];
        }
        int width = getWidth();
        int height = getHeight();
        // Waveform bytes are unsigned 8-bit samples centred on 128.
        for (int i = 0; i < bytes.length - 1; i++) {
            points[i * 4] = width * i / (float) (bytes.length - 1);
            // Adding 128 then casting to byte makes the sample signed: unsigned 128 gives 0 (the
            // midline), 0 gives -128 (the top edge), and 255 gives 127 (just above the bottom).
            points[i * 4 + 1] = height / 2f + ((byte) (bytes[i] + 128)) * (height / 2f) / 128f;
            points[i * 4 + 2] = width * (i + 1) / (float) (bytes.length - 1);
            points[i * 4 + 3] = height / 2f + ((byte) (bytes[i + 1] + 128)) * (height / 2f) / 128f;
        }
        canvas.drawLines(points, 0, (bytes.length - 1) * 4, paint);
    }
}
