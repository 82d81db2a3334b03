/*
 * Receives the result of one image load for a given index and updates the fragment's image view,
 * arrow buttons and contextIndex. For the snapshot it can draw an enlarged plate crop into a
 * corner of a copy. On failure it hides the image area and falls back to the snapshot.
 */
package com.talvavan.raltenix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

class SnapshotCallback implements AlertDetailsFragment.SnapshotLoader.SnapshotListener {
    final AlertDetailsFragment outer;
    final int index;
    SnapshotCallback(AlertDetailsFragment outer, int index) {
        this.outer = outer;
        this.index = index;
    }
    @Override
    public void onLoaded(Bitmap bitmap) {
        if (index == 0) {
            // The original bitmap is stored before any copy, so it stays without the inset and
            // serves as the crop source.
            outer.snapshotBitmap = bitmap;
            if (outer.ocrOverlayCrop) {
                final boolean hasPlatePosition = outer.snapshotBitmap != null && outer.platePosition != null && !outer.platePosition.isEmpty();
                if (hasPlatePosition) {
                    // draw the enlarged plate into the top left corner of a copy of the snapshot
                    final int insetWidth = bitmap.getWidth() / 4;
                    final int insetHeight = bitmap.getHeight() / 5;
                    final Rect destRect = new Rect(0, 0, insetWidth, insetHeight);
                    final Rect plateRect = new Rect(0, 0, outer.platePosition.width(), outer.platePosition.height());
                    final float plateScaleW = (float) destRect.width() / plateRect.width();
                    final float plateScaleH = (float) destRect.height() / plateRect.height();
                    final float plateScale = Math.min(plateScaleW, plateScaleH);
                    plateRect.right = plateRect.left + (int) (plateRect.width() * plateScale);
                    plateRect.bottom = plateRect.top + (int) (plateRect.height() * plateScale);
                    // A mutable copy is required before a Canvas can draw on it.
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(outer.snapshotBitmap, outer.platePosition, plateRect, null);
                }
            }
        }
        outer.contextIndex = index;
        outer.previousButton.setVisibility((outer.contextCount > 0) ? View.VISIBLE : View.GONE);
        outer.nextButton.setVisibility((outer.contextCount > 0) ? View.VISIBLE : View.GONE);
        outer.snapshotLayout.setVisibility(View.VISIBLE);
        outer.snapshotView.setImageBitmap(bitmap);
    }
    @Override
    public void onFailed() {
        // A failed context image falls back to the snapshot; a failed snapshot just leaves the
        // image area hidden.
        outer.snapshotPath = null;
        outer.snapshotLayout.setVisibility(View.GONE);
        if (index != 0) {
            outer.loadSnapshot(0);
        }
    }
}
