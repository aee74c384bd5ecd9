/*
 * Maps a frame number to a region of a bank image and draws it shifted by the frame's offset. The
 * constructor shares the per-id tables from GameCanvas. frames is read in groups of five and
 * offsets in pairs, so the count and all bounds checks rest on frames alone. image resolves the
 * bank entry from the frame's image id at each call, falling back to variant 0. draw returns the
 * image so that the caller can cache it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite sheet: frames that are regions of the images in GameCanvas.imageBank, and
 * animations made of frames. The tables come from /SHEET.pak through GameCanvas.loadSpriteData().
 * Images are looked up when a frame is drawn, because a sheet is often built before its images.
 */
public final class Sprite {
    /** Per frame: image id, x, y, width and height of the region. */
    public int[] frames;
    /** Per frame: the x and y offset of the region from the draw point. */
    public int[] offsets;
    /** Per animation: frame, delay in ms, frame, delay, ... */
    public int[][] animations;

    public Sprite(int id) {
        frames = GameCanvas.spriteFrames[id];
        offsets = GameCanvas.frameOffsets[id];
        animations = GameCanvas.animations[id];
    }

    public final void release() {
        frames = null;
        offsets = null;
        animations = null;
    }

    public final int frameCount() {
        // After release, or for an id without frames, the count is 0, so width gives 0 and image
        // gives null for every frame.
        return frames == null ? 0 : frames.length / 5;
    }

    public final int width(int frame) {
        return frame < 0 || frame >= frameCount() ? 0 : frames[frame * 5 + 3];
    }

    // The image of frame n in variant palette, or variant 0 when that one is missing; null when the
    // frame or its image is missing.
    public final Image image(int n, int palette) {
        if (n < 0 || n >= frameCount()) {
            return null;
        }
        Image[] variants = GameCanvas.imageBank[frames[n * 5]];
        // palette & 3 keeps the index in 0..3, so palette 5 picks variant 1.
        Image image = variants == null ? null : variants[palette & 3];
        if (image == null && variants != null) {
            image = variants[0];
        }
        return image;
    }

    // Draws the region of frame n in image variant palette, with its top-left at (x+dx, y+dy).
    // Returns the image drawn from, or null when the frame or its image is missing.
    public final Image draw(int n, int palette, int x, int y) {
        Image image = image(n, palette);
        if (image == null) {
            return null;
        }
        GameCanvas.drawRegion(image, frames[n * 5 + 1], frames[n * 5 + 2], frames[n * 5 + 3], frames[n * 5 + 4], 0,
                x + offsets[n * 2], y + offsets[n * 2 + 1], Graphics.TOP | Graphics.LEFT);
        return image;
    }
}
