/*
 * Draws strings of digits with glyph images instead of a font. The constructor cuts one horizontal
 * strip bitmap into per-digit bitmaps using the given widths, where index i of the widths holds
 * the image for the character whose numeric value is i. Every glyph is drawn scaled by the ratio
 * of the requested height to the strip height. measureWidth and drawText step by the same scaled
 * width plus spacing per character, so the centred position drawText computes matches what it
 * draws.
 */
package com.caltaro.soundmeterhd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class DigitRenderer {

    int[] digitWidths;
    Bitmap[] bitmaps;
    int digitHeight;
    Paint paint;
    Matrix matrix;
    float scale;
    int spacing;
    
    /**
     * e.g. a strip 100 px tall with height 50 gives scale 0.5.
     */
    public DigitRenderer(Bitmap digits, int[] digitWidths, int height, int spacing) {
        this.digitHeight = digits.getHeight();
        this.digitWidths = digitWidths;
        this.matrix = new Matrix();
        this.scale = ((float)height) / digitHeight;
        this.spacing = spacing;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
       
        splitDigits(digits, digitWidths);
    }
    
    /**
     * Each slice is copied by drawing the whole strip shifted left by the widths before it; with
     * widths {30, 20}, slice 1 is drawn at x = -30 into a 20 px wide bitmap.
     */
    private void splitDigits(Bitmap digits, int[] digitWidths) {
        int xStart = 0;
        int density = digits.getDensity();
        
        int count = digitWidths.length;
        bitmaps = new Bitmap[count];
        
        for (int i = 0; i < count; i++) {
            bitmaps[i] = Bitmap.createBitmap(
                this.digitWidths[i],
                digitHeight,
                digits.getConfig()
            );
            bitmaps[i].setDensity(density); 
            
            Canvas canvas = new Canvas(bitmaps[i]);
            canvas.drawBitmap(digits, -xStart, 0, paint);
            
            xStart += this.digitWidths[i];
        }
    }
    
    /**
     * Text must hold only characters whose numeric value indexes digitWidths; a character like '.'
     * gives -1 and throws. Spacing is added after every character, the last one included: widths
     * 30, scale 0.5 and spacing 2 give 17 per digit, so "11" measures 34.
     */
    public int measureWidth(String text) {
        int result = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            int digit = Character.getNumericValue(ch);
            result += (int)(digitWidths[digit] * scale) + spacing;
        }
        return result;
    }
   

    /**
     * Only CENTER shifts the start; any other alignment draws rightward from x. y is the top edge
     * of the glyphs.
     */
    public void drawText(Canvas canvas, String text, int x, int y, Paint.Align alignment) {
        if (alignment == Paint.Align.CENTER) {
            int fullWidth = measureWidth(text);
            x -= fullWidth / 2;
        }

        
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            int digit = Character.getNumericValue(ch);
            int digitScaledWidth = (int)(digitWidths[digit] * scale);
            int digitScaledHeight = (int)(digitHeight * scale);
            
            matrix.reset();
            // Scaling about the glyph's centre moves its left edge to (w - sw) / 2, and the
            // translation subtracts that amount so the scaled glyph starts at x. For example, w =
            // 30 and scale 0.5 put the edge at 7.5, and then x - 7 lands it within half a pixel of
            // x.
            matrix.postScale(scale, scale, digitWidths[digit] >> 1, digitHeight >> 1);
            matrix.postTranslate(x - ((digitWidths[digit] - digitScaledWidth) / 2),
                                 y - ((digitHeight - digitScaledHeight) / 2));
            canvas.drawBitmap(bitmaps[digit], matrix, paint);
            // Same per-character step as measureWidth.
            x += digitScaledWidth + spacing;
        }
    }
}
